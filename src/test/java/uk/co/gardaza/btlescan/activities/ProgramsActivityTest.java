/*
 * Tests the program screens and provides static helpers that other tests reuse: opening a meter,
 * tapping dashboard tiles, clicking, dialogs, tabs, pages and the rows of operations. A program is
 * built on a tab through the same dialogs a user fills in, sent, and checked against the meter's
 * received frames shown in hex. The screen restarts after each send, and the test confirms the
 * restarted screen shows what the meter now holds. Templates, clearing, and saving on the phone
 * while the meter is offline are covered as well.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TabHost;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.containers.ScanDeviceStore;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;
import uk.co.gardaza.btlescan.stubs.AndroidHost;
import uk.co.gardaza.btlescan.stubs.MeterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.util.Utils.TimeToFormat;

@RunWith(RobolectricTestRunner.class)
public class ProgramsActivityTest {

    static MeterStandIn meter;

    @After
    public void leave() {
        AndroidHost.leave(meter);
        meter = null;
        // The demo device is removed from both stores, so a test that opens it leaves no trace for
        // the next one.
        MyDevices.getInstance().removeDevice("DEMO_DEVICE");
        ScanDeviceStore.getInstance().removeDevice("DEMO_DEVICE");
    }

    /** A program user opens the meter, holding these program frames, and waits for the toast that ends the read. */
    static ActivityController<DeviceControlActivity> open(String mac, byte[]... programs) {
        // Permission 2 is the level set for the program screens in both tests here.
        App.niskoDeviceController().updatePermissions(2, Long.MAX_VALUE);
        MeterStandIn.turnBluetoothOn();
        meter = new MeterStandIn("NWW", mac, 4321);
        for (byte[] p : programs) meter.setProgram(p);
        ActivityController<DeviceControlActivity> dashboard = AndroidHost.openMeter(meter);
        // The success toast marks the end of the read, so the dashboard's data is complete.
        AndroidHost.waitFor(() -> App.getContext().getString(R.string.msg_retr_succsess).equals(toast()), 10000);
        return dashboard;
    }

    static <T extends Activity> ActivityController<T> tap(ActivityController<DeviceControlActivity> dashboard, int layout, Class<T> screen) {
        // The tile's first child is the view that takes the click.
        click(((ViewGroup) dashboard.get().findViewById(layout)).getChildAt(0));
        return AndroidHost.startNext(dashboard, screen);
    }

    /** Program n: Mondays, 1 March to 31 October, at hh:mm for some minutes. */
    static byte[] program(int n, int status, int hh, int mm, int minutes) {
        // The (byte) casts wrap values above 127 to negatives, so a status of 0xFB is stored as
        // -5.
        return new byte[]{7, (byte) n, 3, 1, 10, 31, 2, -1, -1, (byte) mm, (byte) hh, -1, -1, (byte) minutes, 0, (byte) status, -1, -1, -1, -1};
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    static DialogFragment dialog(Activity a, String tag) {
        // Idling lets pending fragment transactions run before the lookup; an absent tag yields
        // null.
        idle();
        return (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Answers yes to the question asked in a window of the screen (as Android allows); the question. */
    static String yes() {
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // A non-null token means the dialog's window is attached to a window of the screen.
        assertNotNull(asked.getWindow().getAttributes().token);
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The message is read after the click, from the same dialog.
        return shadowOf(asked).getMessage().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static TabHost host(Activity a) {
        // TemplateActivity uses its own tab host id; every other screen uses tabHost.
        return a.findViewById(a instanceof TemplateActivity ? R.id.tabHostTemplate : R.id.tabHost);
    }

    /** What the four tabs say (Robolectric's TabHost keeps the indicators on their specs). */
    static String tabs(Activity a) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // Tabs are looked up by the tags tab0 to tab3.
            s.append(text(shadowOf(shadowOf(host(a)).getSpecByTag("tab" + i)).getIndicatorAsView(), android.R.id.title)).append(' ');
        }
        return s.toString().trim();
    }

    /** Picks tab i; the page shown for it. */
    static View page(FragmentActivity a, int i) {
        host(a).setCurrentTab(i);
        idle();
        int pager = a instanceof TemplateActivity ? R.id.view_pagerTemplate : R.id.view_pager;
        // The tag is the one FragmentPagerAdapter gives its pages, built from the pager id and the
        // position.
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":" + i).getView();
    }

    /** The page's rows, each start|duration|quantity; */
    static String rows(View page) {
        GridView grid = page.findViewById(R.id.oplist);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            // An empty cell leaves nothing between the separators, so an unset row reads "||;".
            s.append(text(row, R.id.tvStart)).append('|').append(text(row, R.id.tvDuration)).append('|').append(text(row, R.id.tvQuantity)).append(';');
        }
        return s.toString();
    }

    /** Fills row i in the operation dialog: the start time picker, then FlowDialog or DurationDialog. */
    static void operation(Activity a, View page, int i, int hh, int mm, int minutes, String quantity) {
        GridView grid = page.findViewById(R.id.oplist);
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        View op = dialog(a, "programOperationDialog").getView();
        // The units label is the meter's count units with a leading space.
        assertEquals(" " + App.niskoDeviceController().getNiskoDeviceGeneralData().getCountUnits(), text(op, R.id.units_op_dialog));
        click(op.findViewById(R.id.btn_starttime));
        TimePickerDialog time = (TimePickerDialog) dialog(a, "picker");
        ((RadialPickerLayout) time.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker)).setTime(new Timepoint(hh, mm));
        time.notifyOnDateListener();
        time.dismiss();
        click(op.findViewById(quantity == null ? R.id.btn_duration : R.id.btn_quantity));
        View d = dialog(a, quantity == null ? "numberDialog" : "flowDialog").getView();
        if (quantity == null) {
            ((NumberPicker) d.findViewById(R.id.hourPicker)).setValue(minutes / 60);
            ((NumberPicker) d.findViewById(R.id.minutPicker)).setValue(minutes % 60);
        } else {
            ((EditText) d.findViewById(R.id.flow_number)).setText(quantity);
        }
        // The set button confirms a duration and ok_flow confirms a quantity.
        click(d.findViewById(quantity == null ? R.id.SetButton : R.id.ok_flow));
        click(op.findViewById(R.id.ok_op_dialog));
    }

    static void pickDate(Activity a, View button, int month, int day) {
        click(button);
        DatePickerDialog date = (DatePickerDialog) dialog(a, "start_season");
        // The year is fixed at 2025; the month is 0-based, like Calendar.MONTH.
        date.onDayOfMonthSelected(2025, month, day);
        date.notifyOnDateListener();
        date.dismiss();
        idle();
    }

    /** Once the screen has restarted: the valve (0x88) and program (0x87) frames the meter got since, in hex. */
    static String writes(Activity a, int since) {
        // A send restarts the screen, so this waits for the restart before reading the frames.
        AndroidHost.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        StringBuilder s = new StringBuilder();
        for (byte[] f : meter.receivedFrames().subList(since, meter.receivedFrames().size())) {
            // Frames whose first byte is -120 (0x88) or -121 (0x87) are printed in hex with a
            // space after each; the check sits in the loop condition, so other frames add nothing.
            for (int i = 0; (f[0] == -120 || f[0] == -121) && i <= f.length; i++) s.append(i < f.length ? String.format("%02X", f[i]) : " ");
        }
        return s.toString();
    }

    @Test
    public void aProgramIsCheckedSentShownAsTheMeterHoldsItAndClearedFromTheMenu() {
        // The stored template is what the load menu later puts on tab 1.
        SharedPreferencesManager.writeKeyValue(App.getContext(), "Template1", "-121, 1, -1, -1, -1, -1, 0, -1, 3, 45, 5, -1, -1, 20, 0, -7, -1, -1, -1, -1");
        ActivityController<ProgramsActivity> programs = tap(open("C0:FF:EE:06:00:01", program(1, 0xFB, 6, 30, 20), program(7, 0xF9, 19, 0, 15)),
                R.id.programs_layout, ProgramsActivity.class);
        ProgramsActivity p = programs.get();
        // The two programs set in open give tabs 1 and 2 their states; tabs 0 and 3 are empty.
        assertEquals("Empty Working Delayed Empty", tabs(p));

        View page = page(p, 3);
        // Sending with no day chosen is refused.
        click(p.findViewById(R.id.bSend));
        assertEquals(p.getString(R.string.msg_choose_day_or_interval), toast());
        click(page.findViewById(R.id.firstWedToggleButton));
        click(p.findViewById(R.id.bSend));
        // A day alone is still refused as not a valid program.
        assertEquals(p.getString(R.string.msg_program_not_valid), toast());
        ((EditText) page.findViewById(R.id.choose_sol)).setText("258");
        pickDate(p, page.findViewById(R.id.start_season), 3, 1);
        pickDate(p, page.findViewById(R.id.end_season), 8, 30);
        // Row 0 is set by duration: 06:15 for 90 minutes.
        operation(p, page, 0, 6, 15, 90, null);
        // Row 1 is set by quantity: 18:00 for 12.5.
        operation(p, page, 1, 18, 0, 0, "12.5");
        // Above the largest quantity, 65535 counts (65.535 at factor 1), the dialog refuses.
        GridView ops = page.findViewById(R.id.oplist);
        ops.performItemClick(ops.getAdapter().getView(2, null, ops), 2, 2);
        click(dialog(p, "programOperationDialog").getView().findViewById(R.id.btn_quantity));
        View flow = dialog(p, "flowDialog").getView();
        ((EditText) flow.findViewById(R.id.flow_number)).setText("65.6");
        click(flow.findViewById(R.id.ok_flow));
        // The refused quantity is cleared from the field, and the dialog stays open until
        // cancelled.
        assertEquals("", text(flow, R.id.flow_number));
        click(flow.findViewById(R.id.cancel_flow));
        click(dialog(p, "programOperationDialog").getView().findViewById(R.id.cancel_op_dialog));
        operation(p, page, 2, 20, 0, 10, null);
        GridView grid = page.findViewById(R.id.oplist);
        // Row 2 is deleted only after the question is answered yes.
        click(grid.getAdapter().getView(2, null, grid).findViewById(R.id.btnDel));
        assertEquals(p.getString(R.string.wanna_delete_op), yes());
        String shown = rows(page) + text(page, R.id.tvSeasonStart) + text(page, R.id.tvSeasonEnd);
        // 90 minutes shows as 01:30; a quantity row shows an empty duration.
        assertTrue(shown.startsWith(TimeToFormat(6, 15) + "|01:30|;" + TimeToFormat(18, 0) + "||12.5;||;||;"));
        click(p.findViewById(R.id.bSend));
        // The hex of a program frame's body for a slot with nothing set, followed by the separator
        // that writes adds.
        String empty = "FFFFFFFFFFFFFFFFFFFFFFFFFFFAFFFFFFFF ";
        // Four valve frames are written first, then four program frames.
        assertEquals("8803020100000000FFFF 8808020100000000FFFF 880D020100000000FFFF 8812020100000000FFFF "
                + "87030401091E08FFFF0F06FFFF5A00F9FFFFFFFF 87080401091E08FFFF0012D430FFFFF9FFFFFFFF 870D" + empty + "8712" + empty, writes(p, 0));

        // The send restarted the screen; the new instance is the one taken here.
        programs = AndroidHost.startNext(programs, ProgramsActivity.class);
        ProgramsActivity again = programs.get();
        // The restarted screen opens on the tab that was sent.
        assertEquals(3, host(again).getCurrentTab());
        assertEquals("Empty Working Delayed Delayed", tabs(again));
        page = page(again, 3);
        // The restarted page matches what was sent, and the field also keeps 258.
        assertEquals(shown + "258", rows(page) + text(page, R.id.tvSeasonStart) + text(page, R.id.tvSeasonEnd) + text(page, R.id.choose_sol));

        page = page(again, 1);
        // Edit opens the template screen.
        shadowOf(again).clickMenuItem(R.id.edit_pro_menu);
        assertEquals(TemplateActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        shadowOf(again).clickMenuItem(R.id.load_pro_menu);
        // Load fills tab 1 with the stored template: 05:45 for 20 minutes, and 3 in the cycle
        // field.
        assertEquals(TimeToFormat(5, 45) + "|00:20|;||;||;||;3", rows(page) + text(page, R.id.tvCycle));
        shadowOf(again).clickMenuItem(R.id.clear);
        // Frames already received are skipped, so only the clear's writes are compared.
        int since = meter.receivedFrames().size();
        assertEquals(again.getString(R.string.wanna_reset_program), yes());
        assertEquals("8801000000000000FFFF 8806000000000000FFFF 880B000000000000FFFF 8810000000000000FFFF 8701" + empty
                + "8706" + empty + "870B" + empty + "8710" + empty, writes(again, since));
        // After the clear, tab 1 reads Empty on the restarted screen.
        assertEquals("Empty Empty Delayed Delayed", tabs(AndroidHost.startNext(programs, ProgramsActivity.class).get()));
    }

    @Test
    public void withTheMeterOfflineTheProgramsAreSavedOnThePhone() {
        App.niskoDeviceController().updatePermissions(2, Long.MAX_VALUE);
        MeterStandIn.turnBluetoothOn();
        // The stores are emptied and the filter removed, so the demo device is the only row in the
        // list.
        ScanDeviceStore.getInstance().reset();
        MyDevices.getInstance().setFilterDevices(null, App.getContext());
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup();
        shadowOf(scan.get()).clickMenuItem(R.id.menu_demo);
        ListView mine = scan.get().findViewById(R.id.myList);
        AndroidHost.waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1, 5000);
        mine.performItemClick(mine.getAdapter().getView(0, null, mine), 0, 0);
        // Waits until the controller holds the demo device before the dashboard is taken.
        AndroidHost.waitFor(() -> App.niskoDeviceController().getNiskoDeviceGeneralData().getMak().equals("DEMO_DEVICE"), 5000);
        ActivityController<DeviceControlActivity> dashboard = AndroidHost.startNext(scan, DeviceControlActivity.class);
        ActivityController<ProgramsActivity> programs = tap(dashboard, R.id.programs_layout, ProgramsActivity.class);
        View page = page(programs.get(), 0);
        click(page.findViewById(R.id.firstSunToggleButton));
        operation(programs.get(), page, 0, 6, 15, 90, null);
        click(programs.get().findViewById(R.id.bSend));
        // With the meter offline, send saves the program on the phone and says so in a question
        // that is answered yes.
        assertEquals(programs.get().getString(R.string.meter_offline_data_saved), yes());

        // The screen is destroyed so the reopened one has to load the saved program.
        programs.pause().stop().destroy();
        dashboard.resume();
        ProgramsActivity again = tap(dashboard, R.id.programs_layout, ProgramsActivity.class).get();
        // The program saved on tab 0 now shows it as Delayed.
        assertEquals("Delayed Empty Empty Empty", tabs(again));
        assertTrue(rows(page(again, 0)).startsWith(TimeToFormat(6, 15) + "|01:30|"));
    }
}
