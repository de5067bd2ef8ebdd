/*
 * Holds one 20-byte settings record and converts it both ways between raw bytes and separate
 * numeric fields. The field constructor packs the values into a new array through
 * transformToRawData, and the byte-array constructor unpacks a received array through
 * transformToData. Setters change only the fields and never touch mRawData, so getRawData keeps
 * returning the bytes from construction time (20 zero bytes for the no-argument constructor) until
 * setmRawData replaces them. Two-byte and four-byte values are written low byte first, at the
 * lower index.
 */
package uk.co.gardaza.btlescan.Entities;

import java.util.Arrays;

import uk.co.gardaza.btlescan.util.Utils;

public class NiskoDeviceGeneralSettings {
    //data for call parser stuff...
    private byte[] mRawData = new byte[20];
    /**
     * Decoded without masking, so a first byte of 0x80 to 0xFF reads back as a negative opcode.
     */
    private int opcode;
    private int factor;
    private int countUnits; // lsb nibble
    private int flowUnits; // msb nibble
    private int pulse1; // lsb nibble
    private int pulse2; //msb nibble
    private int pulseWidth;
    private int countDir; //lowest bit
    private int lowDisplay; //remaining bits
    /**
     * Held as long because four unsigned bytes can exceed the positive range of int.
     */
    private long cw; // unsigned int count cw
    private int ccw; //unsigned count ccw
    private int meterStatus;
    private int deltaMeasure;
    private int logInterval;
    private int softVerH, softVerL;
    private int HWVER;

    public NiskoDeviceGeneralSettings() {
    }

    public byte[] getmRawData() {
        return mRawData;
    }

    /**
     * Swaps in the array reference without reparsing, so the decoded fields keep their earlier
     * values.
     */
    public void setmRawData(byte[] mRawData) {
        this.mRawData = mRawData;
    }

