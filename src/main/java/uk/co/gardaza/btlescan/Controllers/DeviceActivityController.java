/*
 * Singleton bridge that forwards device events from BLE code to whichever DeviceActivity is
 * registered, and maps status and request op codes to localized report strings. Registration is
 * one shared field. getController(activity), registerActivityToController and registerActivity
 * replace it, while resetActivity, unregisterActivity and resetController clear it. Every
 * forwarding method does nothing while no activity is registered, so events that arrive then are
 * dropped.
 */
package uk.co.gardaza.btlescan.Controllers;

import android.content.Context;
import android.util.Log;

import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.DeviceActivity;

public class DeviceActivityController {

    private DeviceActivity deviceActivityRegistered;
    /**
     * Created eagerly. Only reset() sets it to null, and the getters recreate it when needed.
     */
    private static DeviceActivityController controller = new DeviceActivityController();

    private static final String TAG = DeviceActivityController.class.getSimpleName();
    /**
     * Used only to number the UI-update log lines.
     */
    private volatile int count;

    private DeviceActivityController() {

    }

    private DeviceActivityController(DeviceActivity activity) {
        this.deviceActivityRegistered = activity;
    }

    public static DeviceActivityController getController() {
        if (controller == null) {
            controller = new DeviceActivityController();
        }
        return controller;
    }

    /**
     * Reuses the existing instance when there is one and only swaps its registered activity, so
     * passing null clears the registration.
     */
    public static DeviceActivityController getController(DeviceActivity activity) {
        if (controller == null) {
            controller = new DeviceActivityController(activity);
        } else {
            controller.deviceActivityRegistered = activity;
        }
        return controller;
    }

    public void registerActivity(DeviceActivity activity) {
        this.deviceActivityRegistered = activity;
    }

    public void resetActivity() {
        this.deviceActivityRegistered = null;
    }

    public static DeviceActivityController registerActivityToController(DeviceActivity activity) {
        return DeviceActivityController.getController(activity);
    }

    public static DeviceActivityController resetController() {
        return DeviceActivityController.getController(null);
    }

    /**
     * Clears the registration whichever activity is passed in.
     */
    public void unregisterActivity(DeviceActivity currDeviceActivity) {
        this.deviceActivityRegistered = null;
    }

    /**
     * Data is always handed to the activity first when one is registered. A positive stat also
     * triggers a UI refresh, and a stat from 1 to 11 also triggers a status update. A zero or
     * negative stat is only logged. Example: stat 5 calls UpdateStatusByStatReceived(5) and then
     * runUpdateOnUI; stat 12 skips the status update but still refreshes.
     */
    public void onDataReceived(int stat, byte[] parsedData, String caller) {
        if (deviceActivityRegistered != null) {
            deviceActivityRegistered.onDataReceived(parsedData);
            if (stat > 0) {
                // statuses below 12 have a report message
                if (stat < 12) {
                    deviceActivityRegistered.UpdateStatusByStatReceived(stat);
                }

                Log.e(TAG, "UPDATE UI by stack " + count++ + " at " + System.currentTimeMillis());
                deviceActivityRegistered.runUpdateOnUI(80, "onDataReceived called by " + caller);
            } else {
                Log.e(TAG, "onDataReceived get stat " + stat + " at " + System.currentTimeMillis());
            }
        }
    }

    /**
     * Discards the singleton, so the returned instance starts with no registered activity.
     */
    public static DeviceActivityController reset() {
        controller = null;
        return DeviceActivityController.getController();
    }

    public void setUIOperation(Runnable operation) {

        if (deviceActivityRegistered != null) {
            Log.e(TAG, "run UI Operation at " + System.currentTimeMillis());
            deviceActivityRegistered.runOperation(operation);
        }
    }

    public DeviceActivity getDeviceActivityRegistered() {
        return deviceActivityRegistered;
    }

    /**
     * Only statuses 2 to 11 have a message. Any other value, including 1, returns an empty string,
     * which callers must be ready for.
     */
    public static String getReportByStatus(int status, DeviceActivity deviceActivity) {

        switch (status) {
            case 2:
                return deviceActivity.getString(R.string.msg_retr_succsess);
            case 3:
                return deviceActivity.getString(R.string.msg_retr_failed);
            case 4:
                return deviceActivity.getString(R.string.msg_pro_failed);
            case 5:
                return deviceActivity.getString(R.string.msg_pro_accepted);
            case 6:
                return deviceActivity.getString(R.string.msg_pro_stopped);
            case 7:
                return deviceActivity.getString(R.string.msg_params_accep);
            case 8:
                return deviceActivity.getString(R.string.msg_general_accep);
            case 9:
                return deviceActivity.getString(R.string.msg_alert_config_acc);
            case 10:
                return deviceActivity.getString(R.string.msg_flow_control_accepted);
            case 11:
                return deviceActivity.getString(R.string.msg_pro_immi_accepted);
        }
        return "";
    }

    /**
     * Op codes are signed bytes, hence the negative literals. -108 shares the settings-failed
     * message with the APN and general-settings writes, and any unlisted code returns an empty
     * string.
     */
    public static String getReportByRequestOp(byte requestOpCode, Context context) {
        switch (requestOpCode) {
            case -1:
                return context.getString(R.string.msg_pro_imm_w_failed);

            case -2:
                return context.getString(R.string.msg_pro_imm_r_failed);


            case -108:
            case NiskoDeviceBLEProtocol.APN_WRITE_2:
            case NiskoDeviceBLEProtocol.APN_WRITE_1:
            case NiskoDeviceBLEProtocol.GENERAL_SETTINGS_WRITE_op:
                return context.getString(R.string.msg_settings_failed);

            case NiskoDeviceBLEProtocol.BLE_COMM_WRITE_op:
                return context.getString(R.string.msg_ble_failed);

            case -114:
                return context.getString(R.string.msg_flow_limits_failed);

            case NiskoDeviceBLEProtocol.ALERT_PARAMS_WRITE_op:
                return context.getString(R.string.msg_params_failed);

            case NiskoDeviceBLEProtocol.PROGRAMS_WRITE_op:
                return context.getString(R.string.msg_pro_failed);

            case 0:
                return context.getString(R.string.msg_comm_failed);

            case NiskoDeviceBLEProtocol.LOGGER_READ_op:
                return context.getString(R.string.msg_log_R_failed);
        }


        return "";
    }

    /**
     * Forwarded only when an activity is registered; otherwise the failure is dropped.
     */
    public void onAutanticationFailed() {
        if (deviceActivityRegistered != null) {
            deviceActivityRegistered.onAuthenticationFailed();
        }

    }
}
