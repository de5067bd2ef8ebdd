/*
 * Edits the device's flow limits as a nominal flow plus a percentage below it (min) and above it
 * (max). It previews the resulting limit flows and, after a confirmation dialog, programs new
 * flow-control settings into the device. `updateUI` fills the limit labels, units, overflow switch
 * and alert time from the device's current settings. Any edit or click in the three fields goes
 * through `onClick`, which recomputes the previews, or restores the device values when nominal is
 * empty. Sending runs from `onSetClicked` through `createDialog`'s Yes button to
 * `sendNewFlowControlSettings`.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import uk.co.gardaza.btlescan.Entities.NiskoDeviceFlowControlSettings;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.CustomRangeInputFilter;
import uk.co.gardaza.btlescan.util.Utils;

public class FlowControlActivity extends DeviceActivity implements View.OnClickListener, TextWatcher {


    /**
     * Nominal flow in display units; `edtMin` and `edtMax` hold percentages below and above it.
     */
    EditText edtNominal;

    EditText edtMin;
    EditText edtMax;
    Switch overflowOp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        disableShareItem();
        setContentView(R.layout.activity_flow_control_settings);
        edtNominal = (EditText) findViewById(R.id.edtNominal);
        edtMin = (EditText) findViewById(R.id.edtMin);
        edtMax = (EditText) findViewById(R.id.edtMax);
        // Clicks and text changes in all three fields both end up in `onClick`, so the previews
        // stay current.
        edtMin.setOnClickListener(this);
        edtMax.setOnClickListener(this);
        edtNominal.setOnClickListener(this);
        overflowOp = (Switch) findViewById(R.id.box_MinFlow_op);
        edtNominal.addTextChangedListener(this);
        edtMin.addTextChangedListener(this);
        edtMax.addTextChangedListener(this);
        // Must run after the fields are bound, because it sets their filters.
        setRangesToEditText();




    }

    @Override
    protected void filterByAuthorization() {

    }

    /**
     * Adds the percentage to the nominal value and rounds to 2 decimals. For example, nominal 50
     * and offset 10 give 55.0. Empty or invalid text counts as 0.
     */
    private double calculateMaxFlowFromNominal(String s) {
        double nominal = Utils.ParseDouble(edtNominal.getText().toString(), 0);

        double maxOffset = Utils.ParseDouble(s, 0);
        return Utils.roundDecimal((maxOffset * nominal / 100 + nominal), 2);
    }

    /**
     * Subtracts the percentage from the nominal value. For example, nominal 50 and offset 10 give
     * 45.0. Because `edtMin` is capped at 100, the result is not below 0.
     */
    private double calculateMinFlowFromNominal(String s) {
        double nominal = Utils.ParseDouble(edtNominal.getText().toString(), 0);

        double minOffset = Utils.ParseDouble(s, 0);
        return Utils.roundDecimal((nominal - minOffset * nominal / 100), 2);
    }

    @Override
    public void onDataReceived(byte[] data) {

    }

    @Override
    public void updateUI() {
        NiskoDeviceFlowControlSettings niskoDeviceFlowControlSettings = niskoDeviceController().getNiskoDeviceFlowLimitsSettings();
        ((TextView)findViewById(R.id.tvMin)).setText(String.valueOf(Utils.roundDecimal(niskoDeviceController().getNiskoDeviceGeneralData().convertMeterUnitsToFlow(niskoDeviceFlowControlSettings.getMinFlow()),2)));
        ((TextView)findViewById(R.id.tvMax)).setText(String.valueOf(Utils.roundDecimal(niskoDeviceController().getNiskoDeviceGeneralData().convertMeterUnitsToFlow(niskoDeviceFlowControlSettings.getMaxFlow()),2)));
        ((TextView) findViewById(R.id.tvType0)).setText(String.valueOf(niskoDeviceController().getNiskoDeviceGeneralData().getFlowUnits()));
        ((TextView) findViewById(R.id.tvType)).setText(String.valueOf(niskoDeviceController().getNiskoDeviceGeneralData().getFlowUnits()));
        // The switch is on only when the max-flow operation equals 1. The stored alert delay is
        // divided by 60 to show it in minutes.
        overflowOp.setChecked(niskoDeviceController().getNiskoDeviceFlowLimitsSettings().getOnMaxFlowOperation()==1);
        ((EditText)findViewById(R.id.edtTimetoAlert)).setText(String.valueOf(niskoDeviceFlowControlSettings.getMaxFlowDelay()/60));
    }

    @Override
    public StringBuilder getOrganizedData() {
        return null;
    }

    @Override
    protected void shareAction() {

    }

    /**
     * Only asks for confirmation; nothing is sent unless Yes is pressed.
     */
    public void onSetClicked(View view) {
        createDialog();
    }

    private AlertDialog createDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.wanna_change_settings))
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendNewFlowControlSettings();
                    }
                })
                .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });



        return alertDialog.show();
    }

    private void sendNewFlowControlSettings() {
        NiskoDeviceFlowControlSettings niskoDeviceFlowControlSettings = niskoDeviceController().getNiskoDeviceFlowLimitsSettings();
        double nominal = Utils.ParseDouble(edtNominal.getText().toString(), 0);
        // Same formulas as the previews but unrounded. For example, nominal 200, min 25 and max 10
        // give 150 and 220.
        double min = nominal - ((nominal / 100) * Utils.ParseDouble(edtMin.getText().toString(), 0));
        double max = nominal + ((nominal / 100) * Utils.ParseDouble(edtMax.getText().toString(),  0));
        // Minutes are converted to seconds. A blank field defaults to 6 minutes, which is 360
        // seconds. The short cast keeps only 16 bits, so a product above 32767 comes out negative
        // (larger ones are first capped at 0xFFFF), and negative results fall back to 360.
        short timeForAlert = (short) Math.min(Utils.ParseInt(((EditText) findViewById(R.id.edtTimetoAlert)).getText().toString(), 6)  * 60, 0xFFFF);
        if (timeForAlert<0) {
            timeForAlert = 6 * 60;
        }
        int overflowOperation = overflowOp.isChecked() ? 1 : 0;

        // The constant -114 leads the settings. The one `timeForAlert` value fills all four slots
        // that take it. The min-flow operation and both alert-enable flags are copied from the
        // settings read at the start of this method, so only the limits, delays and overflow
        // operation change.
        niskoDeviceFlowControlSettings = new NiskoDeviceFlowControlSettings(
                -114,
                timeForAlert,
                timeForAlert,
                niskoDeviceController().getNiskoDeviceGeneralData().convertFlowToMeterUnits(min),
                timeForAlert,
                niskoDeviceFlowControlSettings.getOnMinFlowOperation(),
                niskoDeviceFlowControlSettings.isAlertEnableForMinFlow(),
                niskoDeviceController().getNiskoDeviceGeneralData().convertFlowToMeterUnits(max),
                timeForAlert,
                (short) overflowOperation,
                niskoDeviceFlowControlSettings.isAlertEnableForMaxFlow());
        // The progress is shown before programming, whatever the outcome.
        awakeProgress(getString(R.string.msg_send_flow_control_settings), true);
        niskoDeviceController().programFlowControl(niskoDeviceFlowControlSettings.getRawData());
    }


    public void setRangesToEditText() {
        // Nominal is limited to 0..4.294967296E09, min to 0..100 percent, and max to 0..65535
        // percent.
        edtNominal.setFilters(new InputFilter[]{new CustomRangeInputFilter(0, 4.294967296E09)});

        edtMin.setFilters(new InputFilter[]{new CustomRangeInputFilter(0, 100)});

        edtMax.setFilters(new InputFilter[]{new CustomRangeInputFilter(0, 65535.0)});

    }

    @Override
    public void onClick(View v) {
        // Percentages mean nothing without a nominal value, so the labels go back to the device's
        // current limits. The view argument is never read, which lets `afterTextChanged` pass
        // null.
        if (edtNominal.getText().toString().isEmpty()) {
            updateUI();
            return;
        }
        if (!edtMax.getText().toString().isEmpty())
            ((TextView)findViewById(R.id.tvMax)).setText(String.valueOf(calculateMaxFlowFromNominal(edtMax.getText().toString())));
        if (!edtMin.getText().toString().isEmpty())
            ((TextView)findViewById(R.id.tvMin)).setText(String.valueOf(calculateMinFlowFromNominal(edtMin.getText().toString())));

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit of any of the three fields reruns the preview logic.
        onClick(null);
    }
}
