/*
 * Holds one flow-control settings record and converts it both ways between typed fields and a
 * 20-byte frame. The byte-array constructor slices an incoming frame into fields. The value
 * constructor stores its arguments and calls DataToRaw to build a fresh frame. Both paths share
 * one layout: byte 0 is the opcode, 16- and 32-bit fields are stored low byte first, and bytes 11
 * and 18 each pack a 7-bit operation with an alert flag in the top bit. Setters change only their
 * own field, and rawData is rebuilt only inside the value constructor, so later setter calls leave
 * it out of step.
 */
package uk.co.gardaza.btlescan.Entities;

import android.util.Log;

import java.util.Arrays;

import uk.co.gardaza.btlescan.util.Utils;

public class NiskoDeviceFlowControlSettings {
    /**
     * Held by reference: the default and value constructors make a new 20-byte array, while the
     * parsing constructor keeps the exact array it is handed.
     */
    private byte[] rawData;
    private int opcode;
    /**
     * Stored as signed shorts, so a 16-bit frame value above 32767 reads back negative (40000
     * becomes -25536), yet DataToRaw still writes the same two bytes back out.
     */
    private short openNoAlertTime, closeFlowTime;
    /**
     * Long fields for the 4-byte flow limits; DataToRaw writes only their low 32 bits into the
     * frame.
     */
    private long minFlow;
    private short minFlowDelay, onMinFlowOperation;
    private boolean isAlertEnableForMinFlow;
    private long maxFlow;
    private short maxFlowDelay, onMaxFlowOperation;
    private boolean isAlertEnableForMaxFlow;

    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public int getOpcode() {
        return opcode;
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    public short getOpenNoAlertTime() {
        return openNoAlertTime;
    }

    public void setOpenNoAlertTime(short openNoAlertTime) {
        this.openNoAlertTime = openNoAlertTime;
    }

    public short getCloseFlowTime() {
        return closeFlowTime;
    }

    public void setCloseFlowTime(short closeFlowTime) {
        this.closeFlowTime = closeFlowTime;
    }

    public long getMinFlow() {
        return minFlow;
    }

    public void setMinFlow(long minFlow) {
        this.minFlow = minFlow;
    }

    public short getMinFlowDelay() {
        return minFlowDelay;
    }

    public void setMinFlowDelay(short minFlowDelay) {
        this.minFlowDelay = minFlowDelay;
    }

    public short getOnMinFlowOperation() {
        return onMinFlowOperation;
    }

    public void setOnMinFlowOperation(short onMinFlowOperation) {
        this.onMinFlowOperation = onMinFlowOperation;
    }

    public boolean isAlertEnableForMinFlow() {
        return isAlertEnableForMinFlow;
    }

    public void setAlertEnableForMinFlow(boolean alertEnableForMinFlow) {
        isAlertEnableForMinFlow = alertEnableForMinFlow;
    }

    public long getMaxFlow() {
        return maxFlow;
    }

    public void setMaxFlow(long maxFlow) {
        this.maxFlow = maxFlow;
    }

    public short getMaxFlowDelay() {
        return maxFlowDelay;
    }

    public void setMaxFlowDelay(short maxFlowDelay) {
        this.maxFlowDelay = maxFlowDelay;
    }

    public short getOnMaxFlowOperation() {
        return onMaxFlowOperation;
    }

    public void setOnMaxFlowOperation(short onMaxFlowOperation) {
        this.onMaxFlowOperation = onMaxFlowOperation;
    }

    public boolean isAlertEnableForMaxFlow() {
        return isAlertEnableForMaxFlow;
    }

    public void setAlertEnableForMaxFlow(boolean alertEnableForMaxFlow) {
        isAlertEnableForMaxFlow = alertEnableForMaxFlow;
    }

    /**
     * Starts with an all-zero 20-byte frame and all fields zero.
     */
    public NiskoDeviceFlowControlSettings() {
        this.rawData = new byte[20];
    }

    @Override
    public String toString() {
        return "NiskoDeviceFlowControlSettings{" +
                "rawData=" + Arrays.toString(rawData) +
                ", opcode=" + opcode +
                ", openNoAlertTime=" + openNoAlertTime +
                ", closeFlowTime=" + closeFlowTime +
                ", minFlow=" + minFlow +
                ", minFlowDelay=" + minFlowDelay +
                ", onMinFlowOperation=" + onMinFlowOperation +
                ", isAlertEnableForMinFlow=" + isAlertEnableForMinFlow +
                ", maxFlow=" + maxFlow +
                ", maxFlowDelay=" + maxFlowDelay +
                ", onMaxFlowOperation=" + onMaxFlowOperation +
                ", isAlertEnableForMaxFlow=" + isAlertEnableForMaxFlow +
                '}';
    }
    /**
     * Needs at least 19 bytes or an ArrayIndexOutOfBoundsException is thrown; byte 19 is never
     * read.
     */
    public NiskoDeviceFlowControlSettings(byte[] rawData) {
        this.rawData=rawData;
        // The byte is sign-extended, so a leading 0x81 gives opcode -127, and DataToRaw's (byte)
        // cast turns it back into 0x81.
        opcode = rawData[0];
        openNoAlertTime  = (short) Utils.bytes2UIntBackWard(rawData[1], rawData[2]);
        closeFlowTime = (short) Utils.bytes2UIntBackWard(rawData[3], rawData[4]);
        minFlow = Utils.convert4ByteToUintBackWard(rawData[5], rawData[6], rawData[7], rawData[8]);
        minFlowDelay = (short) Utils.bytes2UIntBackWard(rawData[9], rawData[10]);
        // Splits byte 11 into the operation (low seven bits) and the alert flag (top bit); for
        // example, 0x83 gives operation 3 with the alert on.
        onMinFlowOperation = (short) (rawData[11] & 0x7F);
        isAlertEnableForMinFlow = (rawData[11] & 0x80) != 0;

        maxFlow = Utils.convert4ByteToUintBackWard(rawData[12], rawData[13], rawData[14], rawData[15]);
        maxFlowDelay = (short) Utils.bytes2UIntBackWard(rawData[16], rawData[17]);
        onMaxFlowOperation = (short) (rawData[18] & 0x7F);
        isAlertEnableForMaxFlow = (rawData[18] & 0x80) != 0;
        Log.e("Flow Control RTD", toString());
    }
    /**
     * Encodes the arguments at once, so rawData matches them when construction ends.
     */
    public NiskoDeviceFlowControlSettings(int opcode,short openNoAlertTime,short closeFlowTime,long minFlow,
    short minFlowDelay,short onMinFlowOperation,boolean isAlertEnableForMinFlow,long maxFlow,short maxFlowDelay,
    short onMaxFlowOperation, boolean isAlertEnableForMaxFlow){
        this.opcode = opcode;
        this.openNoAlertTime  = openNoAlertTime;
        this.closeFlowTime = closeFlowTime;
        this.minFlow = minFlow;
        this.minFlowDelay = minFlowDelay;
        this.onMinFlowOperation = onMinFlowOperation;
        this.isAlertEnableForMinFlow = isAlertEnableForMinFlow;
        this.maxFlow = maxFlow;
        this.maxFlowDelay = maxFlowDelay;
        this.onMaxFlowOperation = onMaxFlowOperation;
        this.isAlertEnableForMaxFlow = isAlertEnableForMaxFlow;
        DataToRaw();
        Log.e("Flow Control DTR", toString());
    }

    /**
     * Allocates a new array, so anyone still holding the earlier rawData keeps the old bytes. Each
     * multi-byte field is written low byte first: openNoAlertTime 300 (0x012C) becomes byte 1 =
     * 0x2C and byte 2 = 0x01. Byte 19 stays zero.
     */
    private void DataToRaw() {
        rawData = new byte[20];
        rawData[0] = (byte) opcode;
        rawData[1] = (byte)(openNoAlertTime);
        rawData[2] = (byte)(openNoAlertTime >> 8);
        rawData[3] = (byte)(closeFlowTime);
        rawData[4] = (byte)(closeFlowTime>>8);
        rawData[5] =(byte)(minFlow);
        rawData[6] =(byte)(minFlow>>8);
        rawData[7] =(byte)(minFlow>>16);
        rawData[8] =(byte)(minFlow>>24) ;
        rawData[9] =(byte)(minFlowDelay);
        rawData[10] =(byte)(minFlowDelay>>8);
        // Adding 128 for the alert flag equals setting the top bit only while onMinFlowOperation
        // stays within 0..127, which is the range the parsing constructor produces.
        rawData[11] = (byte) (onMinFlowOperation+(isAlertEnableForMinFlow ? 0b10000000 : 0b00000000));
        rawData[12] =(byte)(maxFlow);
        rawData[13] =(byte)(maxFlow>>8);
        rawData[14] =(byte)(maxFlow>>16);
        rawData[15] =(byte)(maxFlow>>24);
        rawData[16] =(byte)(maxFlowDelay);
        rawData[17] =(byte)(maxFlowDelay>>8);
        // Same packing as byte 11, here for the maximum-flow operation and alert flag.
        rawData[18] = (byte) (onMaxFlowOperation+(isAlertEnableForMaxFlow ? 0b10000000: 0b00000000));

    }

}
