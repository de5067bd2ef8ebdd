/*
 * Reads the device's BLE communication parameters. start sends the opcode followed by a zero byte
 * and logs which device is being asked. The reply is parsed into NiskoDeviceBLEParams, and the
 * controller stores it only if the password in the reply authenticates. close may call
 * authenticate again before the base close wakes the waiter.
 */
package uk.co.gardaza.btlescan.processes;

import android.content.Context;

import java.util.Calendar;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Controllers.NiskoDeviceController;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEParams;

public class BLEDeviceParams extends KeyProcessor {

    private NiskoDeviceController controller;

    public BLEDeviceParams(byte opcode, String name) {
        super(opcode, name);
        controller = App.niskoDeviceController();
    }

    @Override
    public Object process(byte[] data, Context context) {
        NiskoDeviceBLEParams params = new NiskoDeviceBLEParams(data);
        if (controller.authenticate(params.getPassword()))
            controller.setNiskoDeviceBLEParams(params, true, true);
        // Success is set whether or not authentication passed, so the waiter only learns that a
        // reply came back.
        success = true;
        close();
        return null;
    }

    @Override
    public void close() {
            if(Consts.OVVERIDE_ALL_PERMISSIONS){
                // When the permissions override flag is on, authenticate is called again with -1
                // before the base close runs.
                controller.authenticate(-1);
            }
            super.close();
    }
    @Override
    public void start() {
        super.start();
        log.append("Start BLEDeviceParams for device  " + controller.getNiskoDeviceGeneralData().getmDeviceID() + "   "
                + Calendar.getInstance().getTime().toLocaleString() + "\n");

        byte[] toSend = new byte[]{opcode, 0};
        controller.sendData(toSend, "BLEDeviceParams");
    }
}
