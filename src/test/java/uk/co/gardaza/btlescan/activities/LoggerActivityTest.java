package uk.co.gardaza.btlescan.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.DayValueLog;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceLogger;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.stubs.AndroidHost;
import uk.co.gardaza.btlescan.stubs.MeterStandIn;
import uk.co.gardaza.btlescan.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoggerActivityTest {

    /**
     * Set by open and handed to AndroidHost.leave after each test.
     */
    private MeterStandIn meter;

    @After
    public void leave() {
        AndroidHost.leave(meter);
    }

    /** Opens a meter whose daily log holds these counts (newest first) and its logger from the dashboard. */
    private LoggerActivity open(int permission, String mac, int... days) {
        // Permission 1 leaves the long-log button hidden; only the technician test passes 4, and
        // there the button is clicked.
        App.niskoDeviceController().updatePermissions(permission, Long.MAX_VALUE);
        MeterStandIn.turnBluetoothOn();
        meter = new MeterStandIn("NWW", mac, 4321);
        meter.setDailyLog(days);
        ActivityController<DeviceControlActivity> dashboard = AndroidHost.openMeter(meter);
        // The Logger entry is tapped only once the dashboard has finished reading the meter.
        DeviceControlActivityTest.waitForRetrieve(dashboard.get());
        GeneralSettingActivityTest.tap(dashboard.get(), "Logger");
        LoggerActivity logger = AndroidHost.startNext(dashboard, LoggerActivity.class).get();
        // Polls for up to 5000 ms until the chart holds data, so callers can read it at once.
        AndroidHost.waitFor(() -> !chart(logger).isEmpty(), 5000);
        return logger;
    }

    private static BarChart chart(LoggerActivity logger) {
        return logger.findViewById(R.id.chart);
    }

    /** The bars' values, then the average line and the three figures. */
    private static String shown(LoggerActivity logger) {
        List<Float> bars = new ArrayList<>();
        for (BarEntry e : chart(logger).getData().getDataSet().getYVals()) bars.add(e.getVal());
        return bars + " " + chart(logger).getAxisLeft().getLimitLines().get(0).getLimit() + " " + text(logger, R.id.avg_consumption)
                + " " + text(logger, R.id.max_consumption) + " " + text(logger, R.id.total_for_range);
    }

    private static String text(LoggerActivity logger, int id) {
        return ((TextView) logger.findViewById(id)).getText().toString();
    }

    /** A day before the newest day of the log read. */
    private static Calendar daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        // The upper date is the newest day in the log and sits at chart index 0, so daysAgo(i)
        // names the day at index i.
        day.setTime(App.niskoDeviceController().getNiskoDeviceLogger().getUpperDate());
        day.add(Calendar.DAY_OF_MONTH, -days);
        return day;
    }

    /** Taps a date and picks the day in its picker, as the picker's OK does. */
    private static void pick(LoggerActivity logger, int field, String tag, Calendar day) {
        logger.findViewById(field).performClick();
        // Idling the main looper lets the picker fragment be added, so the lookup by tag finds it.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) logger.getFragmentManager().findFragmentByTag(tag);
        // Calendar.MONTH is 0-based and is passed to the picker unchanged.
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.notifyOnDateListener();
        picker.dismiss();
    }

    @Test
    public void theChartShowsEachDayTheAverageAndTheDaysFarAboveIt() {
        // Counts are shown divided by 1000, so the bars read 1, 2, 9, 1 and 2; the sum is 15, the
        // average 15 / 5 = 3 and the maximum 9.
        LoggerActivity logger = open(1, "C0:FF:EE:07:00:01", 1000, 2000, 9000, 1000, 2000);
        assertEquals("[1.0, 2.0, 9.0, 1.0, 2.0] 3.0 3 m3 9 m3 15.0 m3", shown(logger));
        assertEquals("123.456 m3", text(logger, R.id.accumulated));
        // X label 4 is the date four days before the newest, which shows that the chart keeps the
        // log's newest-first order.
        assertEquals(Utils.getLocalDateShortFormatted(daysAgo(4).getTime(), 'y').trim(), chart(logger).getData().getXVals().get(4));
        BarDataSet bars = chart(logger).getData().getDataSet();
        assertEquals(bars.getColor(0), bars.getColor(1));
        // The 9.0 bar, three times the average, gets a different colour from the 1.0 and 2.0 bars.
        assertNotEquals(bars.getColor(0), bars.getColor(2));
        // With permission 1 the long-log button stays hidden.
        assertEquals(View.GONE, logger.findViewById(R.id.btnhlog).getVisibility());
    }

    @Test
    public void theChosenDatesLimitTheChartAndADateOutsideTheLogIsRefused() {
        LoggerActivity logger = open(1, "C0:FF:EE:07:00:02", 1000, 2000, 9000, 1000, 2000);
        // Days 3 to 1 before the newest hold 2000, 9000 and 1000: sum 12, average 4, maximum 9.
        pick(logger, R.id.start_date_dyn, "StartDatePicker", daysAgo(3));
        pick(logger, R.id.end_date, "EndDatePicker", daysAgo(1));
        GeneralSettingActivityTest.tap(logger, "Show");
        assertEquals("[2.0, 9.0, 1.0] 4.0 4 m3 9 m3 12.0 m3", shown(logger));
        assertEquals(Utils.getLocalDateShortFormatted(daysAgo(3).getTime()), text(logger, R.id.start_date_dyn));

        // A five-day log covers days 0 to 4 back, so day 5 is refused and the start field keeps
        // day 3.
        pick(logger, R.id.start_date_dyn, "StartDatePicker", daysAgo(5));
        assertEquals("Date selected not in range", ShadowToast.getTextOfLatestToast());
        assertEquals(Utils.getLocalDateShortFormatted(daysAgo(3).getTime()), text(logger, R.id.start_date_dyn));
    }

    @Test
    public void aTechnicianReadsTheLongLogPacketByPacket() {
        // Permission 4 is the level at which this test clicks the long-log button.
        LoggerActivity logger = open(4, "C0:FF:EE:07:00:03", 1000, 2000);
        // Nine days take two packets, because packet 1 holds eight days, as the last test shows.
        meter.setLongLog(1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 10000);
        logger.findViewById(R.id.btnhlog).performClick();
        AndroidHost.waitFor(() -> chart(logger).getData().getDataSet().getYVals().size() == 9, 10000);
        // Eight days of 1.0 and one of 10.0 give sum 18, average 18 / 9 = 2.0 and maximum 10.
        assertEquals("[1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 10.0] 2.0 2 m3 10 m3 18.0 m3", shown(logger));
        List<String> asked = new ArrayList<>();
        // Keeps only the frames whose first byte is 13 and records their second byte, so each
        // long-log packet request is listed once in the order sent.
        for (byte[] frame : meter.receivedFrames()) if (frame[0] == 13) asked.add(frame[0] + "." + frame[1]);
        assertEquals("[13.1, 13.2]", asked.toString());
    }

    @Test
    public void shareOffersTheRangeAsCsvThroughTheChooser() throws Exception {
        LoggerActivity logger = open(1, "C0:FF:EE:07:00:04", 1000, 2000, 1000);
        RoboMenu menu = new RoboMenu(logger);
        // The menu is prepared first so that item 0, the share item, exists to be selected.
        logger.onPrepareOptionsMenu(menu);
        logger.onOptionsItemSelected(menu.getItem(0));

        // Sharing starts a chooser that wraps an ACTION_SEND intent whose stream is the CSV file.
        Intent chooser = shadowOf(logger).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        List<String> labels = chart(logger).getData().getXVals();
        // Days 1.0, 2.0 and 1.0 give sum 4.0, average 4 / 3 printed as 1.33 and maximum 2.0; the
        // accumulator is the meter's reading, 123.456.
        assertEquals("#,Date,Consumption\n1," + labels.get(0) + ",1.0\n2," + labels.get(1) + ",2.0\n3," + labels.get(2) + ",1.0\n\n"
                + "Average,Sum,Max,Accumulator\n1.33,4.0,2.0,123.456", new String(Files.readAllBytes(Paths.get(file.getPath())), "UTF-8"));
    }

    @Test
    public void logPacketsBecomeDaysNewestFirstAndARangeCountsWholeDays() {
        // The US locale makes the short dates read month/day, such as "3/1".
        Locale.setDefault(Locale.US);
        App.niskoDeviceController().updatePermissions(1, Long.MAX_VALUE);
        App.niskoDeviceController().dispose(); // not logged in to a meter: the packet asked again goes nowhere
        // This logger is built by hand and fed packets directly, not read from a meter.
        NiskoDeviceLogger log = new NiskoDeviceLogger();
        log.addRangeByPacket(new double[]{9}, 2, (byte) 12); // ahead of packet 1: not kept, asked again
        // Packet 1 gives the eight newest days, newest first, so 1 belongs to the upper date.
        log.addRangeByPacket(new double[]{1, 2, 3, 4, 5, 6, 7, 8}, 1, (byte) 12);
        log.addRangeByPacket(new double[]{9}, 2, (byte) 12);
        Calendar march = Calendar.getInstance();
        march.set(2024, Calendar.MARCH, 1);
        // 2024 is a leap year, so one day before 1 March is 2/29 and eight days before is 2/22;
        // eight days plus one from packet 2 give nine in all.
        log.setUpperDate(march.getTime());
        List<DayValueLog> days = NiskoDeviceLogger.LoggerToDayLog(log);
        assertEquals("3/1 1.0, 2/29 2.0, 2/22 9.0 (9)", days.get(0).date + " " + days.get(0).value + ", " + days.get(1).date + " "
                + days.get(1).value + ", " + days.get(8).date + " " + days.get(8).value + " (" + days.size() + ")");

        // A day of 23 hours (daylight saving starts) still counts as one.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
        day.set(2024, Calendar.MARCH, 28, 12, 0);
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.DAY_OF_MONTH, 2);
        // The span is 47 hours; 47 / 24 truncated would give 1, yet the expected count is 2.
        assertEquals(2, Utils.daysBetween(day.getTime(), next.getTime()));
    }
}