    public int getOpcode() {
        return opcode;
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    public int getFlowUnits() {
        return flowUnits;
    }

    public void setFlowUnits(int flowUnits) {
        this.flowUnits = flowUnits;
    }

    public int getSoftVerH() {
        return softVerH;
    }

    public void setSoftVerH(int softVerH) {
        this.softVerH = softVerH;
    }

    public int getSoftVerL() {
        return softVerL;
    }

    public void setSoftVerL(int softVerL) {
        this.softVerL = softVerL;
    }

    public int getHWVER() {
        return HWVER;
    }

    public void setHWVER(int HWVER) {
        this.HWVER = HWVER;
    }

    /**
     * Packs the values into mRawData at once; setters called later do not repack them.
     */
    public NiskoDeviceGeneralSettings(int opcode, int factor, int countUnits, int flowUnits, int pulse1, int pulse2, int pulseWidth, int countDir, int lowDisplay, long cw, int ccw, int meterStatus, int deltaMeasure, int logInterval, int softVerH, int softVerL, int HWVer) {
        this.opcode = opcode;
        this.factor = factor;
        this.countUnits = countUnits;
        this.flowUnits = flowUnits;
        this.pulse1 = pulse1;
        this.pulse2 = pulse2;
        this.pulseWidth = pulseWidth;
        this.countDir = countDir;
        this.lowDisplay = lowDisplay;
        this.cw = cw;
        this.ccw = ccw;
        this.meterStatus = meterStatus;
        this.deltaMeasure = deltaMeasure;
        this.logInterval = logInterval;
        this.softVerH = softVerH;
        this.softVerL = softVerL;
        this.HWVER = HWVer;
        transformToRawData();
    }

    /**
     * Each field is cut to its byte width by the casts, so out-of-range values keep only their low
     * bits. For example, pulseWidth 300 (0x012C) gives [4]=0x2C and [5]=0x01, and cw 0x01020304
     * gives [7]=0x04, [8]=0x03, [9]=0x02 and [10]=0x01.
     */
    private void transformToRawData() {
        mRawData = new byte[20];
        mRawData[0] = (byte) opcode;
        mRawData[1] = (byte) factor;
        // countUnits is ORed in unmasked, so it must stay within 0..15 or its upper bits land in
        // the flowUnits nibble.
        mRawData[2] = (byte) (flowUnits << 4 | countUnits);
        // Only pulse1's low nibble is kept, so NONE (0xFF) leaves pulse2's nibble intact.
        mRawData[3] = (byte) (pulse2 << 4 | pulse1 & 0x0F);
        mRawData[5] = (byte) (pulseWidth >> 8);
        mRawData[4] = (byte) pulseWidth;
        // countDir takes bit 0 and lowDisplay bits 1 to 7, so a lowDisplay above 127 loses its top
        // bit in the cast.
        mRawData[6] = (byte) (countDir & 0b00000001 | lowDisplay << 1);
        mRawData[10] = (byte) (cw >> 24);
        mRawData[9] = (byte) (cw >> 16);
        mRawData[8] = (byte) (cw >> 8);
        mRawData[7] = (byte) cw;
        mRawData[12] = (byte) (ccw >> 8);
        mRawData[11] = (byte) ccw;
        mRawData[14] = (byte) (meterStatus >> 8);
        mRawData[13] = (byte) meterStatus;
        mRawData[15] = (byte) deltaMeasure;
        mRawData[16] = (byte) logInterval;
        mRawData[17] = (byte) softVerH;
        mRawData[18] = (byte) softVerL;
        mRawData[19] = (byte) HWVER;
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show up in getRawData. A
     * null array, or one shorter than 20 bytes, makes transformToData throw before all fields are
     * set.
     */
    public NiskoDeviceGeneralSettings(byte[] input) {
        mRawData = input;
        transformToData();
    }

    private void transformToData() {
        opcode = mRawData[0];
        factor = Utils.byteToUnsignedInt(mRawData[1]);
        // Masking the signed byte with 0x0F gives 0..15 whatever the sign.
        countUnits = mRawData[2] & 0X0F;
        // The byte is made unsigned before the shift so that sign extension cannot add high bits.
        // For example, 0xA3 gives countUnits 3 and flowUnits 10.
        flowUnits = Utils.byteToUnsignedInt(mRawData[2]) >> 4;
        pulse1 = mRawData[3] & 15;
        // Masking with 240 (0xF0) before the shift keeps pulse2 in 0..15.
        pulse2 = (mRawData[3] & 240) >> 4;
        pulseWidth = Utils.bytes2UIntBackWard(mRawData[4], mRawData[5]);
        countDir = mRawData[6] & 0X01;
        // For example, byte 0x05 gives countDir 1 and lowDisplay 2.
        lowDisplay = Utils.byteToUnsignedInt(mRawData[6]) >> 1;
        cw = Utils.convert4ByteToUintBackWard(mRawData[7], mRawData[8], mRawData[9], mRawData[10]);
        ccw = Utils.bytes2UIntBackWard(mRawData[11], mRawData[12]);
        meterStatus = Utils.bytes2UIntBackWard(mRawData[13], mRawData[14]);
        deltaMeasure = Utils.byteToUnsignedInt(mRawData[15]);
        logInterval = Utils.byteToUnsignedInt(mRawData[16]);
        softVerH = Utils.byteToUnsignedInt(mRawData[17]);
        softVerL = Utils.byteToUnsignedInt(mRawData[18]);
        HWVER = Utils.byteToUnsignedInt(mRawData[19]);
    }

    public int getFactor() {
        return factor;
    }

    public void setFactor(int factor) {
        this.factor = factor;
    }

    public int getCountUnits() {
        return countUnits;
    }

    public void setCountUnits(int countUnits) {
        this.countUnits = countUnits;
    }

    public int getPulse1() {
        return pulse1;
    }

    public void setPulse1(int pulse1) {
        this.pulse1 = pulse1;
    }

    public int getPulse2() {
        return pulse2;
    }

    public void setPulse2(int pulse2) {
        this.pulse2 = pulse2;
    }

    public int getPulseWidth() {
        return pulseWidth;
    }

    public void setPulseWidth(int pulseWidth) {
        this.pulseWidth = pulseWidth;
    }

    public int getCountDir() {
        return countDir;
    }

    public void setCountDir(int countDir) {
        this.countDir = countDir;
    }

    public int getLowDisplay() {
        return lowDisplay;
    }

    public void setLowDisplay(int lowDisplay) {
        this.lowDisplay = lowDisplay;
    }

    public long getCw() {
        return cw;
    }

    public void setCw(long cw) {
        this.cw = cw;
    }

    public int getCcw() {
        return ccw;
    }

    public void setCcw(int ccw) {
        this.ccw = ccw;
    }

    public int getMeterStatus() {
        return meterStatus;
    }

    public void setMeterStatus(int meterStatus) {
        this.meterStatus = meterStatus;
    }

    public int getDeltaMeasure() {
        return deltaMeasure;
    }

    public void setDeltaMeasure(int deltaMeasure) {
        this.deltaMeasure = deltaMeasure;
    }

    public int getLogInterval() {
        return logInterval;
    }

    public void setLogInterval(int logInterval) {
        this.logInterval = logInterval;
    }

    /**
     * Returns the internal array, the same one as getmRawData, not a copy.
     */
    public byte[] getRawData() {
        return mRawData;
    }

    @Override
    public String toString() {
        return "NiskoDeviceGeneralSettings{" +
                "mRawData=" + Arrays.toString(mRawData) +
                ", opcode=" + opcode +
                ", factor=" + factor +
                ", countUnits=" + countUnits +
                ", flowUnits=" + flowUnits +
                ", pulse1=" + pulse1 +
                ", pulse2=" + pulse2 +
                ", pulseWidth=" + pulseWidth +
                ", countDir=" + countDir +
                ", lowDisplay=" + lowDisplay +
                ", cw=" + cw +
                ", ccw=" + ccw +
                ", meterStatus=" + meterStatus +
                ", deltaMeasure=" + deltaMeasure +
                ", logInterval=" + logInterval +
                ", softVerH=" + softVerH +
                ", softVerL=" + softVerL +
                ", HWVER=" + HWVER +
                '}';
    }
}
