/*
 * Shows seven device settings (a base gear, three gears and three flows), each in a text view as a
 * label and a value joined by `delim`. A `FlowDialog` edits each one, and a send button parses all
 * seven back and programs them into the device. `updateUI` and `onCommunicate` both write through
 * `addMessagegToTv`, which targets whichever view `currentViewId` names. `updateUI` steps that
 * field through every view, and `onClickParams` sets it to the clicked view so the dialog's result
 * lands there. Flows are kept in meter units and converted to display flow on the way in and out.
 */
package uk.co.gardaza.btlescan.activities;

import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceSettingsParams;
import uk.co.gardaza.btlescan.Interfaces.GenericCommunicator;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.dialogs.FlowDialog;
import uk.co.gardaza.btlescan.util.Utils;

public class DeviceParamsActivity extends DeviceActivity implements GenericCommunicator {
    /**
     * Separates the label from the value in each settings view; `addMessagegToTv` and `getValue`
     * both split on it, so a label must not contain it.
     */
    private static final String delim = " ->\t";
    /**
     * The view that the next `addMessagegToTv` call writes into; 0 means no target, and the write
     * is skipped.
     */
    private int currentViewId;


    @Override
    public void onDataReceived(byte[] data) {

    }

    @Override
    public void updateUI() {
        super.updateUI();
        // Each pair of lines aims `currentViewId` and then writes. The final reset to 0 means a
        // stray `onCommunicate` changes nothing until a dialog is opened again.
        currentViewId = R.id.baseGear;
        addMessagegToTv("" + niskoDeviceController().getNiskoDeviceSettingsParams().getBasegear());
        currentViewId = R.id.gear1;
        addMessagegToTv("" + niskoDeviceController().getNiskoDeviceSettingsParams().getGear1());
        currentViewId = R.id.gear2;
        addMessagegToTv("" + niskoDeviceController().getNiskoDeviceSettingsParams().getGear2());
        currentViewId = R.id.gear3;
        addMessagegToTv("" + niskoDeviceController().getNiskoDeviceSettingsParams().getGear3());
        currentViewId = R.id.flow1;
        // The stored flow is in meter units, so it is converted to display flow and rounded to 2
        // decimals before it is shown.
        addMessagegToTv("" + Utils.roundDecimal(niskoDeviceController().getNiskoDeviceGeneralData().convertMeterUnitsToFlow(niskoDeviceController().getNiskoDeviceSettingsParams().getFlow1()),2));
        currentViewId = R.id.flow2;
        addMessagegToTv("" + Utils.roundDecimal(niskoDeviceController().getNiskoDeviceGeneralData().convertMeterUnitsToFlow(niskoDeviceController().getNiskoDeviceSettingsParams().getFlow2()),2));
        currentViewId = R.id.flow3;
        addMessagegToTv("" + Utils.roundDecimal(niskoDeviceController().getNiskoDeviceGeneralData().convertMeterUnitsToFlow(niskoDeviceController().getNiskoDeviceSettingsParams().getFlow3()),2));
        currentViewId = 0;
    }

    @Override
    protected void filterByAuthorization() {
        // The screen closes at once unless the technician permission flag is set.
        if (!Consts.TECH_PERMISSION){
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_params);


    }

    @Override
    public StringBuilder getOrganizedData() {
        return null;
    }

    @Override
    protected void shareAction() {

    }

