/*
 * Sends calibration and service commands whose form depends on the mode picked in a spinner.
 * setItemsMode shows the input group for the chosen position. sendNewCalibConfigs checks which
 * group is visible to decide what to build: a raw bridge packet of hex bytes, a channel write, a
 * valve command, or a calibration write with reference flow, index, delta and a mode code. Replies
 * starting with the bridge-mode code are shown as hex, and updateUI fills the calibration fields
 * from the controller's stored calibration config.
 */
package uk.co.gardaza.btlescan.activities;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import uk.co.gardaza.btlescan.Entities.NiskoDeviceApnConfig;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceCalibConfig;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceValveController;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.CustomRangeInputFilter;
import uk.co.gardaza.btlescan.util.Utils;

/**
 * Activity that allows to set parameters of calibration
 */
public class CalibConfigActivity extends DeviceActivity {

    private EditText edtRefFlow;
    private EditText edtIndex;
    private EditText edtDelta;
    private EditText edtChannel;
    private EditText edtBridge;

    /**
     * Containers whose visibility encodes the selected mode; sendNewCalibConfigs reads them back,
     * so they must stay in step with setItemsMode.
     */
    private Spinner spinnerMode;
    private View layRefFlow;
    private View layIndex;
    private View layDelta;
    private View layChannel;
    private View layValve;
    private View layBridge;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calib_config);
        disableShareItem();
        spinnerMode = (Spinner) findViewById(R.id.sMode);
        layRefFlow = findViewById(R.id.layRefFlow);
        layIndex = findViewById(R.id.layIndex);
        layDelta = findViewById(R.id.layDelta);
        layChannel = findViewById(R.id.layChannel);
        layValve = findViewById(R.id.layValve);
        layBridge = findViewById(R.id.layBridge);

        edtBridge = (EditText) findViewById(R.id.edtBridge);
        edtRefFlow = (EditText) findViewById(R.id.edtRefFlow);
        edtIndex = (EditText) findViewById(R.id.edtIndex);
        edtDelta = (EditText) findViewById(R.id.edtDelta);
        edtChannel = (EditText) findViewById(R.id.edtChannel);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNewCalibConfigs();
            }
        });
        // The spinner is filled before its selection is read, so the initial layout matches the
        // selected item, normally position 0.
        fillSpinner();
        setItemsMode(spinnerMode.getSelectedItemPosition());
        setRangesToEditText();
    }


    @Override
    public void updateUI() {
        // The base update runs first, then only the three calibration fields are set from the
        // stored config; channel, valve and bridge inputs are left as typed.
        super.updateUI();
        NiskoDeviceCalibConfig niskoCalibConfig = niskoDeviceController().getNiskoDeviceCalibConfig();
        edtRefFlow.setText(String.valueOf(niskoCalibConfig.getRefFlow()));
        edtIndex.setText(String.valueOf(niskoCalibConfig.getIndex()));
        edtDelta.setText(String.valueOf(niskoCalibConfig.getDelta()));
    }


    private void sendNewCalibConfigs() {
        // Checks run bridge, channel, valve, then calibration; setItemsMode makes at most one of
        // those three groups visible, so each spinner position reaches exactly one branch.
        if (layBridge.getVisibility() == View.VISIBLE) {
            // 20-byte packet: byte 0 is the bridge-mode code, bytes 1 to 19 take up to 19 hex
            // tokens from the field, and the rest stay 0.
            byte[] raw = new byte[20];
            raw[0] = NiskoDeviceBLEProtocol.BRIDGE_MODE;
            String toBridge = edtBridge.getText().toString().trim();
            String[] vals = toBridge.split(" ");
            // Example: "0a FF zz" gives raw[1]=0x0A, raw[2]=0xFF and raw[3]=0, because a token
            // that fails to parse becomes 0; two spaces in a row make an empty token that also
            // becomes 0, and tokens past the nineteenth are dropped.
            for (int i = 0; i < vals.length && (i + 1) < raw.length; i++) {
                try {
                    // Masking keeps the low byte, so "1FF" is sent as 0xFF.
                    raw[i + 1] = (byte) (Integer.parseInt(vals[i], 16) & 0xFF);
                } catch (Exception e) {
                    raw[i + 1] = 0;
                }
            }
            // Bridge packets go through sendData rather than programCalibConfigs.
            niskoDeviceController().sendData(raw, "Bridge Mode");
        }
        else {
            if (layChannel.getVisibility() == View.VISIBLE) {
                // The channel text is packed by the APN packet builder, then its first byte is
                // overwritten with the channel-write code.
                NiskoDeviceApnConfig configRequest = new NiskoDeviceApnConfig(edtChannel.getText().toString());
                byte[] raw = configRequest.getRawData();
                raw[0] = NiskoDeviceBLEProtocol.CHANNEL_WRITE;
                niskoDeviceController().programCalibConfigs(raw);
            } else {
                if (layValve.getVisibility() == View.VISIBLE) {
                    NiskoDeviceValveController configRequest = new NiskoDeviceValveController();
                    // Empty or unparsable status becomes 0 and is cast to one byte; the timeout
                    // defaults to 60.
                    configRequest.valveStatus = (byte) Utils.ParseInt(((EditText) findViewById(R.id.edtValveStatus)).getText().toString(), 0);
                    configRequest.timeOut = Utils.ParseInt(((EditText) findViewById(R.id.edtValveto)).getText().toString(), 60);
                    niskoDeviceController().programCalibConfigs(configRequest.TransformDataToRaw());
                } else {
                    // Reached for spinner positions 0 to 4; empty or unparsable fields send 0, and
                    // the mode code comes from getModeFromSpinner.
                    NiskoDeviceCalibConfig config = new NiskoDeviceCalibConfig(
                            (short) NiskoDeviceBLEProtocol.CALIB_WRITE_op,
                            Utils.ParseLong(edtRefFlow.getText().toString(), 0),
                            Utils.ParseInt(edtIndex.getText().toString(), 0),
                            Utils.ParseInt(edtDelta.getText().toString(), 0),
                            getModeFromSpinner());
                    niskoDeviceController().programCalibConfigs(config.getRawData());
                }
            }
        }
        // The progress indicator is shown after every branch, the bridge branch included.
        awakeProgress(getString(R.string.msg_send_calib_configs), true);
    }


    // Maps the spinner position to the device calibration mode code
    private int getModeFromSpinner() {
        int mode;
        // Example: position 3 sends mode 40. Positions 5 to 7 map to 0, but they show the channel,
        // valve or bridge group, so no calibration write is built for them.
        switch (spinnerMode.getSelectedItemPosition()) {
            case 0:
                mode = 20;
                break;
            case 1:
                mode = 30;
                break;
            case 2:
                mode = 1;
                break;
            case 3:
                mode = 40;
                break;
            case 4:
                mode = 50;
                break;
            default:
                mode = 0;
                break;
        }
        return mode;
    }

    //Limit data range to every edittext
    public void setRangesToEditText() {
        // Reference flow is limited to 0..0x100000000, index and delta to 0..255 and valve status
        // to 0..65000; the channel, valve timeout and bridge fields have no range filter.
        edtRefFlow.setFilters(new InputFilter[]{new CustomRangeInputFilter(0.0, 0X100000000L)});
        edtIndex.setFilters(new InputFilter[]{new CustomRangeInputFilter(0.0, 255)});
        edtDelta.setFilters(new InputFilter[]{new CustomRangeInputFilter(0.0, 255)});
        ((EditText) findViewById(R.id.edtValveStatus)).setFilters(new InputFilter[]{new CustomRangeInputFilter(0.0, 65000)});
    }

    /**
     * Filling spinner with items
     */
    private void fillSpinner() {
        // Item order must match setItemsMode and getModeFromSpinner, which both switch on spinner
        // position.
        String[] names = new String[]{getString(R.string.index_insert), getString(R.string.index_add), getString(R.string.start_calib), getString(R.string.zero_calib), getString(R.string.measure_mode), getString(R.string.channel_mode), getString(R.string.valve_mode), getString(R.string.bridge_mode)};
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, names);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spinnerMode.setAdapter(dataAdapter);
        spinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Re-lays the input groups whenever the selection changes.
                setItemsMode(spinnerMode.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Sets items with visibility in correspondence with chosen mode
     *
     * @param mode - position in spinner
     */
    private void setItemsMode(int mode) {

        // Positions 0 and 1 show reference flow and index, with delta only for 1; positions 2 to 4
        // hide every group, so only the mode code is sent; 5 to 7 show only the channel, valve or
        // bridge group. INVISIBLE keeps a group's space, GONE collapses it.
        switch (mode) {
            case 0:
                layRefFlow.setVisibility(View.VISIBLE);
                layIndex.setVisibility(View.VISIBLE);
                layDelta.setVisibility(View.INVISIBLE);
                layChannel.setVisibility(View.INVISIBLE);
                layValve.setVisibility(View.INVISIBLE);
                layBridge.setVisibility(View.INVISIBLE);
                break;

            case 1:
                layRefFlow.setVisibility(View.VISIBLE);
                layIndex.setVisibility(View.VISIBLE);
                layDelta.setVisibility(View.VISIBLE);
                layChannel.setVisibility(View.INVISIBLE);
                layValve.setVisibility(View.INVISIBLE);
                layBridge.setVisibility(View.INVISIBLE);
                break;

            case 2:
            case 3:
            case 4:
                layChannel.setVisibility(View.INVISIBLE);
                layValve.setVisibility(View.INVISIBLE);
                layIndex.setVisibility(View.INVISIBLE);
                layDelta.setVisibility(View.INVISIBLE);
                layRefFlow.setVisibility(View.INVISIBLE);
                layBridge.setVisibility(View.INVISIBLE);
                break;
            case 5:
                layChannel.setVisibility(View.VISIBLE);
                layIndex.setVisibility(View.GONE);
                layDelta.setVisibility(View.GONE);
                layRefFlow.setVisibility(View.GONE);
                layBridge.setVisibility(View.INVISIBLE);
                layValve.setVisibility(View.INVISIBLE);
                break;
            case 6:
                layValve.setVisibility(View.VISIBLE);
                layChannel.setVisibility(View.GONE);
                layIndex.setVisibility(View.GONE);
                layDelta.setVisibility(View.GONE);
                layRefFlow.setVisibility(View.GONE);
                layBridge.setVisibility(View.GONE);
                break;
            case 7:
                layValve.setVisibility(View.GONE);
                layChannel.setVisibility(View.GONE);
                layIndex.setVisibility(View.GONE);
                layDelta.setVisibility(View.GONE);
                layRefFlow.setVisibility(View.GONE);
                layBridge.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onDataReceived(final byte[] byteArray) {
        // Only bridge replies are handled; each replaces the response text with its hex form,
        // posted to the UI thread.
        if (byteArray != null && byteArray[0] == NiskoDeviceBLEProtocol.BRIDGE_MODE) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.tv_resp)).setText(Utils.bytesToHex(byteArray));
                }
            });
        }
    }


    /**
     * This screen imposes no permission check.
     */
    @Override
    protected void filterByAuthorization() {

    }

    @Override
    public StringBuilder getOrganizedData() {
        return null;
    }

    @Override
    protected void shareAction() {

    }
}
