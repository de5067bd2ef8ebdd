/*
 * Reads and writes the APN setting, which travels in two packets. A read starts with an APN_READ_1
 * request; onDataReceived keeps the first part, requests the second with APN_READ_2, then joins
 * both, stores the result in the controller's APN config and hides the progress indicator.
 * updateUI copies the stored APN into the text field. After the user confirms, setting splits the
 * field text at 19 characters and programs each part as its own packet.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import uk.co.gardaza.btlescan.Entities.NiskoDeviceApnConfig;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.R;

/**
 * Activity that allows to read and set the APN configuration
 */
public class ApnConfigActivity extends DeviceActivity {

    /**
     * Holds the first part of an APN read until the second packet arrives; each APN_READ_1 reply
     * overwrites it.
     */
    private String apn = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apn_config);

        findViewById(R.id.readApn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                niskoDeviceController().readApnConfig(new byte[]{NiskoDeviceBLEProtocol.APN_READ_1});
                awakeProgress(getString(R.string.reading_apn), true);
            }
        });
    }

    @Override
    public void onDataReceived(byte[] byteArray) {
        // Only 20-byte packets are handled; the first byte tells which half of the APN the packet
        // carries.
        if (byteArray != null && byteArray.length == 20) {
            if (byteArray[0] == NiskoDeviceBLEProtocol.APN_READ_1) {
                apn = new NiskoDeviceApnConfig(byteArray).getApn();
                Log.e("", apn);
                // The second half is requested only after the first arrives, so the parts are
                // concatenated in order.
                niskoDeviceController().readApnConfig(new byte[]{NiskoDeviceBLEProtocol.APN_READ_2});
            } else if (byteArray[0] == NiskoDeviceBLEProtocol.APN_READ_2) {
                apn += new NiskoDeviceApnConfig(byteArray).getApn();
                Log.e("", apn);
                niskoDeviceController().getNiskoDeviceApnConfig().setApn(apn);
                // The dismissal is posted with runOnUiThread so views are touched on the UI thread
                // whatever thread delivered the packet.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                    }
                });
            }
        }
    }

    @Override
    public void updateUI() {
        ((EditText) findViewById(R.id.edtApn)).setText(niskoDeviceController().getNiskoDeviceApnConfig().getApn());
    }

    @Override
    public StringBuilder getOrganizedData() {
        return null;
    }

    @Override
    protected void filterByAuthorization() {

    }

    @Override
    protected void shareAction() {

    }

    /**
     * Action for setClick button
     *
     * @param view
     */
    public void onSetClicked(View view) {
        createDialog();
    }


    /**
     * Show dialog before send parameters to Nisko
     */
    private AlertDialog createDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.wanna_change_settings))
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendApnSettings();
                    }
                })
                .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        return alertDialog.show();
    }

    /**
     * Creates and send request to change parameters to Nisko
     */
    private void sendApnSettings() {
        //Creates request to send apn settings to Nisko
        String apnStr = ((EditText) findViewById(R.id.edtApn)).getText().toString();
        // Example: a 25-character APN sends characters 0 to 18 in packet 1 and 19 to 24 in packet
        // 2, while a 10-character APN sends one packet; a length of exactly 19 still sends a
        // second packet with an empty string.
        int firstHalfLength = (apnStr.length() > 19 ? 19 : apnStr.length());
        String firstHalf = apnStr.substring(0, firstHalfLength);
        niskoDeviceController().programApnConfig(new NiskoDeviceApnConfig(firstHalf, 1).getRawData());
        if (firstHalfLength == 19) {
            String lastHalf = apnStr.substring(firstHalfLength, apnStr.length());
            niskoDeviceController().programApnConfig(new NiskoDeviceApnConfig(lastHalf, 2).getRawData());
        }
        //Change Progress bar
        awakeProgress(getString(R.string.msg_send_params), true);
    }
}
