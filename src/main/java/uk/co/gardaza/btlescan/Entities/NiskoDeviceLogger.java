/*
 * Keeps a list of daily readings together with upperDate, the date of the first entry, and turns
 * them into dated DayValueLog rows. Each later entry is taken as one day earlier than the one
 * before it. When Consts.LOGGER_PERMISSION is false, both constructors leave the list and the date
 * null, so add and size calls then throw NullPointerException. addRangeByPacket places each
 * packet's values by packet number and, when it cannot insert them, asks the device controller to
 * resend that packet.
 */
package uk.co.gardaza.btlescan.Entities;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.util.Utils;

public class NiskoDeviceLogger {
    private List<Double> mDataLogger;
    private Date upperDate;

    /**
     * Stores the given list itself, so the caller and this logger share the same list.
     */
    public NiskoDeviceLogger(List<Double> mDataLogger) {
        if (Consts.LOGGER_PERMISSION) {
            this.mDataLogger = mDataLogger;
            this.upperDate = Calendar.getInstance().getTime();
        }
    }

    public Date getUpperDate() {
        return upperDate;
    }

    public void setUpperDate(Date upperDate) {
        this.upperDate = upperDate;
    }

    public NiskoDeviceLogger() {
        if (Consts.LOGGER_PERMISSION) {
            mDataLogger = new ArrayList<>();
            this.upperDate = Calendar.getInstance().getTime();//by default it will asume today
        }
    }

    public List<Double> getmDataLogger() {
        return mDataLogger;
    }

    public void setmDataLogger(List<Double> mDataLogger) {
        this.mDataLogger = mDataLogger;
    }

    public void addToLogger(double value) {
        mDataLogger.add(value);
    }

    public void addRange(double[] values) {
        for (double value : values
                ) {
            mDataLogger.add(value);
        }
    }

    /**
     * Packets are numbered from 1 and each one fills 8 slots, so packet 3 starts at index 16.
     * List.add throws if that index is past the current size, for example packet 3 arriving while
     * only 8 values are held. The catch then re-requests the packet with parameters [opcode,
     * packet]. An insert that does start at a valid index keeps shifting later entries up.
     */
    public void addRangeByPacket(double[] values, int packet, byte opcode) {
        int index = 8 * (packet - 1);

        try {
            for (double value : values
                    ) {
                mDataLogger.add(index++, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] parms = new byte[2];
            parms[0] = opcode;
            parms[1] = (byte) packet;
            App.niskoDeviceController().requestDeviceForPacket(packet, parms);
            Log.e("Logger packet", "fail on packet " + packet + " therefore retry to get this packet");
        }
    }

    public void addToLogger(int index, double value) {
        mDataLogger.add(index, value);
    }

    public int size() {
        return mDataLogger.size();
    }

    /**
     * Entry i is dated upperDate minus i days. For example, an upperDate on the 10th with three
     * values gives the 10th, 9th and 8th. Calendar.add carries the count across month and year
     * boundaries.
     */
    public static List<DayValueLog> LoggerToDayLog(NiskoDeviceLogger logger) {

        List<DayValueLog> dayLogs = new ArrayList<>();

        Calendar cal = Calendar.getInstance();
        cal.setTime(logger.getUpperDate());

        for (int i = 0; i < logger.size(); i++) {

            dayLogs.add(new DayValueLog(Utils.getLocalDateShortFormatted(cal.getTime(), 'y').trim(), logger.getmDataLogger().get(i)));
            cal.add(Calendar.DAY_OF_MONTH, -1);

        }

        Log.e("dayLogs", Arrays.toString(dayLogs.toArray()));
        return dayLogs;
    }


    @Override
    public String toString() {
        return "NiskoDeviceLogger{" +
                "mDataLogger=" + mDataLogger +
                '}';
    }
}
