/*
 * Downloads a multi-packet log, either daily or long depending on the opcode. start clears the
 * controller's logger and asks for packet 1. Each reply whose packet number matches the expected
 * one is decoded into up to eight values and added to the logger, and then the next packet is
 * requested. The run ends when a reply's packet number reaches the count in the reply or when a
 * 0x7f 0x7f end marker appears. A reply for the wrong packet number causes the current packet to
 * be asked for again.
 */
package uk.co.gardaza.btlescan.processes;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Calendar;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceLogger;
import uk.co.gardaza.btlescan.util.Utils;

public class LogProcess extends KeyProcessor {

    /**
     * Packet number now expected, starting at 1; close sets it to 0.
     */
    private int currPacket;
    private boolean findEndSignal = false;
    /**
     * Keeps the last nonzero device factor across runs; 10.0 is used only until a device reports a
     * nonzero one.
     */
    private double factor = 10.0;

    public LogProcess(byte opcode) {
        super(opcode, "Daily Log Process");
        if (opcode == NiskoDeviceBLEProtocol.LOGGER_READ_op) {
            name = "Long log Process";

        }
    }

    @Override
    public void start() {
        App.niskoDeviceController().setNiskoDeviceLogger(new NiskoDeviceLogger());
        log.append("Start getting " + name + " for device  " + App.niskoDeviceController().getNiskoDeviceGeneralData().getmDeviceID() + "   "
                + Calendar.getInstance().getTime().toLocaleString() + "\n");
        currPacket = 1;
        findEndSignal = false;
        // The base start runs after currPacket is set, but before the request goes out.
        super.start();

        byte[] toSend = new byte[]{opcode, (byte) currPacket};

        double devFactor = App.niskoDeviceController().getNiskoDeviceGeneralData().getmFactor();
        if (devFactor != 0) factor = devFactor;

        if (!App.niskoDeviceController().requestDeviceForPacket(currPacket, toSend)) {
            // If the first request cannot be sent, close at once; the shared event is already
            // reset, so the waiter returns straight away.
            close();
        }
    }

    @Override
    public void close() {
        currPacket = 0;
        super.close();
    }

    @Override
    public Object process(byte[] data, Context context) {
        double packetValues[] = null;
        if (data == null || data.length < 3) {
            return packetValues;
        }
        // Bytes 0 and 1 of the reply, the opcode and the packet number, are reused as the next
        // request.
        byte[] req = new byte[]{data[0], data[1]};

        if (inProcess.get()) {
            Log.e(this.getClass().toString(), data[1] + "=======" + data[2]);
            // Byte 1 is the packet number and byte 2 the last packet number; a number past the
            // last one, or an end signal already seen, finishes the run.
            if (data[1] > data[2] || findEndSignal) {
                resetLogger();
            } else if (currPacket == data[1] && data[1] <= data[2]) {
                log.append(currPacket + ": " + Utils.bytesToHex(data) + "\n");

                packetValues = byteArrCompress(data);
                App.niskoDeviceController().getNiskoDeviceLogger().addRangeByPacket(packetValues, currPacket, data[0]);
                if (findEndSignal) {
                    resetLogger();
                } else {
                    // The byte is incremented, so packet 5 becomes a request for 6 and currPacket
                    // follows it.
                    req[1]++;
                    currPacket = req[1];
                    App.niskoDeviceController().requestDeviceForPacket(currPacket, req);
                }
            } else
                App.niskoDeviceController().requestDeviceForPacket(currPacket, req);
        }
        return packetValues;
    }

    private void resetLogger() {
        // Cleared before close so that a reply already in flight is ignored by process.
        inProcess.set(false);
        findEndSignal = true;
        success = true;
        close();
    }

    /**
     * Decodes byte pairs starting at index 3, each read backward into a raw number and scaled by
     * factor, into at most eight values. For a 20-byte reply, i runs 3, 5, …, 17 and fills all
     * eight. If the pair at i = 7 is 0x7f 0x7f, j is 2, so only two values are returned. It also
     * sets the end signal when this packet is the last one.
     */
    private double[] byteArrCompress(byte[] byteArr) {
        int j = 0;
        if (byteArr[1] >= byteArr[2]) {
            findEndSignal = true;
        }
        double[] logArr = new double[8];

        for (int i = 3; i < byteArr.length - 1 && j < logArr.length; i += 2) {
            // 0x7f 0x7f marks the end of the log data
            if (byteArr[i] == 0x7f && byteArr[i + 1] == 0x7f) {
                findEndSignal = true;
                logArr = Arrays.copyOf(logArr, j);
                break;
            }
            long rawNumber = Utils.byteArrayToIntBackward(byteArr[i], byteArr[i + 1]);

            double number = NiskoDeviceBLEProtocol.factorEquation(rawNumber, factor);

            logArr[j] = number;
            j++;
        }
        return logArr;
    }
}
