/*
 * Converts between the twenty-byte calibration frame and refFlow, index and delta. It parses a
 * received frame or builds one from values, and the no-argument constructor gives an all-zero
 * frame. Bytes 8 to 19 of a built frame stay 0 from the array allocation.
 */
package uk.co.gardaza.btlescan.Entities;

import java.util.Arrays;

import uk.co.gardaza.btlescan.util.Utils;

/**
 * Twenty-byte calibration frame: byte 0 opcode, 1-4 reference flow (low byte first), 5 index,
 * 6 delta, 7 mode, the rest 0.
 */
public class NiskoDeviceCalibConfig {
    private byte[] rawData;
    private long refFlow;
    private int index;
    private int delta;

    public NiskoDeviceCalibConfig() {
        rawData = new byte[20];
    }

    public NiskoDeviceCalibConfig(byte[] data) {
        rawData = data;
        // A frame shorter than 20 bytes is zero-padded before parsing, so a 5-byte frame gives
        // index and delta of 0. The stored rawData is still the caller's array, not the padded
        // copy.
        byte[] d = Arrays.copyOf(data, 20);
        refFlow = Utils.convert4ByteToUintBackWard(d[1], d[2], d[3], d[4]);
        index = Utils.byteToUnsignedInt(d[5]);
        delta = Utils.byteToUnsignedInt(d[6]);
    }

    public NiskoDeviceCalibConfig(short opcode, long refFlow, int index, int delta, int mode) {
        this.refFlow = refFlow;
        this.index = index;
        this.delta = delta;
        rawData = new byte[20];
        // Only the low 8 bits of the short opcode are kept. refFlow is then written low byte
        // first, so 1000 (0x3E8) becomes bytes 0xE8, 0x03, 0x00, 0x00.
        rawData[0] = (byte) opcode;
        rawData[1] = (byte) refFlow;
        rawData[2] = (byte) (refFlow >> 8);
        rawData[3] = (byte) (refFlow >> 16);
        rawData[4] = (byte) (refFlow >> 24);
        rawData[5] = (byte) index;
        rawData[6] = (byte) delta;
        rawData[7] = (byte) mode;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public long getRefFlow() {
        return refFlow;
    }

    public int getIndex() {
        return index;
    }

    public int getDelta() {
        return delta;
    }
}
