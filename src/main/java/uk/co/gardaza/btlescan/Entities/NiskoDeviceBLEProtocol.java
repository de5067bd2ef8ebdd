/*
 * Collects the constants and static helpers for a BLE meter protocol: read opcodes and their write
 * counterparts, byte offsets into an advertisement payload, lookup tables for meter factors and
 * units, and conversions between raw counts and flow units. Parsing works in two steps. First
 * getOffsetPayLoadData finds where the payload starts from the name length byte at offset 3. Then
 * the calc and get helpers read fields at fixed offsets from that start. It also builds outgoing
 * buffers: a 20-byte clock-setting command and a 38-byte broadcast packet closed by a checksum.
 * Device-type choices depend on a name's position in Consts.NISKO_DEVICE_NAMES.
 */
package uk.co.gardaza.btlescan.Entities;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.adapters.ProgramNumberAdapter;
import uk.co.gardaza.btlescan.util.StatusAlert;
import uk.co.gardaza.btlescan.util.Utils;

public class NiskoDeviceBLEProtocol {
    public static final int RTC_READ_op = 0x01;
    public static final int TEST_READ_op = 0x02;
    public static final int PARAMS_READ_op = 0x03;
    public static final int GENERAL_SETTINGS_READ_op = 0x04;
    public static final int ALERT_PARAMS_READ_op = 0x05;
    public static final int BLE_COMM_READ_op = 0x06;
    public static final int PROGRAMS_READ_op = 0x07;
    public static final int REMOTE_PROGRAM_READ_op = 0x08;
    public static final int LOGGER_READ_op = 0x0D; //13
    public static final int DAILY_LOGGER_READ_op = 0x0C;
    public static final int IRRIGATION_ALERTS_READ_op = 0x0E; //14
    public static final int CALIB_READ_op = 0x13; //19
    public static final int VALVE_CONTROL_READ_op = 0x16; //22

    public static final int APN_READ_1 = 0x11; //17 (KEEP FOR WRITE OPERATIONS)
    public static final int APN_READ_2 = 0x12; // (KEEP FOR WRITE OPERATIONS)


    // write opcodes are the read opcode with the high bit set, as a signed byte value
    public static final int RTC_WRITE_op = RTC_READ_op - 0x80;
    public static final int TEST_WRITE_op = TEST_READ_op - 0x80;
    public static final int PARAMS_WRITE_op = PARAMS_READ_op - 0x80;
    public static final int GENERAL_SETTINGS_WRITE_op = GENERAL_SETTINGS_READ_op - 0x80;
    public static final int ALERT_PARAMS_WRITE_op = ALERT_PARAMS_READ_op - 0x80;
    /**
     * 6 - 0x80 is -122, which as a byte is 0x86; NiskoDeviceBLEParams writes it as byte 0 of its
     * buffer.
     */
    public static final int BLE_COMM_WRITE_op = BLE_COMM_READ_op - 0x80;
    public static final int PROGRAMS_WRITE_op = PROGRAMS_READ_op - 0x80;
    public static final int REMOTE_PROGRAM_WRITE_op = REMOTE_PROGRAM_READ_op - 0x80;
    public static final int CALIB_WRITE_op = CALIB_READ_op - 0x80;
    public static final int APN_WRITE_1 = APN_READ_1 - 0x80;
    public static final int APN_WRITE_2 = APN_READ_2 - 0x80;
    public static final int IRRIGATION_ALERTS_WRITE_op = IRRIGATION_ALERTS_READ_op - 0x80;
    public static final int VALVE_CONTROL_WRITE_op = VALVE_CONTROL_READ_op - 0x80;
    /**
     * Cast to byte, so the stored ints are -108 and -6, the same signed form as the write opcodes
     * above.
     */
    public static final int CHANNEL_WRITE = (byte) 0x94;
    public static final int BRIDGE_MODE = (byte) 0xFA;


    public static final int MANUAL_PROGRAM_INDEX = 4;
    public static final int MAX_PROGRAM_TABS = 4;

