/*
 * Static helpers grouped by topic: locale-aware date and time formatting and parsing, conversions
 * between integers and byte arrays in both byte orders, lenient string parsers that fall back to a
 * caller-given default, and file helpers for logging and sharing text. Many helpers catch their
 * own exceptions, print the stack trace and return a default, null or an unchanged value instead
 * of throwing, so callers must check what comes back. Some helpers form pairs: durationToString
 * and StringTimeToMinuts convert between minutes and "HH:MM" text, and TimeToFormat and
 * FormatToTime convert through the device's short time format.
 */
package uk.co.gardaza.btlescan.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import uk.co.gardaza.btlescan.Entities.Consts;

public class Utils {

    private static final String TAG =Utils.class.getSimpleName();

    //------------------------------------Date section------------------------------------------

    public static String formatedDateForTests(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return sdf.format(date);
    }

    public static String getDateInFormat(String format){
        // The pattern is applied with the device's default locale and time zone; an invalid
        // pattern makes the SimpleDateFormat constructor throw IllegalArgumentException, which is
        // not caught here.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(Calendar.getInstance().getTime());
    }

    public static String getDateInFormat(String format, Date date){
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }

    public static String getDateInFormat(DateFormat dateFormat) {
        return dateFormat.format(Calendar.getInstance().getTime());
    }

    public static String getDateInFormat(DateFormat dateFormat, Date date) {
        return dateFormat.format(date);
    }

    public static DateFormat getLocalDateFormatShort() {
        return DateFormat.getDateInstance(DateFormat.SHORT);
    }

    public static DateFormat getLocalTimeFormatShort() {
        return DateFormat.getTimeInstance(DateFormat.SHORT);
    }


    public static String getLocalDateShortFormatted(Date date) {
        return Utils.getDateInFormat(getLocalDateFormatShort(), date);
    }

