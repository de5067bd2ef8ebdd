/*
 * Reads the device settings parameters with one request and one reply. start sends the opcode
 * through programSettingsParams, and the first reply received while running is stored as
 * NiskoDeviceSettingsParams before the process succeeds and closes.
 */
package uk.co.gardaza.btlescan.processes;

import android.content.Context;

import java.util.Calendar;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceSettingsParams;
import uk.co.gardaza.btlescan.util.Utils;

public class GeneralSettingsProcess extends KeyProcessor {

    public GeneralSettingsProcess(byte opcode) {
        // The name is left empty, so log lines built from getName show nothing.
        super(opcode, "");
    }

    @Override
    public Object process(byte[] data, Context context) {
        if (isInProcess()) {
            log.append(Utils.bytesToHex(data) + "\n");
            // Whatever the opcode was, the reply is parsed as settings parameters, not as general
            // settings.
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