    public void onClickParams(View view) {
        FlowDialog dialogFragment = new FlowDialog();
        switch (view.getId()) {
            case R.id.baseGear:
                // Base gear takes unsigned whole numbers from 0 to 999999. The gears take signed
                // whole numbers from -63 to 63. The flows take decimals from 0 to 4.294967296E09,
                // and their unit suffix comes from the device's general data.
                dialogFragment.setParams(getString(R.string.base_gear), "", new SpannableString("%"), 0, 999999, true , InputType.TYPE_CLASS_NUMBER);
                break;
            case R.id.gear1:
                dialogFragment.setParams(getString(R.string.gear1), "", new SpannableString("%"), -63, 63, true, InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_CLASS_NUMBER);
                break;
            case R.id.gear2:
                dialogFragment.setParams(getString(R.string.gear2), "", new SpannableString("%"), -63, 63, true, InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_CLASS_NUMBER);
                break;
            case R.id.gear3:
                dialogFragment.setParams(getString(R.string.gear3), "", new SpannableString("%"), -63, 63, true, InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_CLASS_NUMBER);
                break;
            case R.id.flow1:
                dialogFragment.setParams(getString(R.string.flow1), "", niskoDeviceController().getNiskoDeviceGeneralData().addStyledUnits(""), 0, 4.294967296E09, true, InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_CLASS_NUMBER);
                break;
            case R.id.flow2:
                dialogFragment.setParams(getString(R.string.flow2), "", niskoDeviceController().getNiskoDeviceGeneralData().addStyledUnits(""), 0, 4.294967296E09, true, InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_CLASS_NUMBER);
                break;
            case R.id.flow3:
                dialogFragment.setParams(getString(R.string.flow3), "", niskoDeviceController().getNiskoDeviceGeneralData().addStyledUnits(""), 0, 4.294967296E09, true, InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_CLASS_NUMBER);
                break;
            // There is no break here, so control falls into `default`, which nulls the dialog;
            // sending therefore never opens a dialog.
            case R.id.send_params:
                sendParams();
            default:
                dialogFragment = null;
                break;
        }

        if (dialogFragment != null) {
            // The target is recorded before the dialog shows, so the value the dialog returns
            // through `onCommunicate` is written into this view.
            currentViewId = view.getId();
            dialogFragment.show(getFragmentManager(), "dialogFragment");
        }

    }

    private void sendParams() {
        // Each value is the text after `delim`. Empty or unparsable text falls back to 1300 for
        // base gear, 0 for the gears and -1 for the flows before unit conversion. Base gear is
        // parsed as a double and cast to long, so "12.7" becomes 12.
        NiskoDeviceSettingsParams niskoDeviceSettingsParams = new NiskoDeviceSettingsParams(
                (long)Utils.ParseDouble(getValue(((TextView) findViewById(R.id.baseGear)).getText().toString()), 1300),
                Utils.ParseInt(getValue(((TextView) findViewById(R.id.gear1)).getText().toString()), 0),
                Utils.ParseInt(getValue(((TextView) findViewById(R.id.gear2)).getText().toString()), 0),
                Utils.ParseInt(getValue(((TextView) findViewById(R.id.gear3)).getText().toString()), 0),
                niskoDeviceController().getNiskoDeviceGeneralData().convertFlowToMeterUnits(Utils.ParseDouble(getValue(((TextView) findViewById(R.id.flow1)).getText().toString()), -1)),
                niskoDeviceController().getNiskoDeviceGeneralData().convertFlowToMeterUnits(Utils.ParseDouble(getValue(((TextView) findViewById(R.id.flow2)).getText().toString()), -1)),
                niskoDeviceController().getNiskoDeviceGeneralData().convertFlowToMeterUnits(Utils.ParseDouble(getValue(((TextView) findViewById(R.id.flow3)).getText().toString()), -1)));
        // The sending progress appears only when `programSettingsParams` reports true.
        if (niskoDeviceController().programSettingsParams(niskoDeviceSettingsParams.getmRawData()))
            awakeProgress(getString(R.string.msg_send_params), true);
    }

    private void addMessagegToTv(String msg) {
        // Keeps the label before the first `delim` and replaces any old value. For example, "Gear
        // 1 ->\t5" with msg "7.0" becomes "Gear 1 ->\t7".
        if (currentViewId != 0) {
            ((TextView) findViewById(currentViewId)).setText(((TextView) findViewById(currentViewId)).getText().toString().split(delim)[0] + delim + convertStringDoubleToInt(msg));
        }
    }

    private String convertStringDoubleToInt(String str) {
        // Strips ".0" only when the string ends with it: "12.0" becomes "12", while "12.05" is
        // left unchanged.
        if (str != null && str.lastIndexOf(".0") == str.length() - 2)
            str = str.replace(".0", "");
        return str;
    }

    private String getValue(String text) {
        // Returns "" unless the text holds exactly one `delim`, so a view that has no value yet
        // makes `sendParams` use its fallback.
        if (text.split(delim).length != 2)
            return "";
        return text.split(delim)[1];
    }


    @Override
    public <T> void onCommunicate(T message) {
        // Dialog results arrive here, and their text is written into the view chosen in
        // `onClickParams`.
        addMessagegToTv(message.toString());
    }
}