    public static final int MIN_RESPONSE_LENGTH = 20;
    public static final int LOG_LEN = 8;
    /**
     * The advertisement keeps the name length at byte 3 and the name from byte 4. These two are
     * not final, and the name and payload-offset helpers below read them.
     */
    public static int Device_Name_Len_offset = 0x3;
    public static int Device_Name_offset = 0x4;
    public static final byte CALIB_ADV = (byte) 0xF1;

    public static final int CYCLE_FOR_OPERATIONS = 5;

    public static final int Id_offset = 0x1;
    public static final int CWAcc_offset = 0x5;
    public static final int Flow_offset = 0x0C;
    public static final int Status_offset = 0x0E;

    public static final int MeterUnits_offset = 0x9;
    public static final int MeterFactor_offset = 0xA;
    public static final int MeterType_offset = 0xB;

    private static final int WRITE_COMMAND_CONVERTER = 0x80;


    public static final ProgramNumberAdapter PROGRAM_NUMBER_ADAPTER = new ProgramNumberAdapter();

    /**
     * Reduces the selection modulo 5, so selections 2, 7 and 12 all match program 2.
     */
    public static boolean isInMainCycleProgram(int selected_program, int program) {
        return selected_program % 5 == program;
    }


    /**
     * A byte of 0xFF, read as -1, counts as an empty field; the two-byte form needs both bytes to
     * be 0xFF.
     */
    public static boolean isEmptyField(byte data) {
        return data == -1;
    }
    public static boolean isEmptyField(byte data, byte data1) {
        return data == -1 && data1 == -1;
    }

    // meter factor lookup, indexed by the meter factor byte
    public static final Double FACTORS[] = getFactorsMap();
    /**
     * COUNT_UNITS is indexed by the low nibble and FLOW_UNITS by the high nibble of the meter
     * units byte; index 0 of each is an empty string.
     */
    public static final String COUNT_UNITS[] = getCountUnitsMap();
    public static final String FLOW_UNITS[] = getFlowUnitsMap();

    private static final String[] getCountUnitsMap() {
        String[] data = new String[5];
        data[0] = "";
        data[1] = Consts.M3;
        data[2] = Consts.GAL;
        data[3] = Consts.CUF;
        data[4] = Consts.AF;
        return data;
    }

    private static final String[] getMeterTypesMap() {
        String[] data = new String[4];

        data[0] = "";
        data[1] = "Water";
        data[2] = "Electricity";
        data[3] = "GAZ";

        return data;
    }

    /**
     * Entry n for n from 1 to 9 is 10 to the power n-4, so index 1 is 0.001 and index 9 is 100000;
     * index 0 is 0.
     */
    private static final Double[] getFactorsMap() {
        Double[] data = new Double[10];

        data[0] = 0.0; //0
        data[1] = 0.001;
        data[2] = 0.01;
        data[3] = 0.1;
        data[4] = 1.0;
        data[5] = 10.0;
        data[6] = 100.0;
        data[7] = 1000.0;
        data[8] = 10000.0;
        data[9] = 100000.0;

        return data;
    }


    private static final String[] getFlowUnitsMap() {
        String[] data = new String[5];

        data[0] = "";
        data[1] = Consts.M3H;
        data[2] = Consts.GPM;
        data[3] = Consts.CFS;
        data[4] = Consts.LS;
        return data;
    }

    /**
     * Fills bytes 1 to 6 with the current local second, minute, hour, day, month and two-digit
     * year; bytes 7 to 19 stay zero.
     */
    public static byte[] RTCProtocol() {
        Calendar cal = Calendar.getInstance();
        byte[] tmp = new byte[20];
        tmp[0] = (byte) RTC_WRITE_op;
        tmp[1] = (byte) cal.get(Calendar.SECOND);
        tmp[2] = (byte) cal.get(Calendar.MINUTE);
        tmp[3] = (byte) cal.get(Calendar.HOUR_OF_DAY);
        tmp[4] = (byte) cal.get(Calendar.DAY_OF_MONTH);
        tmp[5] = (byte) (cal.get(Calendar.MONTH) + 1); //month starts on "0"
        tmp[6] = (byte) (cal.get(Calendar.YEAR) % 100);
        return tmp;
    }

