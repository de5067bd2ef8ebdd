/*
 * Decodes one device's advertised bytes into a meter reading: a 32-bit count, a unit label, a
 * scaling factor and a leak flag, plus a numeric ID derived from the MAC. All parsing happens in
 * the constructor, which also records the creation time; the getters only combine the stored
 * values. Missing bytes read as zero through byteAt, so a short array does not throw and simply
 * yields zero-based values.
 */
package uk.co.gardaza.btlescan.Entities;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Arrays;

import uk.co.gardaza.btlescan.util.StatusAlert;

public class NiskoDevice {

    private byte[] m_rawdata;
    private String m_MAK;
    private String m_DeviceID;
    private int m_CWaccumulator;
    private String m_MeterUnits;
    private double m_Factor;
    private long updatedTime;

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public NiskoDevice(byte[] i_DeviceDetail, String i_MAK) {

        m_rawdata = i_DeviceDetail;
        Log.e("rawdata", Arrays.toString(i_DeviceDetail));
        m_MAK = i_MAK;
        m_DeviceID = getID(i_MAK);
        // Bytes 13 to 16 form a big-endian unsigned value. If byte 13 is 128 or more, the result
        // overflows into a negative int.
        m_CWaccumulator = calcWaterFlow(byteAt(i_DeviceDetail, 13),
                byteAt(i_DeviceDetail, 14),
                byteAt(i_DeviceDetail, 15),
                byteAt(i_DeviceDetail, 16));
        m_MeterUnits = calcMeterUnits(byteAt(i_DeviceDetail, 17));
        m_Factor = calcFactor(byteAt(i_DeviceDetail, 18));
        updatedTime = System.currentTimeMillis();

    }

    public synchronized String getDeviceID() {
        return m_DeviceID;
    }

    public String getAddress() {
        return m_MAK;
    }

    public StatusAlert.StatAlert getStatus() {
        return clcLeakStatus();
    }

    /**
     * Scales the raw count by the factor and divides by 1000; for example, count 258 with factor
     * 0.1 gives 0.0258.
     */
    public double getWaterFlowAfterFactor() {
        return (m_CWaccumulator * m_Factor) / 1000;
    }

    public static boolean isntNiskoDevice(BluetoothDevice mDevice) {

        return !NiskoDeviceBLEProtocol.isNiskoDevice(mDevice);
    }

    /**
     * m3 = 5, gal = 6, cuf = 7, anything else is m3.
     *
     * @param a_UnitCode unit code
     * @return the unit label
     */

    private String calcMeterUnits(byte a_UnitCode) {
        String unitLabel;
        switch (a_UnitCode) {
            case 5:
                unitLabel = "m<sup>3</sup>";
                break;
            case 6:
                unitLabel = Consts.GAL;
                break;
            case 7:
                unitLabel = Consts.CUF;
                break;
            default:
                unitLabel = "m<sup>3</sup>";
                break;
        }

        return unitLabel;
    }

    /**
     * Treats the MAC groups from the third one onward as big-endian base-256 digits, weighted from
     * 256^3 down to 256^0, so "AA:BB:01:02:03:04" gives 16909060. A group that is not hex throws
     * NumberFormatException, which is not caught here.
     */
    private String getID(String a_mak) {
        String m_MAC = a_mak;
        String[] splitMac = m_MAC.split(":");
        double sumMac = 0;
        try {
            for (int i = 0; i < splitMac.length - 2; i++) {
                sumMac += Long.parseLong(splitMac[i + 2], 16) * Math.pow(256, 3 - i);
            }
        } catch (IndexOutOfBoundsException pError) {
            sumMac = 1.234567891234E12;
        }

        // A pattern made only of # prints the whole number without grouping or decimals.
        DecimalFormat myFormatter = new DecimalFormat("############");
        m_MAC = myFormatter.format(sumMac);
        return m_MAC;
    }

    private int calcWaterFlow(Byte a_PartOneOfNumber, Byte a_PartTowOfNumber, Byte a_PartThreeOfNumber,
                              Byte a_PartFourOfNumber) {

        return (byteToUnsignedInt(a_PartOneOfNumber) << 24) +
                (byteToUnsignedInt(a_PartTowOfNumber) << 16) +
                (byteToUnsignedInt(a_PartThreeOfNumber) << 8) +
                byteToUnsignedInt(a_PartFourOfNumber);
    }

    @TargetApi(19)
    private static synchronized int byteToUnsignedInt(byte b) {
        return 255 & b;
    }

    /**
     * Code 0 gives 1, code 7 gives 100 and code 8 gives 1000. Any other code n from 1 to 9 gives
     * 10^(n-4); for example, 3 gives 0.1 and 9 gives 100000. Codes outside 0 to 9 leave the factor
     * at 0.
     */
    private double calcFactor(Byte a_Byte) {
        double factor = 0;
        int constAddPow = -4;
        for (int i = 0; i < 10; i++) {
            if (a_Byte == 0) {
                factor = 1;
                break;
            } else if (a_Byte == 7) {
                factor = Math.pow(10, 2);
                break;
            } else if (a_Byte == i) {
                factor = Math.pow(10, constAddPow);
                break;
            } else if (a_Byte == 8) {
                factor = Math.pow(10, 3);
                break;
            }
            constAddPow++;
        }

        return factor;
    }


    /**
     * Only bit 0 of byte 24 is checked; when it is set, the status is LEAK.
     */
    private StatusAlert.StatAlert clcLeakStatus() {
        return ((byteAt(m_rawdata, 24) & 0x01) == 1) ? StatusAlert.StatAlert.LEAK : StatusAlert.StatAlert.OK;
    }

    /**
     * Returns 0 for a null array or an out-of-range index instead of throwing.
     */
    private static byte byteAt(byte[] data, int index) {
        return (data != null && index >= 0 && index < data.length) ? data[index] : 0;
    }


}
