/*
 * Downloads the device's programs one index at a time, from 0 up to the adapter's maximum. Each
 * reply whose index matches the expected one is stored through addProgram. The index then
 * advances, skipping one extra number when isInMainCycleProgram says so, and the next program is
 * requested. A reply carrying the manual program index is forwarded to onDataReceived instead of
 * being stored.
 */
package uk.co.gardaza.btlescan.processes;

import android.content.Context;

import java.util.Calendar;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceProgram;
import uk.co.gardaza.btlescan.util.Utils;

public class ProgramProcess extends KeyProcessor {

    private int currProgramNumber;

    public ProgramProcess(byte opcode) {
        super(opcode, "Program Process");
    }

    @Override
    public Object process(byte[] data, Context context) {
        if (inProcess.get() && data != null && data.length > 1) {
            if (data[1] == NiskoDeviceBLEProtocol.MANUAL_PROGRAM_INDEX) {
                // A manual program reply neither advances the index nor asks for the next program.
                App.niskoDeviceController().onDataReceived(100, data, "Log Process recognize manual op");
            } else {
                // A reply for a different index is not stored; the request below asks for the
                // expected index again.
                if (currProgramNumber == data[1]) {
                    log.append(currProgramNumber + ": " + Utils.bytesToHex(data) + "\n");
                    App.niskoDeviceController().addProgram(new NiskoDeviceProgram(data, true), data[1]);
                    currProgramNumber++;
                    if (NiskoDeviceBLEProtocol.isInMainCycleProgram(currProgramNumber, NiskoDeviceBLEProtocol.MANUAL_PROGRAM_INDEX))
                        currProgramNumber++;
                }
                // Reaching the maximum ends the run with success; otherwise the next request
                // reuses the reply's opcode byte.
                if (currProgramNumber >= NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER.getMAX_PROGRAMS()) {
                    success = true;
                    close();
                } else {
                    byte[] toSend = new byte[]{data[0], (byte) currProgramNumber};
                    App.niskoDeviceController().requestDeviceForProgram(currProgramNumber, toSend);
                }
            }
        }
        return null;
    }

    @Override
    public void start() {
        currProgramNumber = 0;
        log.append("Start getting " + "Programs" + " for device  " + App.niskoDeviceController().getNiskoDeviceGeneralData().getmDeviceID() + "   "
                + Calendar.getInstance().getTime().toLocaleString() + "\n");

        super.start();

        byte[] toSend = new byte[]{opcode, (byte) currProgramNumber};
        // If the first request cannot be sent, close at once so the waiter does not sit out the
        // full timeout.
        if (!App.niskoDeviceController().requestDeviceForProgram(currProgramNumber, toSend)) {
            close();
        }
    }
}
