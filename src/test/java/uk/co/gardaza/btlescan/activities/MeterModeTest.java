package uk.co.gardaza.btlescan.activities;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.stubs.AndroidHost;
import uk.co.gardaza.btlescan.stubs.MeterStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeterModeTest {

    /**
     * Set by meter(...) and handed to AndroidHost.leave after each test.
     */
    private MeterStandIn meter;

    @After
    public void leave() {
        AndroidHost.leave(meter);
    }

    private MeterStandIn meter(String mac) {
        MeterStandIn.turnBluetoothOn();
        // The id 4321 given here is the first field shown.
        return meter = new MeterStandIn("NWW", mac, 4321);
    }

    /** Id, quantity and units, flow and units, as meter mode shows them. */
    private static String shown(MeterMode mode) {
        StringBuilder s = new StringBuilder();
        // Fixed order: id, quantity, quantity units, flow, flow units.
        for (int id : new int[]{R.id.idDev, R.id.quantity, R.id.reading_param, R.id.flow, R.id.flow_param}) {
            s.append(((TextView) mode.findViewById(id)).getText()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void theDashboardsMeterModeShowsTheMeterLive() {
        App.niskoDeviceController().updatePermissions(1, Long.MAX_VALUE);
        ActivityController<DeviceControlActivity> dashboard = AndroidHost.openMeter(meter("C0:FF:EE:05:00:03"));
        DeviceControlActivityTest.waitForRetrieve(dashboard.get());
        ArrayList<View> buttons = new ArrayList<>();
        // The button is found by its caption, not by a view id.
        dashboard.get().getWindow().getDecorView().findViewsWithText(buttons, "Meter mode", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();

        MeterMode mode = AndroidHost.startNext(dashboard, MeterMode.class).get();
        assertEquals("4321 123.456 m3 0.0 M3H", shown(mode));
        // A reading of 200000 shows as 200.0, just as 5000 shows as 5.0 below: the shown value is
        // the count divided by 1000.
        meter.setReading(200000);
        meter.setFlow(25);
        meter.setUnits(0x22);
        meter.advertise();
        // The advertisement is handled on the main looper, so it is idled before the screen is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4321 200.0 gal 25.0 GPM", shown(mode));
    }

    @Test
    public void calibrationModeOnTheScanScreenOpensMeterMode() {
        meter("C0:FF:EE:05:00:04").setReading(5000);
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup();
        // The calibration menu is chosen before the meter is tapped, so the tap opens meter mode.
        shadowOf(scan.get()).clickMenuItem(R.id.menu_calib);
        AndroidHost.tapMyMeter(scan, meter);
        MeterMode mode = AndroidHost.startNext(scan, MeterMode.class).get();
        assertEquals("4321 5.0 m3 0.0 M3H", shown(mode));
    }
}