    /**
     * Status is two bytes at payload+0x0E. Bits 0 and 7 of the second byte, then bits 0, 6 and 1
     * of the first, become alerts in that order. For example, a second byte of 0x81 yields LEAK
     * then OVERFLOW.
     */
    public static List<StatusAlert.StatAlert> calculateAlertsStatus(byte[] buffer, int offsetPayLoad) {
        List<StatusAlert.StatAlert> mArrayStatus = new ArrayList<>();
        offsetPayLoad = offsetPayLoad + Status_offset;
        if ((buffer[offsetPayLoad + 1] & 0x01) == 0x01) {
            mArrayStatus.add(StatusAlert.StatAlert.LEAK);
        }
        if ((buffer[offsetPayLoad + 1] & 0x80) == 0x80) {
            mArrayStatus.add(StatusAlert.StatAlert.OVERFLOW);
        }
        if ((buffer[offsetPayLoad] & 0x01) == 0x01) {
            mArrayStatus.add(StatusAlert.StatAlert.UNDERFLOW);
        }
        if ((buffer[offsetPayLoad] & 0x40) == 0x40) {
            mArrayStatus.add(StatusAlert.StatAlert.CLOSE_WITH_FLOW);
        }
        if ((buffer[offsetPayLoad] & 0x02) == 0x02) {
            mArrayStatus.add(StatusAlert.StatAlert.OPEN_NOFLOW);
        }
        return mArrayStatus;
    }

    /**
     * Turns a flow in display units into a raw meter value. It scales by 1e9 or 1e6, divides by
     * the time base and the factor, then truncates. Unit 0 is treated as 1 and unknown units give
     * 0. For 3.6 with unit 1 and factor 1: 1e9 × 3.6 / 3600 = 1,000,000.
     */
    public static long convertFlowToMeterUnits(double flow, int unit, double factor) {
        long mFlow;
        switch (unit) {

            case 0:
            case 1: //M3H
                mFlow = (long) (1e9 * flow / 3600.0 / factor);
                break;
            case 2: //GPM
                mFlow = (long) (1e6 * flow / 60.0 / factor);
                break;
            case 3: //CFS
            case 4: //LS
                mFlow = (long) (1e6 * flow / factor);
                break;
            default:
                mFlow = 0;
        }
        return mFlow;
    }

    /**
     * Inverse of convertFlowToMeterUnits: 1,000,000 with unit 1 and factor 1 gives 1e6 × 3600 /
     * 1e9 = 3.6. Because the forward step truncates, a round trip can lose the fraction.
     */
    public static double convertMeterUnitsToFlow(long flow, int unit, double factor) {
        double mFlow;
        switch (unit) {

            case 0:
            case 1: //M3H
                mFlow = (flow * factor) * 3600.0 / 1e9;
                break;
            case 2: //GPM
                mFlow = (flow * factor) * 60.0 / 1e6;
                break;
            case 3: //CFS
            case 4: //LS
                mFlow = (flow * factor) / 1e6;
                break;
            default:
                mFlow = 0;
        }
        return mFlow;
    }


    //Get Factor
    public static double calcFactor(byte[] buffer, int offsetPayLoad) {
        // The factor index is the byte at payload+0x0A, looked up in FACTORS through
        // Utils.getFromArr.
        return Utils.getFromArr(FACTORS, buffer, offsetPayLoad + MeterFactor_offset, 5).doubleValue();
    }

    //Get Count unit
    public static String getCountUnit(byte[] buffer, int offsetPayLoad) {
        // Masking with 0x0f keeps the index in 0 to 15 even when the byte is negative.
        int mCountUnitsIndex = (buffer[offsetPayLoad + MeterUnits_offset] & 0x0f);
        return Utils.getFromArr(COUNT_UNITS, mCountUnitsIndex, 1);
    }

