/*
 * Holds a device's BLE communication settings and converts them to and from a 20-byte command
 * buffer. The no-argument constructor keeps the field defaults and encodes them at once with
 * DataToRaw. The byte-array constructor stores the given buffer and decodes it with RawToData.
 * Setters change only the typed fields and never rebuild rawData, so a caller that edits settings
 * must call DataToRaw to get bytes that reflect the edits. Two-byte values are written low byte
 * first at indexes 1-2 and 7-8, and the name fills byte 9 onward.
 */
package uk.co.gardaza.btlescan.Entities;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import uk.co.gardaza.btlescan.util.Utils;

public class NiskoDeviceBLEParams {
    private short opcode;
    private int password;
    private String name = "";
    private int beaconInterval = 3276;
    private short connectTimeout = 6;
    private short tries = 3;
    private short resetInterval = 240;
    private short beaconUpdateInterval = 5;
    /**
     * Buffer given to the constructor or built from the defaults; it is not refreshed when fields
     * change afterwards.
     */
    private byte[] rawData;

    public NiskoDeviceBLEParams() {
        rawData = DataToRaw();
    }

    public NiskoDeviceBLEParams(byte[] rawData) {
        this.rawData = rawData;
        RawToData();
    }

    /**
     * Needs at least 12 bytes, since indexes 0 to 11 are read unconditionally. Single bytes land
     * in short fields as signed values, so the default reset interval 240, once encoded as 0xF0,
     * decodes back as -16.
     */
    private void RawToData() {
        opcode = rawData[0];
        beaconInterval = Utils.bytes2UIntBackWard(rawData[1], rawData[2]);
        connectTimeout = rawData[3];
        beaconUpdateInterval = rawData[4];
        tries = rawData[5];
        resetInterval = rawData[6];
        password = Utils.bytes2UIntBackWard(rawData[7], rawData[8]);
        name = "";
        // the name is present if any of its first three bytes is neither 0xFF nor 0
        if (rawData[9] != -1 && rawData[9] != 0 || rawData[10] != -1 && rawData[10] != 0
                || rawData[11] != -1 && rawData[11] != 0) {
            try {
                // Everything from index 9 to the end is the name, so a 20-byte buffer gives at
                // most 11 characters; NUL padding becomes spaces that trim then removes.
                name = new String(Arrays.copyOfRange(rawData, 9, rawData.length), "ISO-8859-8").replace('\0', ' ').trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Byte 0 is always BLE_COMM_WRITE_op, whatever the opcode field holds. The copy length is the
     * name's character count, so the name must fit in the 11 bytes left after index 8.
     */
    public byte[] DataToRaw() {
        byte[] tmp = new byte[20];
        tmp[0] = NiskoDeviceBLEProtocol.BLE_COMM_WRITE_op;
        // The default 3276 is 0x0CCC, giving 0xCC at index 1 and 0x0C at index 2.
        tmp[1] = (byte)beaconInterval;
        tmp[2] = (byte)(beaconInterval >> 8);
        tmp[3] = (byte)connectTimeout;
        tmp[4] = (byte)beaconUpdateInterval;
        tmp[5] = (byte)tries;
        tmp[6] = (byte)resetInterval;
        tmp[7] = (byte) password;
        tmp[8] = (byte) (password >> 8);
        byte[] tmpName = new byte[10];
        try {
            tmpName = name.getBytes("ISO-8859-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        System.arraycopy(tmpName, 0, tmp, 9, name.length());

        return tmp;
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name.trim();
    }

    @Override
    public String toString() {
        return "NiskoDeviceBLEParams{" +
                "rawData=" + Arrays.toString(rawData) +
                ", opcode=" + opcode +
                ", beaconInterval=" + beaconInterval +
                ", connectTimeout=" + connectTimeout +
                ", beaconUpdateInterval=" + beaconUpdateInterval +
                ", tries=" + tries +
                ", resetInterval=" + resetInterval +
                ", password=" + password +
                ", name='" + name + '\'' +
                '}';
    }

    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public short getOpcode() {
        return opcode;
    }

    public void setOpcode(short opcode) {
        this.opcode = opcode;
    }

    public int getBeaconInterval() {
        return beaconInterval;
    }

    public void setBeaconInterval(int beaconInterval) {
        this.beaconInterval = beaconInterval;
    }

    public short getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(short connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public short getBeaconUpdateInterval() {
        return beaconUpdateInterval;
    }

    public void setBeaconUpdateInterval(short beaconUpdateInterval) {
        this.beaconUpdateInterval = beaconUpdateInterval;
    }

    public short getTries() {
        return tries;
    }

    public void setTries(short tries) {
        this.tries = tries;
    }

    public short getResetInterval() {
        return resetInterval;
    }

    public void setResetInterval(short resetInterval) {
        this.resetInterval = resetInterval;
    }

    public int getPassword() {
        return password;
    }

    public void setPassword(int password) {
        this.password = password;
    }
}
