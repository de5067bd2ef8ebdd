package uk.co.gardaza.btlescan.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Controllers.NiskoDeviceController;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.DeviceControlActivity;
import uk.co.gardaza.btlescan.activities.ScanActivity;
import uk.co.gardaza.btlescan.services.BluetoothLeService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the parts of Android that Robolectric does not play by itself: creating the bound
 * BLE service, and letting the main looper run while the app's worker threads do their work.
 */
public final class AndroidHost {

    private AndroidHost() {
    }

    /** Creates BluetoothLeService and hands its binder to whoever binds it, as Android would. */
    public static void provideBleService() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    /**
     * Ends a test that opened meters: the app lets go of the meter, the meters stop, and the app's
     * own threads are given time to finish, so none of them reaches into the next test.
     */
    public static void leave(MeterStandIn... meters) {
        App.niskoDeviceController().dispose();
        for (MeterStandIn meter : meters) {
            if (meter != null) meter.shutdown();
        }
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && appThreadRunning()) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A thread in the app's code, other than a scan screen's list refresher, which only redraws its list. */
    private static boolean appThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            boolean app = false;
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                if (name.startsWith("uk.co.gardaza.btlescan.activities.ScanActivity")) {
                    app = false;
                    break;
                }
                app |= name.startsWith("uk.co.gardaza.btlescan.") && !name.startsWith("uk.co.gardaza.btlescan.stubs.");
            }
            if (app && thread.getKey() != Thread.currentThread()) return true;
        }
        return false;
    }

    /** Idles the main looper until the condition holds; fails after timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Android's part of startActivity: the activity that asked is paused, the one its last intent
     * names is created with that intent and resumed, then the one that asked is stopped; the new
     * screen is given the moment it takes to show what the app has.
     */
    public static <T extends Activity> ActivityController<T> startNext(ActivityController<? extends Activity> from, Class<T> cls) {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " to be started, got " + intent);
        }
        from.pause();
        ActivityController<T> next = Robolectric.buildActivity(cls, intent).setup();
        from.stop();
        // The screen refreshes itself a moment after it opens; a user looks before typing.
        long shown = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() >= shown, 2000);
        return next;
    }

    /**
     * Opens a meter in range as a user does, from a new scan screen (tapMyMeter). Android's part:
     * the BLE service is provided, and the dashboard is started once the app has opened the meter,
     * before the meter's link answers (as on a phone). Needs Bluetooth on
     * (MeterStandIn.turnBluetoothOn()). The login to the meter and the retrieve go on in the
     * background: wait for them with waitFor, e.g. until the "retrieve succeeded" toast.
     */
    public static ActivityController<DeviceControlActivity> openMeter(MeterStandIn meter) {
        return openMeter(meter, true);
    }

    /**
     * As openMeter, for a meter in range or not; one not in range must be in "my meters" from
     * before (its row shows what was last heard of it) and does not advertise here.
     */
    public static ActivityController<DeviceControlActivity> openMeter(MeterStandIn meter, boolean inRange) {
        provideBleService();
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup();
        // On a phone the dashboard is up long before the meter answers over the air.
        meter.hold();
        try {
            if (inRange) {
                meter.advertise();
            }
            tapRow(scan, meter, inRange);
            NiskoDeviceController controller = App.niskoDeviceController();
            waitFor(() -> meter.getMac().equals(controller.getNiskoDeviceGeneralData().getMak())
                    && (controller.getNiskoDeviceGeneralData().isOffline() || controller.isCommunicatorOpen()), 5000);
            return startNext(scan, DeviceControlActivity.class);
        } finally {
            meter.release();
        }
    }

    /**
     * What a user does on the scan screen to open a meter in range: the meter advertises and the
     * user scans again (stop, scan: the lists are built anew at once, not at the next refresh);
     * unless the meter is in "my meters" already, the user ticks its row among the other meters
     * and taps save; then taps its row in "my meters".
     */
    public static void tapMyMeter(ActivityController<ScanActivity> scan, MeterStandIn meter) {
        meter.advertise();
        tapRow(scan, meter, true);
    }

    private static void tapRow(ActivityController<ScanActivity> scan, MeterStandIn meter, boolean inRange) {
        shadowOf(scan.get()).clickMenuItem(R.id.menu_stop);
        shadowOf(scan.get()).clickMenuItem(R.id.menu_scan);
        if (!MyDevices.getInstance().isDeviceMyn(meter.getMac())) {
            ListView others = scan.get().findViewById(R.id.OtherList);
            int row = waitForRow(others, meter, inRange);
            others.performItemClick(others.getAdapter().getView(row, null, others), row, row);
            scan.get().findViewById(R.id.bSaveFiler).performClick();
        }
        ListView mine = scan.get().findViewById(R.id.myList);
        int row = waitForRow(mine, meter, inRange);
        mine.performItemClick(mine.getAdapter().getView(row, null, mine), row, row);
    }

    /**
     * Waits until the list shows the meter, when in range as it advertises now (the lists are
     * built anew when a scan starts, and refreshed every 1.75 s), and returns its row.
     */
    private static int waitForRow(ListView list, MeterStandIn meter, boolean inRange) {
        int[] row = {-1};
        byte[] advertised = inRange ? meter.scanRecord() : null;
        waitFor(() -> {
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                NiskoDeviceGeneralData item = (NiskoDeviceGeneralData) adapter.getItem(i);
                if (meter.getMac().equals(item.getMak()) && (advertised == null || Arrays.equals(advertised, item.getmRawData()))) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        }, 5000);
        return row[0];
    }
}