    //Get Flow Units
    public static String getFlowUnits(byte[] buffer, int offsetPayLoad) {
        // This byte is shifted without masking, so one with its top bit set gives a negative
        // index; 0x90 is -112 and yields -7.
        int mFlowUnitsIndex = buffer[offsetPayLoad + MeterUnits_offset] >> 4;

        return Utils.getFromArr(FLOW_UNITS, mFlowUnitsIndex, 1);
    }

    //Get accumulator (count water unit)
    public static long calcCWAccumulator(byte[] buffer, int offsetPayLoad) {
        offsetPayLoad += CWAcc_offset;
        return Utils.convert4ByteToUintForWard(buffer[offsetPayLoad], buffer[offsetPayLoad + 1], buffer[offsetPayLoad + 2], buffer[offsetPayLoad + 3]);
    }

    //Get Id
    public static long calcDeviceId(byte[] buffer, int offsetPayLoad) {
        int idIndex = offsetPayLoad;
        idIndex += Id_offset;
        // The id uses the backward four-byte converter from payload+1, while the accumulator and
        // flow use the forward one.
        return Utils.convert4ByteToUintBackWard(buffer[idIndex], buffer[idIndex + 1], buffer[idIndex + 2], buffer[idIndex + 3]);
    }

    //Get Flow
    public static long calcFlow(byte[] buffer, int offsetPayLoad, boolean highResolu) {
        // Flow starts at payload+0x0C. In high resolution it takes four bytes, which include the
        // two status bytes read by calculateAlertsStatus. Otherwise it takes two bytes, with two
        // zero bytes passed ahead of them.
        int flowIndex = offsetPayLoad;
        flowIndex += Flow_offset;
        long mFlowValue;
        if (highResolu) {
            mFlowValue = Utils.convert4ByteToUintForWard(buffer[flowIndex], buffer[flowIndex + 1], buffer[flowIndex + 2], buffer[flowIndex + 3]);
        } else {
            mFlowValue = Utils.convert4ByteToUintForWard((byte) 0, (byte) 0, buffer[flowIndex], buffer[flowIndex + 1]);
        }
        return mFlowValue;
    }

    public static int getOffsetPayLoadData(byte[] rawData) {
        // payload starts after the name length byte, the name and two more bytes
        return getDeviceNameLength(rawData) + 4 + 2;
    }

    private static int getDeviceNameLength(byte[] rawData) {
        // Masking makes the length unsigned, so 0xC8 reads as 200 rather than -56. The result is
        // then capped to the bytes after offset 4, so a 30-byte buffer claiming 200 gives 26.
        int length = rawData[Device_Name_Len_offset] & 0xFF;
        return Math.max(0, Math.min(length, rawData.length - Device_Name_offset));
    }

    public static boolean isNiskoDevice(BluetoothDevice device) {
        // The comparison is case-insensitive because the name is lower-cased before lookup; a null
        // device or name gives false.
        return device != null && device.getName() != null && Consts.NISKO_DEVICE_NAMES.contains(device.getName().toLowerCase());
    }

    public static double factorEquation(long flow, double factor) {
        // Flow 5000 with factor 0.1 gives 5000 × 0.1 / 1000 = 0.5; unfactorEquation reverses this
        // with truncation.
        return (flow * factor) / 1000;
    }

    public static long unfactorEquation(double flow, double factor) {
        return (long) (flow * 1000 / factor);
    }

