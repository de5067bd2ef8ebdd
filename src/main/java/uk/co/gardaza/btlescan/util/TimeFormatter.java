/*
 * Formats a millisecond timestamp as an ISO 8601 string in the device's time zone.
 */
package uk.co.gardaza.btlescan.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Local time in ISO 8601 form, for example 2024-05-01T13:45:10.250+0300.
     */
    public static String getIsoDateTime(long ms) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe, and
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat(ISO_FORMAT, Locale.US).format(new Date(ms));
    }
}
