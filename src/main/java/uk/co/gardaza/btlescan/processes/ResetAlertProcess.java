/*
 * Resets alert parameters with a read-then-write exchange. start sends the opcode followed by a
 * zero byte. When the read reply comes back, its buffer is rewritten in place as an alert write
 * with bytes 1 and 2 zeroed and sent back. The write acknowledgement sets success and closes. Any
 * other reply causes the first request to be sent again.
 */
package uk.co.gardaza.btlescan.processes;

import android.content.Context;

import java.util.Calendar;

import uk.co.gardaza.btlescan.Controllers.NiskoDeviceController;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;

public class ResetAlertProcess extends KeyProcessor {

    private NiskoDeviceController controller;

    public ResetAlertProcess(byte opcode, String name, NiskoDeviceController controller) {
        super(opcode, name);
        this.controller = controller;
    }

    @Override
    public Object process(byte[] data, Context context) {
        // There is no inProcess check here, and data must hold at least one byte, or at least
        // three on the opcode branch.
        if (data[0] == NiskoDeviceBLEProtocol.ALERT_PARAMS_WRITE_op) {
            success = true;
            close();
        } else if (data[0] == opcode) {
            // The received array itself is changed and sent, so the caller's buffer no longer
            // holds the reply.
            data[0] = NiskoDeviceBLEProtocol.ALERT_PARAMS_WRITE_op;
            data[1] = 0;
            data[2] = 0;
            controller.sendData(data, "Write Reset Params");
        } else {
            byte[] toSend = new byte[]{opcode, 0};
            controller.sendData(toSend, "ResetAlertProcess");
        }
        return null;
    }

    @Override
    public void start() {
        super.start();
        log.append("Start ResetAlertProcess for device  " + controller.getNiskoDeviceGeneralData().getmDeviceID() + "   "
                + Calendar.getInstance().getTime().toLocaleString() + "\n");

        controller.sendData(new byte[]{opcode, 0}, "ResetAlertProcess");
    }
}