    public static String getNiskoDeviceNameByAdv(String name) {
        String finalNiskoDeviceName;
        // Index pairs 0/4, 1/6, 2/5 and 3/7 share a display string. Any other index, including -1
        // for an unknown name, gives the error string. The strings come from the shared App
        // context.
        switch(Consts.NISKO_DEVICE_NAMES.indexOf(name.toLowerCase())) {
            case 0:
            case 4:
                finalNiskoDeviceName = App.getContext().getString(R.string.nisko_ble_m);
                break;
            case 1:
            case 6:
                finalNiskoDeviceName = App.getContext().getString(R.string.nisko_ultra_m);
                break;
            case 2:
            case 5:
                finalNiskoDeviceName = App.getContext().getString(R.string.nisko_gsm_m);
                break;
            case 3:
            case 7:
                finalNiskoDeviceName = App.getContext().getString(R.string.nisko_v);
                break;
            default:
                finalNiskoDeviceName = App.getContext().getString(R.string.nisko_ble_error_m);
        }
        return finalNiskoDeviceName;
    }

    public static byte[] getDeviceNameInBytes(byte[] rawData) {
        byte[] deviceName = new byte[getDeviceNameLength(rawData)];
        for (int i = 0; i < deviceName.length; i++) {
            deviceName[i] = rawData[Device_Name_offset + i];
        }
        return deviceName;
    }

    public static long getMeterIdFromMAK(String mac) {
        String[] macOctets = mac.split(":");
        long niskoId = 0;
        try {
            // The first two octets are skipped and the rest are weighted from 256^3 down, so for
            // AA:BB:00:00:01:02 the id is 1 × 256 + 2 = 258. A non-hex octet makes the whole
            // result -1.
            for (int i = 0; i < macOctets.length - 2; i++) {
                niskoId += (Long.parseLong(macOctets[i + 2], 16) * Math.pow(256, 3 - i));
            }
        } catch (Exception e) {
            e.printStackTrace();
            niskoId = -1;
        }

        return niskoId;
    }

    // Functions for convert pulse width period
    public static int convertPulseWidthToms(int origin) {
        // Converts at 32768 ticks per second, rounding half up: 16384 ticks give 500 ms and 100
        // ticks give 3 ms.
        return (int) ((1000.0 * origin / 32768.0) + 0.5);
    }

    public static int convertPulseWidthmsToTicks(int inMs) {
        // Truncates, so 3 ms gives 98 ticks rather than 98.3. The product is an int, so inputs of
        // 65536 ms or more overflow.
        return 32768 * inMs / 1000;
    }

    public static void adjustMaxProgramsForCurrentDevice(String mName, String niskoDeviceName) {
        // Names at indexes 2 and 5, the pair that getNiskoDeviceNameByAdv maps to one string, get
        // 5 programs; all others get 20. This changes the shared static adapter, so every user of
        // PROGRAM_NUMBER_ADAPTER sees the new limit.
        int indexName = Consts.NISKO_DEVICE_NAMES.indexOf(niskoDeviceName.toLowerCase());
        if (indexName == 2 || indexName == 5) {
            PROGRAM_NUMBER_ADAPTER.setMAX_PROGRAMS(5);
        } else {
            PROGRAM_NUMBER_ADAPTER.setMAX_PROGRAMS(20);
        }
    }

    public static String toStringOnlyPositive(int value) {
        // Any negative value prints as empty, unlike toStringIfNull, which blanks only -1.
        if (value < 0) return "";
        else return String.valueOf(value);
    }

    public static String toStringIfNull(int value) {
        if (value == -1) return "";
        else return String.valueOf(value);
    }

    public static double limitFactoredCount(double factor, int length) {
        // The largest unsigned value in length bytes, scaled by the factor: 2 bytes give 65535, so
        // factor 0.1 limits the count to 6.5535.
        long max_count = (long) (Math.pow(2, length * 8) - 1);
        return NiskoDeviceBLEProtocol.factorEquation(max_count, factor);
    }

