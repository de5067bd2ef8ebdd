/*
 * Converts between the twenty-byte alert frame and typed fields, in both directions. The byte[]
 * constructor parses a received frame, the long constructor builds a frame to send, and the
 * no-argument constructor gives an all-zero frame with all fields zero. The fields are set only in
 * the constructors, so a frame and its fields describe the same values until a caller writes into
 * the array that getmRawData returns. Byte 0, the opcode, is never decoded into a field and lives
 * only in the raw array.
 */
package uk.co.gardaza.btlescan.Entities;

import java.util.Arrays;

import uk.co.gardaza.btlescan.util.Utils;

/**
 * Twenty-byte alert frame: byte 0 opcode, 1-2 reset error flags, 3-4 back flow threshold, 5-6 leak
 * search time, 7 reset alert time, 8-11 max flow rate, 12 max flow rate delay, 13 tilt delay,
 * 14 shock threshold, 15-18 qmin, 19 alert mask. Multi-byte fields are low byte first.
 */
public class NiskoDeviceAlertConfig {
    /**
     * In the byte[] constructor this is the caller's own array, not a copy, and getmRawData
     * returns that same array.
     */
    private byte[] mRawData;
    private int reset_error_flags;
    private int back_flow_threshold;
    private int leak_search_time;
    private int reset_alert_time;
    private long max_flow_rate;
    private int max_flow_rate_delay;
    private int tilt_delay;
    private int shock_tresh;
    private long qmin;
    private int mask_alert;

    public NiskoDeviceAlertConfig() {
        mRawData = new byte[20];
    }

    public NiskoDeviceAlertConfig(byte[] data) {
        mRawData = data;
        // Parsing reads a zero-padded copy, so a frame shorter than 20 bytes reads its missing
        // bytes as 0 instead of throwing. For example, a 10-byte frame gives tilt_delay, qmin and
        // mask_alert of 0. Bytes past 20 are ignored. A null frame makes copyOf throw.
        byte[] d = Arrays.copyOf(data, 20);
        reset_error_flags = Utils.bytes2UIntBackWard(d[1], d[2]);
        back_flow_threshold = Utils.bytes2UIntBackWard(d[3], d[4]);
        leak_search_time = Utils.bytes2UIntBackWard(d[5], d[6]);
        reset_alert_time = Utils.byteToUnsignedInt(d[7]);
        max_flow_rate = Utils.convert4ByteToUintBackWard(d[8], d[9], d[10], d[11]);
        max_flow_rate_delay = Utils.byteToUnsignedInt(d[12]);
        tilt_delay = Utils.byteToUnsignedInt(d[13]);
        shock_tresh = Utils.byteToUnsignedInt(d[14]);
        qmin = Utils.convert4ByteToUintBackWard(d[15], d[16], d[17], d[18]);
        mask_alert = Utils.byteToUnsignedInt(d[19]);
    }

    public NiskoDeviceAlertConfig(byte opcode, int reset_error_flags, int back_flow_threshold, int leak_search_time,
                                  int reset_alert_time, long max_flow_rate, int max_flow_rate_delay, int tilt_delay,
                                  int shock_tresh, long qmin, int mask_alert) {
        this.reset_error_flags = reset_error_flags;
        this.back_flow_threshold = back_flow_threshold;
        this.leak_search_time = leak_search_time;
        this.reset_alert_time = reset_alert_time;
        this.max_flow_rate = max_flow_rate;
        this.max_flow_rate_delay = max_flow_rate_delay;
        this.tilt_delay = tilt_delay;
        this.shock_tresh = shock_tresh;
        this.qmin = qmin;
        this.mask_alert = mask_alert;
        // Fields are encoded low byte first by shifting and casting. Each cast keeps only the low
        // 8 bits, so a value wider than its slot loses its high bits. For example,
        // back_flow_threshold 0x1234 gives byte 3 = 0x34 and byte 4 = 0x12, while 70000 (0x11170)
        // gives 0x70 and 0x11, dropping the top 0x1.
        mRawData = new byte[20];
        mRawData[0] = opcode;
        mRawData[1] = (byte) reset_error_flags;
        mRawData[2] = (byte) (reset_error_flags >> 8);
        mRawData[3] = (byte) back_flow_threshold;
        mRawData[4] = (byte) (back_flow_threshold >> 8);
        mRawData[5] = (byte) leak_search_time;
        mRawData[6] = (byte) (leak_search_time >> 8);
        mRawData[7] = (byte) reset_alert_time;
        mRawData[8] = (byte) max_flow_rate;
        mRawData[9] = (byte) (max_flow_rate >> 8);
        mRawData[10] = (byte) (max_flow_rate >> 16);
        mRawData[11] = (byte) (max_flow_rate >> 24);
        mRawData[12] = (byte) max_flow_rate_delay;
        mRawData[13] = (byte) tilt_delay;
        mRawData[14] = (byte) shock_tresh;
        // qmin and max_flow_rate are longs so that they can hold unsigned 32-bit values. Only bits
        // 0 to 31 are written, so a value above 0xFFFFFFFF wraps.
        mRawData[15] = (byte) qmin;
        mRawData[16] = (byte) (qmin >> 8);
        mRawData[17] = (byte) (qmin >> 16);
        mRawData[18] = (byte) (qmin >> 24);
        mRawData[19] = (byte) mask_alert;
    }

    public byte[] getmRawData() {
        return mRawData;
    }

    public int getReset_error_flags() {
        return reset_error_flags;
    }

    public int getBack_flow_threshold() {
        return back_flow_threshold;
    }

    public int getLeak_search_time() {
        return leak_search_time;
    }

    public int getReset_alert_time() {
        return reset_alert_time;
    }

    public long getMax_flow_rate() {
        return max_flow_rate;
    }

    public int getMax_flow_rate_delay() {
        return max_flow_rate_delay;
    }

    public int getTilt_delay() {
        return tilt_delay;
    }

    public int getShock_tresh() {
        return shock_tresh;
    }

    public long getQmin() {
        return qmin;
    }

    public int getMask_alert() {
        return mask_alert;
    }
}
