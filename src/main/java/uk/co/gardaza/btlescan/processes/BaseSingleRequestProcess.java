/*
 * Runs a one-request, one-reply read for several settings blocks, choosing which block by the
 * opcode given at construction. start sends just the opcode through programSettingsParams. The
 * first reply that arrives while the process is running is parsed into the entity that matches the
 * opcode and handed to the controller, after which the process marks success and closes.
 */
package uk.co.gardaza.btlescan.processes;

import android.content.Context;

import java.util.Calendar;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceAlertConfig;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceFlowControlSettings;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralSettings;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceSettingsParams;
import uk.co.gardaza.btlescan.util.Utils;

public class BaseSingleRequestProcess extends KeyProcessor {

    public BaseSingleRequestProcess(byte opcode, String name) {
        super(opcode, name);
    }

    @Override
    public Object process(byte[] data, Context context) {
        // Replies outside a running process are dropped, so a late reply after a timeout cannot
        // overwrite stored settings.
        if (isInProcess()) {
            log.append(Utils.bytesToHex(data) + "\n");
            switch (opcode) {
                case NiskoDeviceBLEProtocol.PARAMS_READ_op:

                    App.niskoDeviceController().setNiskoDeviceSettingsParams(new NiskoDeviceSettingsParams(data));
                    break;
                case NiskoDeviceBLEProtocol.GENERAL_SETTINGS_READ_op:

                    App.niskoDeviceController().setNiskoDeviceGeneralSettings(new NiskoDeviceGeneralSettings(data));
                    break;
                case NiskoDeviceBLEProtocol.ALERT_PARAMS_READ_op:

                    App.niskoDeviceController().setNiskoDeviceAlertConfig(new NiskoDeviceAlertConfig(data));
                    break;
                // Opcode 14 has no named constant here; its reply is parsed as flow control
                // settings.
                case 14:

                    App.niskoDeviceController().setNiskoDeviceFlowLimitsSettings(new NiskoDeviceFlowControlSettings(data));
                    break;
            }
            // An opcode with no case still ends the process with success, but nothing is stored.
            success = true;
            close();
        }
        return null;
    }

    @Override
    public void start() {
        super.start();
        log.append("Start getting " + getName() + " for device  " + App.niskoDeviceController().getNiskoDeviceGeneralData().getmDeviceID() + "   "
                + Calendar.getInstance().getTime().toLocaleString() + "\n");

        // The request carries only the opcode byte, with no packet or index byte.
        byte[] toSend = new byte[]{opcode};
        App.niskoDeviceController().programSettingsParams(toSend);
    }
}
