/*
 * Shows and edits a device's alert thresholds for users with the technician permission. onCreate
 * binds ten input fields, labels the flow fields with the device's current units and installs
 * range filters. updateUI fills the fields from the controller's stored alert config, converting
 * raw meter values into display units. Pressing Set asks for confirmation;
 * sendNewAlertsConfiguration then converts the fields back into device units, packs them into a
 * write request and hands the raw bytes to the controller, showing a progress indicator only when
 * the controller accepts them.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceAlertConfig;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.CustomRangeInputFilter;
import uk.co.gardaza.btlescan.util.Utils;

/**
 * Activity that allows to set alerts configurations
 */
public class AlertConfigActivity extends DeviceActivity {

    /**
     * One input per alert parameter, declared in the order the request constructor in
     * sendNewAlertsConfiguration takes them.
     */
    EditText edtreset_error_flags;
    EditText edtback_flow_threshold;
    EditText edtleak_search_time;
    EditText edtreset_alert_time;
    EditText edtmax_flow_rate;
    EditText edtmax_flow_rate_delay;
    EditText edttilt_delay;
    EditText edtshock_tresh;
    EditText edtqmin;
    EditText edtmask_alert;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableShareItem();
        setContentView(R.layout.activity_alert_config);

        edtreset_error_flags = (EditText) findViewById(R.id.edtreset_error_flags);
        edtback_flow_threshold = (EditText) findViewById(R.id.edtback_flow_threshold);
        edtleak_search_time = (EditText) findViewById(R.id.edtleak_search_time);
        edtreset_alert_time = (EditText) findViewById(R.id.edtreset_alert_time);
        edtmax_flow_rate = (EditText) findViewById(R.id.edtmax_flow_rate);
        edtmax_flow_rate_delay = (EditText) findViewById(R.id.edtmax_flow_rate_delay);
        edttilt_delay = (EditText) findViewById(R.id.edttilt_delay);
        edtshock_tresh = (EditText) findViewById(R.id.edtshock_tresh);
        edtqmin = (EditText) findViewById(R.id.edtqmin);
        edtmask_alert = (EditText) findViewById(R.id.edtmask_alert);
        ((TextView) findViewById(R.id.bftUnit)).setText(niskoDeviceController().getNiskoDeviceGeneralData().addStyledUnits());
        ((TextView) findViewById(R.id.qmUnit)).setText(niskoDeviceController().getNiskoDeviceGeneralData().getFlowUnits());
        ((TextView) findViewById(R.id.mfrUnit)).setText(niskoDeviceController().getNiskoDeviceGeneralData().getFlowUnits());
        // Filters are installed after every field is bound because setRangesToEditText
        // dereferences each one; the flow limits are computed once here from the units current at
        // creation.
        setRangesToEditText();
    }

    @Override
    protected void filterByAuthorization() {
        // Closes the screen when the technician permission is off.
        if (!Consts.TECH_PERMISSION) {
            finish();
        }
    }

    /**
     * This screen does not react to incoming packets; field contents come from updateUI.
     */
    @Override
    public void onDataReceived(byte[] byteArray) {

    }

    @Override
    public void updateUI() {
        NiskoDeviceAlertConfig config = niskoDeviceController().getNiskoDeviceAlertConfig();
        edtreset_error_flags.setText(String.valueOf(config.getReset_error_flags()));
        // The back-flow threshold is stored unfactored; getFactoredUnits turns it into the
        // displayed unit and the result is rounded to two decimals, so pressing Set without
        // editing sends back the rounded value.
        edtback_flow_threshold.setText(String.valueOf(Utils.roundDecimal(niskoDeviceController().getNiskoDeviceGeneralData().getFactoredUnits(config.getBack_flow_threshold()), 2)));
        edtleak_search_time.setText(String.valueOf(config.getLeak_search_time()));
        edtreset_alert_time.setText(String.valueOf(config.getReset_alert_time()));
        // Max flow rate, and qmin below, are stored in meter units and shown as flow in the units
        // labelled in onCreate.
        edtmax_flow_rate.setText(String.valueOf(Utils.roundDecimal(niskoDeviceController().getNiskoDeviceGeneralData().convertMeterUnitsToFlow(config.getMax_flow_rate()), 2)));
        edtmax_flow_rate_delay.setText(String.valueOf(config.getMax_flow_rate_delay()));
        edttilt_delay.setText(String.valueOf(config.getTilt_delay()));
        edtshock_tresh.setText(String.valueOf(config.getShock_tresh()));
        edtqmin.setText(String.valueOf(Utils.roundDecimal(niskoDeviceController().getNiskoDeviceGeneralData().convertMeterUnitsToFlow(config.getQmin()), 2)));
        edtmask_alert.setText(String.valueOf(config.getMask_alert()));
    }

    @Override
    public StringBuilder getOrganizedData() {
        return null;
    }

    @Override
    protected void shareAction() {

    }

    /**
     * Action for onSet button click
     *
     * @param view
     */
    public void onSetClicked(final View view) {
        // Nothing is sent directly; the confirmation dialog decides.
        creatDialog();
    }

    /**
     * Show dialog before send parameters to Nisko
     */
    private AlertDialog creatDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.wanna_change_settings))
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive answer sends; the negative listener is empty, so that
                        // button just closes the dialog.
                        sendNewAlertsConfiguration();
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
    private void sendNewAlertsConfiguration() {
        // Empty or unparsable text becomes -1 for thresholds, times and delays, and 0 for the
        // error-flag reset and the alert mask. Decimal fields are converted back from display
        // units, and the back-flow threshold is cast to int after unfactoring, so an unfactored
        // result of 12.9 is sent as 12.
        NiskoDeviceAlertConfig config = new NiskoDeviceAlertConfig(
                (byte) NiskoDeviceBLEProtocol.ALERT_PARAMS_WRITE_op,
                Utils.ParseInt(edtreset_error_flags.getText().toString(), 0),
                (int) niskoDeviceController().getNiskoDeviceGeneralData().getUnfactoredUnits(Utils.ParseDouble(edtback_flow_threshold.getText().toString(), -1.0)),
                Utils.ParseInt(edtleak_search_time.getText().toString(), -1),
                Utils.ParseInt(edtreset_alert_time.getText().toString(), -1),
                niskoDeviceController().getNiskoDeviceGeneralData().convertFlowToMeterUnits(Utils.ParseDouble(edtmax_flow_rate.getText().toString(), -1.0)),
                Utils.ParseInt(edtmax_flow_rate_delay.getText().toString(), -1),
                Utils.ParseInt(edttilt_delay.getText().toString(), -1),
                Utils.ParseInt(edtshock_tresh.getText().toString(), -1),
                niskoDeviceController().getNiskoDeviceGeneralData().convertFlowToMeterUnits(Utils.ParseDouble(edtqmin.getText().toString(), -1.0)),
                Utils.ParseInt(edtmask_alert.getText().toString(), 0));
        // progress is shown only when programAlertsConfig returns true, so a refused request
        // leaves the screen idle.
        if (niskoDeviceController().programAlertsConfig(config.getmRawData())) {
            //Change Progress bar
            awakeProgress(getString(R.string.msg_send_alerts_config), true);

        }
    }

    /**
     * Limits input values
     */
    public void setRangesToEditText() {
        // Every lower limit is 0. The upper limit is 0xFFFF (65535) for error flags, leak search
        // time and mask, 255 for reset time, delays and shock threshold. For back-flow threshold,
        // max flow rate and qmin it is a device-side maximum converted into display units.
        edtreset_error_flags.setFilters(new InputFilter[]{new CustomRangeInputFilter(0.0, 0XFFFF)});
        edtback_flow_threshold.setFilters(new InputFilter[]{new CustomRangeInputFilter(0.0, niskoDeviceController().getNiskoDeviceGeneralData().getFactoredUnits(0XFFFF))});
        edtleak_search_time.setFilters(new InputFilter[]{new CustomRangeInputFilter(0.0, 0XFFFF)});
        edtreset_alert_time.setFilters(new InputFilter[]{new CustomRangeInputFilter(0.0, 255)});
        edtmax_flow_rate.setFilters(new InputFilter[]{new CustomRangeInputFilter(0.0, niskoDeviceController().getNiskoDeviceGeneralData().convertMeterUnitsToFlow(0X100000000L))});
        edtmax_flow_rate_delay.setFilters(new InputFilter[]{new CustomRangeInputFilter(0.0, 255)});
        edttilt_delay.setFilters(new InputFilter[]{new CustomRangeInputFilter(0.0, 255)});
        edtshock_tresh.setFilters(new InputFilter[]{new CustomRangeInputFilter(0.0, 255)});
        edtqmin.setFilters(new InputFilter[]{new CustomRangeInputFilter(0.0, niskoDeviceController().getNiskoDeviceGeneralData().convertMeterUnitsToFlow(0X100000000L))});
        edtmask_alert.setFilters(new InputFilter[]{new CustomRangeInputFilter(0.0, 0XFFFF)});

    }

}
