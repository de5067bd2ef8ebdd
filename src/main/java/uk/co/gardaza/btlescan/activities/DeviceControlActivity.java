/*
 * Main control screen for the current device. updateUI shows its name, factored meter reading,
 * time, status and connection state, and switches between the control panel and a connecting view
 * depending on retrieval. While the controller's communicator is closed, a BLE scan runs between
 * resume and pause. The first advertisement from the stored address stops the scan and opens the
 * controller with newly built device data merged with the saved user entry. Buttons start other
 * activities, and sections and the tech menu follow the Consts permission flags. Share sends a
 * plain-text export.
 */
package uk.co.gardaza.btlescan.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.BLEUtils;
import uk.co.gardaza.btlescan.util.Delayer;
import uk.co.gardaza.btlescan.util.Utils;

public class DeviceControlActivity extends DeviceActivity {
    /**
     * Hides the base instance TAG inside this class. Both give the same simple class name.
     */
    private final static String TAG = DeviceControlActivity.class.getSimpleName();

    /**
     * Set when leaving for meter mode before data retrieval finished. onResume then restarts
     * retrieval once and clears it.
     */
    private boolean restartRetreive = false;

    public void onFlowControlClicked(View view) {
        Intent intent = new Intent(getApplicationContext(), FlowControlActivity.class);
        startActivity(intent);
    }