    public static Date parseLocalDateShortFormatted(String date) {
        Date date1 = null;
        try {
            // Returns null when the text does not match the device's short date pattern.
            date1 = getLocalDateFormatShort().parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date1;
    }

    public static Date getDateBySimpleFormat(String time, long def)
    {
        // Starts from the fallback epoch-millis value def, which is what comes back when time does
        // not match "dd/MM/yyyy HH:mm".
        Date date = new Date(def);
        try {
            date = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Formats the date with the local short pattern, without the field given by {@code remove}
     * and its adjacent separator.
     */
    public static String getLocalDateShortFormatted(Date date, char remove) {
        SimpleDateFormat dateFormat = (SimpleDateFormat) getLocalDateFormatShort();
        StringBuilder builder = new StringBuilder(dateFormat.toLocalizedPattern());
        // pos is the first occurrence of remove in the localized pattern and len counts its
        // repeated letters; in "dd/MM/yyyy" with remove 'M', pos is 3, len 2 and fromIndex 6,
        // covering "MM/".
        int pos = builder.indexOf(Character.toString(remove));
        int len =1;
        for (int i = pos + 1; builder.length() > i && builder.charAt(i) == remove; i++) {
            len++;
        }
        int fromIndex = pos + len +1;

        // When the field ends the pattern there is no separator after it, so the span shifts one
        // to the left to take the separator before it: "M/d/yy" with 'y' gives pos 4 and fromIndex
        // 7, shifted to 3 and 6, leaving "M/d".
        if (pos > 1 && fromIndex >= builder.length()) {
            pos--;
            fromIndex--;
        }
        // A field at the start of the pattern (pos 0) or one not present (pos -1) leaves the
        // pattern unchanged.
        if(pos >0) builder.delete(pos, fromIndex);
        builder.trimToSize();

       return getDateInFormat(builder.toString(),date);
    }


    public static String getDateByDefaultFormat() {
        // Uses the device locale's default date-time style for the current moment.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        return dateFormat.format(Calendar.getInstance().getTime());
    }

    public static String getFormatDateToLocal(Date date) {
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        return dateFormat.format(date);
    }

    //--------------------------------------------Math section--------------------------------

    /**
     * Combines two bytes into an int, low byte first; the high byte keeps its sign.
     */
    public static int byteArrayToIntBackward(byte low, byte high)
    {
        // & binds tighter than |, so only low is masked to 0..255; low 0x34 with high 0x12 gives
        // 0x1234 = 4660, while a high byte of 0xFF makes the result negative.
        return high << 8 | low & 0xff;
    }

    public static boolean isBetween(int a, int b, int c) {
        // Inclusive at both ends: true when a <= b <= c.
        return a <= b && b <= c;
    }

    public static int bytes2UIntBackWard(byte b1, byte b2) {
        // b1 is the low byte and b2 the high one, both taken unsigned, so the result is 0..65535;
        // b1 0x01 and b2 0x02 give 0x0201 = 513.
        return (byteToUnsignedInt(b2) << 8) + byteToUnsignedInt(b1);
    }

    public static int bytes2UIntForward(byte b1, byte b2) {
        // b1 is the high byte here: b1 0x01 and b2 0x02 give 0x0102 = 258.
        return (byteToUnsignedInt(b1) << 8) + byteToUnsignedInt(b2);
    }

    public static String showTime(int hours, int minutes) {
        String time = "";
        boolean hourNotInit = (hours <= 0);
        boolean minNotInit = (minutes <= 0);
        // Returns an empty string only when both values are zero or less; otherwise values below
        // 10 get a leading zero, so 7 and 5 give "07 : 05".
        if (!(hourNotInit & minNotInit)) {
            time = (hours < 10) ? "0" + hours : "" + hours;
            time += " : ";
            time += (minutes < 10) ? "0" + minutes : "" + minutes;
        }
        return time;
    }

    public static int getUnsignedInt(byte[] bytesToConvert) {
        int value = 0;

        for(int i = 0; i < bytesToConvert.length; ++i) {
            // Big-endian: the first byte is most significant, so {0x01, 0x02} gives 258; an empty
            // array gives 0.
            value += (bytesToConvert[i] & 0xFF) << (bytesToConvert.length - 1 - i) * 8;
        }

        return value;
    }

    public static int daysBetween(Date f, Date l) {
        // Adds half a day before the cast, which truncates toward zero, so 36 hours gives 2 and 11
        // hours gives 0.
        return (int) ((0.5 + (l.getTime() - f.getTime()) / 86400000.0));
    }

    /**
     * Get a diff between two dates
     * @param date1 the oldest date
     * @param date2 the newest date
     * @param timeUnit the unit in which you want the diff
     * @return the diff value, in the provided unit
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillies = date2.getTime() - date1.getTime();
        // TimeUnit.convert truncates, so 90 minutes asked in HOURS gives 1; a date2 earlier than
        // date1 gives a negative value.
        return timeUnit.convert(diffInMillies,TimeUnit.MILLISECONDS);
    }

    public static long getDateDiff(Date date1, Date date2, int calendarUnit) {
        Calendar d2 = Calendar.getInstance();
        d2.setTime(date2);
        Calendar d1 = Calendar.getInstance();
        d1.setTime(date1);
        // Subtracts field values, not elapsed time: with Calendar.MONTH, a December date1 and a
        // following January date2 give 0 - 11 = -11.
        return d2.get(calendarUnit) - d1.get(calendarUnit);
    }

    public static boolean isElementInArrayContainString(List<String> arr, String str) {
        for (String s : arr) {
            // Exact equality, not a substring test; str must not be null, while null list entries
            // just compare false.
            if (str.equals(s)) {
                return true;
            }
        }
        return false;
    }
    public static void sleep(long sleep) {

        try {
            Thread.sleep(sleep);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupted flag cleared by the exception, so callers and loops can
            // still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    public static File getFileFromText(Context context, String prefixName, String fileSuffix, StringBuilder stringBuilder) {
        File outputDir = context.getCacheDir();
        File tempFile = null;
        try {
            // The file gets a generated unique name in the app cache directory and is made
            // readable by every user, not only the owner. Returns null if creation fails, but
            // still returns the file if writing fails, since writeToFile handles its own errors.
            tempFile = File.createTempFile(prefixName, fileSuffix, outputDir);
            tempFile.setReadable(true, false);
            writeToFile(tempFile, stringBuilder.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempFile;
    }

    public static Intent getIntentFromFile(File file, String sendTo, String subject, String text){
        Intent i = new Intent(Intent.ACTION_SEND);
        try {
            i.setType("plain/text");
            i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{sendTo});
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return i;
    }

    public static void shareFileToMailorCloud(Context context, Intent share, String title ){
        // Shows the system chooser under title so the user picks which app handles the send
        // intent.
        context.startActivity(Intent.createChooser(share, title));
    }

    private static FileWriter writeToFile(File file, String data) {
        FileWriter writer = null;
        try {
            // FileWriter without the append flag replaces any existing content; the writer
            // returned is already closed, or null when opening failed.
            writer = new FileWriter(file);
            writer.append(data);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return writer;
    }

    public static void runGC(final String addInfo){
        // Runs on its own thread, so the caller does not wait; addInfo only labels the log line.
        new Thread(new Runnable() {
            public void run()
            {
                System.runFinalization();
                System.gc();

                try {
                    finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                Log.e(TAG,"GC run at "+System.currentTimeMillis()+" for "+addInfo);
            }
        }).start();

    }

    public static <T> T getFromArr(T[] arr, byte[] data, int pos, int no_set){
        // data[pos] is a signed byte, so only 1..arr.length-1 select an element directly; 0,
        // negatives (raw 0x80..0xFF) and too-large values fall back to arr[no_set], e.g. with 5
        // entries 3 gives arr[3] and 7 gives arr[no_set].
        int index = data[pos];
        return (index <= 0 || index >= arr.length ) ? arr[no_set] :arr[index];
    }

    public static <T> T getFromArr(T[] arr, int index, int no_set){
        // Same fallback rule as the byte variant: index 0 selects arr[no_set], not arr[0].
        return (index <= 0 || index >= arr.length ) ? arr[no_set] :arr[index];
    }

    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        // Returns the key of the first matching entry in the map's iteration order, or null if
        // none matches; value must not be null.
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static byte[] IntToCustomBytes(int value, int bytes) {
        // bytes must be at least 4, or putInt throws BufferOverflowException; the int fills the
        // first 4 bytes little-endian and the rest stay zero, so 258 with 6 gives {2, 1, 0, 0, 0,
        // 0}.
        ByteBuffer buffer = ByteBuffer.allocate(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(value);
        return buffer.array();
    }

    public static byte[] LongToCustomBytes(long value, int bytes) {
        // Same layout for a long, which needs bytes of at least 8.
        ByteBuffer buffer = ByteBuffer.allocate(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(value);
        return buffer.array();
    }

    public static byte[] IntToCustomBytesBackward(int value, int bytes) {
        // Reversing the little-endian buffer gives big-endian with leading zero padding: 258 with
        // 6 gives {0, 0, 0, 0, 1, 2}.
        return reverseArray(IntToCustomBytes(value, bytes));
    }

    public static byte[] LongToCustomBytesBackward(long value, int bytes) {
        return reverseArray(LongToCustomBytes(value, bytes));
    }

    public static byte[] reverseArray(byte[] arr){
        // Fills a new array, so the input is left unchanged.
        byte[] copyReverse = new byte[arr.length];
        for(int i = 0; i < arr.length; i ++){
            copyReverse[i] = arr[arr.length-1-i];
        }
        return copyReverse;
    }

    //--------------------------parses-------------------------------

    public static int ParseInt(String toParse, int def){
        // Any failure, including a null or non-numeric string, returns def.
        int back = def;
        try {
            // A leading '0' is dropped, so "07" parses as 7 and "010" as 10.
            String digits = (toParse.length() > 1 && toParse.charAt(0) == '0') ? toParse.substring(1) : toParse;
            back = Integer.parseInt(digits);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return back;
    }


    public static long convert6ByteToUintBackWard(byte b1, byte b2, byte b3, byte b4, byte b5, byte b6) {
        // b1 is least significant and b6 most; working in long keeps all 48 bits non-negative, so
        // b1 0x01 with the rest zero gives 1 and b6 0x01 alone gives 2^40.
        return (byteToUnsignedLong(b6) << 40) + (byteToUnsignedLong(b5) << 32) + (byteToUnsignedLong(b4) << 24) +(byteToUnsignedLong(b3) << 16) + (byteToUnsignedLong(b2) << 8) + byteToUnsignedLong(b1);
    }

    public static long convert4ByteToUintBackWard(byte b1, byte b2, byte b3, byte b4) {
        // Little-endian 32-bit value held in a long, so 0xFF in b4 still gives a positive result,
        // up to 4294967295.
        return (byteToUnsignedLong(b4) << 24) + (byteToUnsignedLong(b3) << 16) + (byteToUnsignedLong(b2) << 8) + byteToUnsignedLong(b1);
    }

    public static long convert4ByteToUintForWard(byte b1, byte b2, byte b3, byte b4) {
        // Big-endian counterpart: b1 is most significant.
        return (byteToUnsignedLong(b1) << 24) + (byteToUnsignedLong(b2) << 16) + (byteToUnsignedLong(b3) << 8) + byteToUnsignedLong(b4);
    }

    public static int byteToUnsignedInt(byte b) {
        // The result is in the range 0..255.
        return b & 0xff;
    }

    public static long byteToUnsignedLong(byte b) {
        // Masking yields 0..255 before widening, so the callers' shifts by 24 or more stay
        // positive.
        return b & 0xff;
    }

    public static double roundDecimal(double number, int round) {
        double fixer = Math.pow(10, round);
        number *= fixer;
        // Adding 0.5 then casting rounds halves up for positive numbers: 1.25 with round 1 gives
        // 12.5 + 0.5 = 13, then 1.3; the cast truncates toward zero, so -1.25 gives -12, then
        // -1.2.
        int rounded = (int) (number + 0.5);

        return rounded / fixer;
    }

    public static SpannableString underLineString(String txt){
        SpannableString content = new SpannableString(txt);
        // The span covers the whole text and uses no flags.
        content.setSpan(new UnderlineSpan() , 0, txt.length(), 0);
        return content;
    }

    public static long ParseLong(String toParse, long def){
        long back = def;
        try {
            // Any failure, including null or out-of-range text, returns def.
            back = Long.parseLong(toParse);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return back;
    }

    public static double ParseDouble(String toParse, double def){
        double back = def;
        // Null input and unparsable text both end in the catch and return def.
        try {
            back = Double.parseDouble(toParse);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return back;
    }

    public static String durationToString(int duration) {
        // duration is in minutes and must be 0..65534, anything else gives an empty string; 125
        // gives "02:05" and 6000 gives "100:00", since hours are not wrapped.
        if ((duration < 65535 && duration >= 0)) {
            int hours = duration / 60;
            int mins = duration % 60;

            String result = "";
            if (hours < 10)
                result += "0";
            result += hours;
            result += ":";
            if (mins < 10)
                result += "0";
            result += mins;
            return result;
        }
        return "";
    }

    public static String TimeToFormat(int hour, int min) {
        String result = "";
        // An out-of-range hour or minute returns an empty string before any formatting.
        if (!(isBetween(0, hour, 23) && isBetween(0, min, 59)))
            return result;
        // Today's date carries the given hour and minute; only the time shows in the device's
        // short time format, such as "14:05" or "2:05 PM" depending on locale.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);

        DateFormat timeFormatLocal = getLocalTimeFormatShort();
        result = timeFormatLocal.format(calendar.getTime());

        return result;
    }

    public static int StringTimeToMinuts(String msg){
        int res = -1;
        // Expects exactly one colon: "02:05" gives 2 * 60 + 5 = 125, the inverse of
        // durationToString; "1:2:3" or "125" give -1, and a part that does not parse counts as 0.
        String[] parts = msg.split(":");
        if (parts != null && parts.length == 2){
            int h = Utils.ParseInt(parts[0], 0);
            int m = Utils.ParseInt(parts[1], 0);
            res = m+(h*60);
        }

        return res;
    }

    public static int [] FormatToTime(String startTime) {
        // Stays {-1, -1} when startTime does not parse with the device's short time format, the
        // same format TimeToFormat writes.
        int[] time= {-1,-1};
        Calendar calendar = Calendar.getInstance();
        try {
            DateFormat timeFormat = getLocalTimeFormatShort();

            Date date = timeFormat.parse(startTime);
            calendar.setTime(date);
            time[0] = calendar.get(Calendar.HOUR_OF_DAY);
            time[1] = calendar.get(Calendar.MINUTE);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return  time;
    }

    public static byte[] stringArrToBytes(String[] src, byte def){
        byte[] result = new byte[src.length];
        for(int i = 0; i < result.length; i++){
            // Each entry is trimmed and parsed with def as fallback; the cast keeps the low 8
            // bits, so "300" becomes 44 and "255" becomes -1.
            result[i] = (byte) ParseInt(src[i].trim(),def);
        }
        return result;
    }

    public static boolean saveToFile(String data, String path,String filename){
        boolean success = true;
        // With Consts.WRITE_LOG off nothing is written and true is returned.
        if(Consts.WRITE_LOG) {
            try {
                File directory = new File(path);
                directory.mkdir();
                // path is joined to filename with no separator, so it must end with one; mkdir
                // creates only the last directory level and its result is ignored.
                File file = new File(path + filename);
                // Opens in append mode, so each call adds one line to the end of the file.
                FileOutputStream fos = new FileOutputStream(file, true);

                fos.write((data + "\n").getBytes());
                fos.close();
            } catch (FileNotFoundException ex) {
                success = false;
                Log.d(TAG, ex.getMessage());
            } catch (IOException ex) {
                success = false;
                Log.d(TAG, ex.getMessage());
            }
        }
        return success;
    }
    public static String bytesToHex(byte[] in){
        String[] ret = new String[in.length];
        for(int i=0;i<in.length;i++){
            // toHexString sign-extends a negative byte, e.g. "ffffff80"; keeping the last two
            // characters gives "80", and the output looks like "[0a, 80]".
            String hex = Integer.toHexString(in[i]);
            if(hex.length()==1){
                hex = "0" + hex;
            } else {
                hex = hex.substring(hex.length() - 2);
            }
            ret[i] = hex;
        }
        return Arrays.toString(ret);
    }
    public static <T> T[] mergeAllArrays(T[]... arrays) {
        // Lengths are summed first so the result is allocated once; arrays are then copied in
        // argument order, so {a, b} and {c} give {a, b, c}.
        int totalLen = 0;
        for (T[] arr : arrays) {
            totalLen += arr.length;
        }

        @SuppressWarnings("unchecked") // safe because result contains only T's
        T[] all = (T[]) Array.newInstance(arrays.getClass().getComponentType().getComponentType(), // T.class
                totalLen);

        int copied = 0;
        for (T[] arr : arrays) {
            System.arraycopy(arr, 0, all, copied, arr.length);
            copied += arr.length;
        }

        return all;
    }
}
