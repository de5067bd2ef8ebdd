/*
 * Reads the device settings parameters in one exchange: start sends the opcode through
 * programSettingsParams, and the first reply while running is stored as NiskoDeviceSettingsParams
 * before the process succeeds and closes.
 */
package uk.co.gardaza.btlescan.processes;

import android.content.Context;

import java.util.Calendar;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceSettingsParams;
import uk.co.gardaza.btlescan.util.Utils;

public class SettingsParamsDeviceProcess extends KeyProcessor {

    public SettingsParamsDeviceProcess(byte opcode) {
        // Built with an empty name, so getName gives nothing useful for logging.
        super(opcode, "");
    }

    @Override
    public Object process(byte[] data, Context context) {
        // Replies outside a running process are ignored, so a reply arriving after a timeout
        // changes nothing.
        if (isInProcess()) {
            log.append(Utils.bytesToHex(data) + "\n");
            App.niskoDeviceController().setNiskoDeviceSettingsParams(new NiskoDeviceSettingsParams(data));
            success = true;
            close();
        }
        return null;
    }

    @Override
    public void start() {
        super.start();
        log.append("Start getting Params for device  " + App.niskoDeviceController().getNiskoDeviceGeneralData().getmDeviceID() + "   "
                + Calendar.getInstance().getTime().toLocaleString() + "\n");

        byte[] toSend = new byte[]{opcode};
        App.niskoDeviceController().programSettingsParams(toSend);
    }
}
