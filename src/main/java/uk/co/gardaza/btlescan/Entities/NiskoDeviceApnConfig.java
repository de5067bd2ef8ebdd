/*
 * APN text carried in 20-byte BLE frames, where byte 0 holds a write op code and bytes 1 to 19
 * hold text. An instance is built either from a string to write or from a received frame. addData
 * appends a second received frame, giving a 39-byte raw buffer and the joined APN.
 */
package uk.co.gardaza.btlescan.Entities;

import java.util.Arrays;

public class NiskoDeviceApnConfig {
    private byte[] rawData;
    private String apn;

    public NiskoDeviceApnConfig() {
        rawData = new byte[20];

        apn = "";
    }

    /**
     * A length above 1 marks the frame with APN_WRITE_2 instead of APN_WRITE_1.
     */
    public NiskoDeviceApnConfig(String apnRead, int length) {
        this(apnRead);
        if (length > 1)
            rawData[0] = NiskoDeviceBLEProtocol.APN_WRITE_2;
    }

    @Override
    public String toString() {
        return "NiskoDeviceApnConfig{" +
                "rawData=" + Arrays.toString(rawData) +
                ", apn='" + apn + '\'' +
                '}';
    }

    /**
     * Decodes up to 19 bytes after the op code and trims trailing zero bytes and spaces.
     */
    public NiskoDeviceApnConfig(byte[] rawData) {
        this.rawData = rawData;
        byte[] tempData = new byte[19];
        System.arraycopy(rawData, 1, tempData, 0, Math.max(0, Math.min(19, rawData.length - 1)));

        apn = new String(tempData).trim();

    }

    public void addData(byte[] rawData) {
        byte[] apnByte = new byte[39];
        System.arraycopy(this.rawData, 0, apnByte, 0, Math.min(20, this.rawData.length));
        System.arraycopy(rawData, 1, apnByte, 20, Math.max(0, Math.min(19, rawData.length - 1)));
        this.rawData = apnByte;
        String chunkText = rawData.length > 0 ? new String(rawData).substring(1) : "";
        apn = apn + chunkText.trim();

    }

    /**
     * Copies apn.length() bytes after the header, so an APN longer than 19 characters throws
     * ArrayIndexOutOfBoundsException.
     */
    public NiskoDeviceApnConfig(String apn) {
        this.apn = apn.trim();
        rawData = new byte[20];
        rawData[0] = NiskoDeviceBLEProtocol.APN_WRITE_1;
        System.arraycopy(apn.getBytes(), 0, rawData, 1, apn.length());

    }

    public byte[] getRawData() {
        return rawData;


    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }
}