    public void onMeterModeClicked(View view) {
        // Read before stopRetrieve, so it records the state as it was before stopping.
        restartRetreive = !niskoDeviceController().isDataRetrieved();
        niskoDeviceController().stopRetrieve(true);

        Intent intentCal = new Intent(DeviceControlActivity.this, MeterMode.class);
        // MeterMode gets the device address and raw data as the "address" and "data" extras.
        intentCal.putExtra("address", niskoDeviceController().getNiskoDeviceGeneralData().getMak());
        intentCal.putExtra("data", niskoDeviceController().getNiskoDeviceGeneralData().getmRawData());
        startActivity(intentCal);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    public void onPipeLineButtonClicked(View v)
    {
        Intent intent = new Intent(DeviceControlActivity.this, ProgramsActivity.class);
        startActivity(intent);
    }

    @Override
    public void updateUI() {
        // super keeps the base refresh counter going.
        super.updateUI();
        if( niskoDeviceController().getNiskoDeviceGeneralData() != null ){
            ((TextView) findViewById(R.id.device_address)).setText(niskoDeviceController().getNiskoDeviceGeneralData().getPublishName(""));
            ((TextView) findViewById(R.id.meter_read)).setText(String.valueOf(niskoDeviceController().getNiskoDeviceGeneralData().getFactoredAccumulator()));
            ((TextView) findViewById(R.id.time)).setText(Utils.getDateInFormat(DateFormat.getTimeInstance()));
            ((TextView) findViewById(R.id.status)).setText(niskoDeviceController().getNiskoDeviceGeneralData().getStatusAsString());

            // A closed communicator is shown as "scan", which falls to the default branch of
            // updateConnectionState (scanning, red).
            if(!DeviceControlActivity.this.niskoDeviceController().isCommunicatorOpen()) {
                updateConnectionState("scan");
            }else{
                updateConnectionState(niskoDeviceController().getConnectionStatus());
            }
            showRetrieving();
        }
    }

    private void showRetrieving(){

        // Retrieving and connected shows the connecting view instead of the controls. Retrieving
        // but not connected asks the controller to retrieve again and leaves the views unchanged.
        // Not retrieving shows the controls.
        if(DeviceControlActivity.this.niskoDeviceController().isInRetrieveProccess()){
            if(niskoDeviceController().isConnected()){
                findViewById(R.id.control_layout).setVisibility(View.GONE);
                findViewById(R.id.connecting_view).setVisibility(View.VISIBLE);
            }
            else {
                Log.e(TAG, "else retreiving");
                niskoDeviceController().retrieveData();
            }
        }
        else{
            findViewById(R.id.connecting_view).setVisibility(View.GONE);
            findViewById(R.id.control_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Started in onResume only while the communicator is closed; it waits to hear the current
     * device.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     final byte[] scanRecord) {

                    // Advertisements from other addresses are ignored. This needs the controller's
                    // general data to be non-null.
                    if(device.getAddress().equals(niskoDeviceController().getNiskoDeviceGeneralData().getMak())) {
                        // The scan stops first, so later advertisements from the same device
                        // cannot open the controller again.
                        BLEUtils.stopLeScan(DeviceControlActivity.this, this);

                        findViewById(R.id.mainData).setBackgroundResource(R.color.ber_blue8);
                        updateConnectionState(niskoDeviceController().getConnectionStatus());

                        // With a zero delay, opening the communicator is still passed through
                        // Delayer rather than run inside the scan callback.
                        new Delayer(new Runnable() {
                            @Override
                            public void run() {
                                NiskoDeviceGeneralData heard = new NiskoDeviceGeneralData(device.getAddress(), scanRecord, rssi);
                                // The saved name and password go with it, as in the scan list.
                                heard.mergeUserDevice(MyDevices.getInstance().getDevice(device.getAddress()));
                                DeviceControlActivity.this.niskoDeviceController().open(heard);
                            }
                        }, 0, "open comm after no device").startInFutur();
                    }
                }
            };

    /**
     * The text holds the name and address, then the "Services:" header and dashes on one line.
     * Each service UUID follows in brackets, with its characteristic UUIDs below, tab-indented,
     * and two blank lines after each service. An empty list gives just the headers and the closing
     * dashes.
     */
    private String generateExportString(final List<BluetoothGattService> gattServices) {
        final String unknownServiceString = getResources().getString(R.string.unknown_service);
        final String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("Device Name: ");
        stringBuilder.append(DeviceControlActivity.this.niskoDeviceController().getNiskoDeviceGeneralData().getmInternNameDevice());
        stringBuilder.append('\n');

        stringBuilder.append("Device Address: ");
        stringBuilder.append(niskoDeviceController().getNiskoDeviceGeneralData().getMak());
        stringBuilder.append('\n');

        stringBuilder.append('\n');
        stringBuilder.append("Services:");
        stringBuilder.append("--------------------------");
        stringBuilder.append('\n');

        for (BluetoothGattService gattService : gattServices) {

            final String serviceUuid = gattService.getUuid().toString();

            stringBuilder.append(" (");
            stringBuilder.append(serviceUuid);
            stringBuilder.append(')');
            stringBuilder.append('\n');

            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();


            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                final String charaUuid = gattCharacteristic.getUuid().toString();

                stringBuilder.append('\t');

                stringBuilder.append(" (");
                stringBuilder.append(charaUuid);
                stringBuilder.append(')');

                stringBuilder.append('\n');
            }
            stringBuilder.append('\n');

            stringBuilder.append('\n');
        }
        stringBuilder.append("--------------------------");
        stringBuilder.append('\n');


        return stringBuilder.toString();
    }

    @Override
    public void onDataReceived(byte[] byteArray) {
        // Only a null array triggers a refresh; non-null data is ignored here.
        if(byteArray == null){ // mean update was done
            runUpdateOnUI();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_services);

        // Adjusts the program limit from the device's internal and raw names before any program
        // screen is opened from here.
        NiskoDeviceBLEProtocol.adjustMaxProgramsForCurrentDevice(niskoDeviceController().getNiskoDeviceGeneralData().getmInternNameDevice(),
                niskoDeviceController().getNiskoDeviceGeneralData().getRawName());

        // An offline device gets its own background colour; otherwise the normal blue is used.
        if(this.niskoDeviceController().getNiskoDeviceGeneralData().isOffline()){
            findViewById(R.id.mainData).setBackgroundResource(R.color.ber_offline);
        }else{
            findViewById(R.id.mainData).setBackgroundResource(R.color.ber_blue8);
        }
    }

    @Override
    public StringBuilder getOrganizedData() {
        return null;
    }

    //This function controls the buttons in the view, displays or hide based on what Authorization the meter has
    @Override
    protected void filterByAuthorization() {

        // The logger flag controls both the logger and flow-control sections.
        if (Consts.LOGGER_PERMISSION){
            findViewById(R.id.logger_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.flow_control_layout).setVisibility(View.VISIBLE);
        }
        else{
            findViewById(R.id.logger_layout).setVisibility(View.GONE);
            findViewById(R.id.flow_control_layout).setVisibility(View.GONE);
        }

        // The separators v1 and v2 are hidden together with the program sections.
        if (Consts.PROGRAM_PERMISSION){
            findViewById(R.id.manual_op_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.programs_layout).setVisibility(View.VISIBLE);
        }
        else{
            findViewById(R.id.manual_op_layout).setVisibility(View.GONE);
            findViewById(R.id.v1).setVisibility(View.GONE);
            findViewById(R.id.programs_layout).setVisibility(View.GONE);
            findViewById(R.id.v2).setVisibility(View.GONE);
        }
        Log.e(TAG,"LOGGER_PERMISSION="+Consts.LOGGER_PERMISSION+", PROGRAM_PERMISSION="+Consts.PROGRAM_PERMISSION);
    }

    public void onLoggerClicked(View view) {
        Intent intent = new Intent(DeviceControlActivity.this, LoggerActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handled items still fall through to super, which also checks for the share item.
        switch (item.getItemId()) {
            case R.id.settings:
                startActivity(new Intent(this, NameDeviceActivity.class));
                break;
            case R.id.menu_tech:
                startActivity( new Intent(getApplicationContext(), GeneralSettingActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.device_control, menu);

        // The tech menu entry stays in the menu but is hidden without tech permission.
        if (!Consts.TECH_PERMISSION ){
            menu.findItem(R.id.menu_tech).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared before restarting, so a retrieval cut off by meter mode is restarted only once.
        if (DeviceControlActivity.this.restartRetreive) {
            DeviceControlActivity.this.restartRetreive = false;
            niskoDeviceController().restartRetreive();
        }

        // Scanning runs only while the communicator is closed. Once the device is heard, the
        // callback stops the scan itself, so onPause only needs to stop it if the communicator is
        // still closed.
        if(!DeviceControlActivity.this.niskoDeviceController().isCommunicatorOpen()) {
            BLEUtils.startLeScan(this, leScanCallback);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(!DeviceControlActivity.this.niskoDeviceController().isCommunicatorOpen()) {
            BLEUtils.stopLeScan(DeviceControlActivity.this, leScanCallback);
        }
    }

    @Override
    protected void shareAction() {
        final Intent intent = new Intent(Intent.ACTION_SEND);

        final String subject = getString(R.string.exporter_email_device_services_subject,
                DeviceControlActivity.this.niskoDeviceController().getNiskoDeviceGeneralData().getmInternNameDevice(),
                DeviceControlActivity.this.niskoDeviceController().getNiskoDeviceGeneralData().getMak());

        // An empty list is passed, so the export holds only the device name, address and the empty
        // services section.
        @SuppressWarnings("unchecked")
        final String data = generateExportString(new ArrayList());

        // Plain text with a subject lets the chooser offer mail and other share targets.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, data);

        startActivity(Intent.createChooser(intent, getString(R.string.exporter_email_device_list_picker_text)));
    }


    /**
     * A null status is ignored. "DISCONNECTED" shows standby in yellow, "CONNECTED" green,
     * "CONNECTING" white, and any other value, such as "scan", shows scanning in red.
     */
    private void updateConnectionState(final String status) {
        if(status != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int colour;
                    String uiStatus;
                    switch (status) {
                        case "DISCONNECTED":
                            uiStatus = getString(R.string.standby);
                            colour = Color.YELLOW;
                            break;
                        case "CONNECTED":
                            uiStatus = getString(R.string.connected);
                            colour = Color.GREEN;
                            break;
                        case "CONNECTING":
                            uiStatus = getString(R.string.connecting);
                            colour = Color.WHITE;
                            break;
                            // scan
                        default:
                            uiStatus = getString(R.string.scanning);
                            colour = Color.RED;
                    }

                    TextView stat = (TextView) findViewById(R.id.connection_state);
                    // The label is updated only if the current layout has a connection_state view.
                    if(stat != null) {
                        stat.setText(uiStatus);
                        stat.setTextColor(colour);
                    }
                }
            });
        }
    }

    /**
     * Opens the manual operation screen, whose button is shown only with program permission.
     */
    public void onProgramNowClicked(View view)
    {
        Intent intent = new Intent(DeviceControlActivity.this, ManualOperationActivity.class);
        startActivity(intent);
    }
}
