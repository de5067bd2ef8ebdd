/*
 * Robolectric tests for the scan screen, driven through its lifecycle. MeterStandIn advertisements
 * fill the "my meters" list and the other-devices list. Menu items and row clicks are then invoked
 * directly, and the tests check the rows, dialogs, started intents and the persisted MyDevices
 * set. ScanDeviceStore and MyDevices are singletons shared across tests, so emptyLists clears them
 * first and closeScreen tears the activity down afterwards. Each test sets up Bluetooth and
 * MyDevices before calling open(), so the screen starts against that state.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.containers.ScanDeviceStore;
import uk.co.gardaza.btlescan.stubs.AndroidHost;
import uk.co.gardaza.btlescan.stubs.MeterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.activities.ProgramsActivityTest.text;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /**
     * MAC of the main meter in most tests; MyDevices membership is later checked by this value.
     */
    private static final String MAC = "C0:FF:EE:00:00:01";

    private ActivityController<ScanActivity> controller;
    private ScanActivity activity;

    /**
     * Without this reset, rows or saved meters left by an earlier test would change the exact
     * counts that rows() waits for.
     */
    @Before
    public void emptyLists() {
        ScanDeviceStore.getInstance().reset();
        MyDevices.getInstance().setFilterDevices(null, RuntimeEnvironment.getApplication());
    }

    @After
    public void closeScreen() {
        // controller is still null if a test failed before open(), so there is nothing to tear
        // down.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void open() {
        // setup() runs the activity through create, start, resume and visible before the test
        // touches any view.
        controller = Robolectric.buildActivity(ScanActivity.class).setup();
        activity = controller.get();
    }

    /** Waits until the list shows that many rows, laid out. */
    private ListView rows(int listId, int count) {
        // Both the adapter count and the child count must match: the adapter can hold rows before
        // the ListView has laid them out, and callers use getChildAt. The wait gives up after 8000
        // ms.
        ListView list = activity.findViewById(listId);
        AndroidHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count
                && list.getChildCount() == count, 8000);
        return list;
    }

    /** Picks an item of the screen's menu as built for its present state. */
    private void pick(int itemId) {
        // A fresh menu is built on each call, so items added or changed by the current state (such
        // as the demo toggle) are the ones picked.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(itemId));
    }

    private static void clickYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper tasks queued by the click, so the dialog's effect has happened
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theScanListsNiskoMetersWithTheirAdvertisedValues() {
        // The returned adapter's shadow exposes the registered LE scan callbacks, which the end of
        // the test counts.
        BluetoothAdapter adapter = MeterStandIn.turnBluetoothOn();
        MeterStandIn meter = new MeterStandIn("NUU", MAC, 4321);
        meter.setAlertStatus(MeterStandIn.ALERT_LEAK);
        // A non-meter device; OtherList ends up with exactly one row, so this advertisement is not
        // listed.
        MeterStandIn phone = new MeterStandIn("Phone", "C0:FF:EE:00:00:09", 99);
        open();
        meter.advertise();
        phone.advertise();
        View row = rows(R.id.OtherList, 1).getChildAt(0);
        // Expected texts carry a leading space, as the row formats them.
        assertEquals(" 4321", text(row, R.id.device_meterid));
        assertEquals(activity.getString(R.string.nisko_ultra_m), text(row, R.id.device_name));
        assertEquals(" 123.456", text(row, R.id.deviceClass));
        assertEquals(activity.getString(R.string.available), text(row, R.id.isAvailable));
        assertEquals(activity.getString(R.string.label_alert) + " " + activity.getString(R.string.LEAK),
                text(row, R.id.alert_scan_list));

        // Stop must unregister every LE scan callback, and Scan must register exactly one again.
        shadowOf(activity).clickMenuItem(R.id.menu_stop);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void withBluetoothOffTheUserIsAskedToTurnItOn() {
        open();
        // Bluetooth was never turned on here, so the first activity the screen starts is the
        // system enable request.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void tickedMetersAreSavedToMyMeters() {
        MeterStandIn.turnBluetoothOn();
        MeterStandIn first = new MeterStandIn("NWW", MAC, 1001);
        MeterStandIn second = new MeterStandIn("NCC", "C0:FF:EE:00:00:02", 1002);
        open();
        first.advertise();
        second.advertise();
        ListView other = rows(R.id.OtherList, 2);
        View save = activity.findViewById(R.id.bSaveFiler);
        // Ticking row 1 (meter 1002) is what makes the save button visible.
        other.performItemClick(other.getChildAt(1), 1, 1);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        assertEquals(" 1002", text(rows(R.id.myList, 1).getChildAt(0), R.id.device_meterid));
        // The saved meter moves out of OtherList, so two rows become one.
        rows(R.id.OtherList, 1);
        assertTrue(MyDevices.getNewInstance(activity).isDeviceMyn("C0:FF:EE:00:00:02"));
        // Drains every started service; only the last one's FILTER extra is checked, and it lists
        // exactly the saved MAC.
        Intent started, watch = null;
        while ((started = shadowOf(activity).getNextStartedService()) != null) watch = started;
        assertArrayEquals(new String[]{"C0:FF:EE:00:00:02"}, watch.getStringArrayExtra("FILTER"));
    }

    @Test
    public void aLongPressRemovesAMeterFromMyMeters() {
        MeterStandIn.turnBluetoothOn();
        MeterStandIn meter = new MeterStandIn("NWW", MAC, 1001);
        // Added before open() so that the advertising meter lands in myList rather than OtherList.
        MyDevices.getInstance().addDeviceToMyn(MAC);
        open();
        meter.advertise();
        rows(R.id.myList, 1).getChildAt(0).performLongClick();
        assertEquals(activity.getString(R.string.wanna_delete_device),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickYes();
        // Once deletion is confirmed, the meter leaves myList and reappears in OtherList.
        rows(R.id.myList, 0);
        rows(R.id.OtherList, 1);
        assertFalse(MyDevices.getNewInstance(activity).isDeviceMyn(MAC));
    }

    @Test
    public void theDemoMeterTurnsOnAndOff() {
        MeterStandIn.turnBluetoothOn();
        open();
        // menu_demo toggles: the first pick adds a demo row showing "(0)" and not-available, and
        // the second pick removes it.
        pick(R.id.menu_demo);
        View row = rows(R.id.myList, 1).getChildAt(0);
        assertEquals(" " + activity.getString(R.string.demo_device) + " (0)", text(row, R.id.device_meterid));
        assertEquals(activity.getString(R.string.not_available), text(row, R.id.isAvailable));
        pick(R.id.menu_demo);
        rows(R.id.myList, 0);
    }

    @Test
    public void clearingMyMetersAndTheList() {
        MeterStandIn.turnBluetoothOn();
        MeterStandIn meter = new MeterStandIn("NWW", MAC, 1001);
        MyDevices.getInstance().addDeviceToMyn(MAC);
        open();
        meter.advertise();
        rows(R.id.myList, 1);
        // Clearing filters empties myList and moves the meter back to OtherList; menu_clear then
        // empties OtherList itself.
        pick(R.id.menu_clearFilters);
        rows(R.id.myList, 0);
        rows(R.id.OtherList, 1);
        assertFalse(MyDevices.getNewInstance(activity).isDeviceMyn(MAC));
        pick(R.id.menu_clear);
        rows(R.id.OtherList, 0);
    }

    @Test
    public void aboutShowsTheVersion() {
        open();
        pick(R.id.menu_about);
        TextView message = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The message must end with the version label, two spaces and "1.0".
        assertTrue(message.getText().toString().endsWith(activity.getString(R.string.version) + "  1.0"));
    }

    @Test
    public void theScreenComesBackInHebrew() {
        open();
        pick(R.id.menu_language);
        // Picking item 1 recreates the activity, so the reference is read again from the
        // controller before the title and the save-button text are checked against escaped Unicode
        // literals.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        assertEquals("\u05de\u05d5\u05e0\u05d9\u05dd", activity.getTitle().toString());
        assertEquals("\u05e9\u05de\u05d9\u05e8\u05d4 \u05d1\u05de\u05d5\u05e0\u05d9\u05dd \u05e9\u05dc\u05d9",
                ((TextView) activity.findViewById(R.id.bSaveFiler)).getText().toString());
    }

    @Test
    public void backAsksThenLogsOutToHome() {
        open();
        // Discards the Bluetooth enable request started by open(), so the next started activity is
        // the one caused by logging out.
        shadowOf(activity).getNextStartedActivity();
        activity.onBackPressed();
        clickYes();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }
}