    public static byte[] convertToRawDataForBroacast(NiskoDeviceAdvData niskoDeviceAdvData) {
        // Builds a 38-byte packet: header, phone Wi-Fi IP, fixed serial, meter id, time of day,
        // accumulator, factor and two feedback bytes. Bytes 32 to 35 stay zero, and a two-byte
        // checksum goes at the end, low byte first. The checksum is summed while its own two bytes
        // are still zero.
        byte[] tmpArr = new byte[38];
        tmpArr[0] = 0x1; // ver
        tmpArr[1] = 0x2; // packetCount
        tmpArr[2] = 0x0; // packetNum
        tmpArr[3] = 0x1; // data kind is raw data
        // Mobile ip
        WifiManager wifiManager = (WifiManager)App.getContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        tmpArr[4] = (byte) ip;
        tmpArr[5] = (byte) (ip >> 8);
        tmpArr[6] = (byte) (ip >> 16);
        tmpArr[7] = (byte) (ip >> 24);
        // Serial number
        tmpArr[8] = 0x0;
        tmpArr[9] = 0x0;
        tmpArr[10] = 0x1;
        // Meter id
        long meterIdentifier = niskoDeviceAdvData.getNiskoDeviceGeneralData().getmDeviceID();
        tmpArr[11] = (byte)meterIdentifier;
        tmpArr[12] = (byte)(meterIdentifier >> 8);
        tmpArr[13] = (byte)(meterIdentifier >> 16);
        tmpArr[14] = (byte)(meterIdentifier >> 24);
        // Status
        tmpArr[15] = 0x0;
        // Event status
        tmpArr[16] = 0x0;
        tmpArr[17] = 0x0;
        tmpArr[18] = 0x0;
        tmpArr[19] = 0x0;
        // Event time
        long eventTime = Calendar.getInstance().get(Calendar.SECOND) + Calendar.getInstance().get(Calendar.MINUTE) * 100 +
                Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 10000;
        // Event time packs the time of day as decimal HHMMSS, so 13:45:07 becomes 134507, which is
        // then stored low byte first.
        tmpArr[20] = (byte)eventTime;
        tmpArr[21] = (byte)(eventTime >> 8);
        tmpArr[22] = (byte)(eventTime >> 16);
        tmpArr[23] = (byte)(eventTime >> 24);
        // CW Accumulator
        int mOffsetPayload = niskoDeviceAdvData.getNiskoDeviceGeneralData().getOffsetPayload() + CWAcc_offset;
        // The accumulator bytes are copied in reverse, from payload+8 down to payload+5.
        tmpArr[24] = niskoDeviceAdvData.getNiskoDeviceGeneralData().getmRawData()[mOffsetPayload + 3];
        tmpArr[25] = niskoDeviceAdvData.getNiskoDeviceGeneralData().getmRawData()[mOffsetPayload + 2];
        tmpArr[26] = niskoDeviceAdvData.getNiskoDeviceGeneralData().getmRawData()[mOffsetPayload + 1];
        tmpArr[27] = niskoDeviceAdvData.getNiskoDeviceGeneralData().getmRawData()[mOffsetPayload];

        mOffsetPayload = niskoDeviceAdvData.getNiskoDeviceGeneralData().getOffsetPayload() + MeterUnits_offset;
        // Meter factor
        tmpArr[28] = niskoDeviceAdvData.getNiskoDeviceGeneralData().getmRawData()[mOffsetPayload + 1];
        // NumOfWAPulsesInLast24h
        tmpArr[29] = 0x0;
        // FeedbackDataPart
        tmpArr[30] = niskoDeviceAdvData.getNiskoDeviceGeneralData().getmRawData()[mOffsetPayload + 5];
        tmpArr[31] = niskoDeviceAdvData.getNiskoDeviceGeneralData().getmRawData()[mOffsetPayload + 5 + 1];


        // Checksum
        long mCheckSum = checksum(tmpArr);
        tmpArr[tmpArr.length - 2] = (byte) mCheckSum;
        tmpArr[tmpArr.length - 1] = (byte) (mCheckSum >> 8);
        return tmpArr;
    }

    public static long checksum(byte[] checksumBuff) {
        // Adds each byte through Utils.byteToUnsignedInt; convertToRawDataForBroacast keeps only
        // the low 16 bits of the sum.
        long chk = 0;
        for(byte mChar : checksumBuff)
            chk += Utils.byteToUnsignedInt(mChar);

        return chk;
    }
}
