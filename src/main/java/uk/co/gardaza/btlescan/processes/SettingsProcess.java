/*
 * Reads general settings and then alert parameters as one process. start sends the opcode through
 * programGeneralSettings. A reply carrying that opcode is stored as general settings and triggers
 * an alert read. The next reply with any other first byte is stored only if it is the alert read,
 * and it ends the process with success either way.
 */
package uk.co.gardaza.btlescan.processes;

import android.content.Context;

import java.util.Calendar;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceAlertConfig;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralSettings;
import uk.co.gardaza.btlescan.util.Utils;

public class SettingsProcess extends KeyProcessor {

    public SettingsProcess(byte opcode) {
        super(opcode, "");
    }

    @Override
    public Object process(byte[] data, Context context) {
        if (isInProcess()) {
            log.append(Utils.bytesToHex(data) + "\n");

            if (data[0] == opcode) {
                App.niskoDeviceController().setNiskoDeviceGeneralSettings(new NiskoDeviceGeneralSettings(data));
                // The process stays open here, so the waiter is released only by the alert reply.
                App.niskoDeviceController().programAlertsConfig(new byte[]{NiskoDeviceBLEProtocol.ALERT_PARAMS_READ_op});

            } else {
                if (data[0] == NiskoDeviceBLEProtocol.ALERT_PARAMS_READ_op) {
                    App.niskoDeviceController().setNiskoDeviceAlertConfig(new NiskoDeviceAlertConfig(data));
                }
                // Success is set even when the closing reply was not the alert read and nothing
                // was stored.
                success = true;
                close();
            }
        }
        return null;
    }

    @Override
    public void start() {
        super.start();
        log.append("Start getting Settings for device  " + App.niskoDeviceController().getNiskoDeviceGeneralData().getmDeviceID() + "   "
                + Calendar.getInstance().getTime().toLocaleString() + "\n");

        byte[] toSend = new byte[]{opcode};
        App.niskoDeviceController().programGeneralSettings(toSend);
    }
}
