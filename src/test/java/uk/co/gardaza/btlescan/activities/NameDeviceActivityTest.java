package uk.co.gardaza.btlescan.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.Entities.UserDevice;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;
import uk.co.gardaza.btlescan.stubs.AndroidHost;
import uk.co.gardaza.btlescan.stubs.LoginServiceStandIn;
import uk.co.gardaza.btlescan.stubs.MeterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.activities.GeneralSettingActivityTest.text;
import static uk.co.gardaza.btlescan.activities.GeneralSettingActivityTest.type;
import static uk.co.gardaza.btlescan.activities.ProgramsActivityTest.text;

@RunWith(RobolectricTestRunner.class)
public class NameDeviceActivityTest {

    /**
     * The account that the stored credentials and the service calls use.
     */
    private static final String EMAIL = "noa@example.com";

    private LoginServiceStandIn service;
    private MeterStandIn meter;

    @After
    public void leave() {
        AndroidHost.leave(meter);
    }

    /** Logged in as EMAIL, opens the meter (id 4321, MyDevices outlives a test: a MAC a test) and its settings screen. */
    private NameDeviceActivity openSettings(String mac) throws Exception {
        // A new service is started on each call, so each test gets its own.
        service = LoginServiceStandIn.start();
        // Stored credentials make EMAIL the logged-in user whose meter passwords the service
        // keeps.
        SharedPreferencesManager.setUserNamePassword(RuntimeEnvironment.getApplication(), EMAIL, "reed4", 2, Long.MAX_VALUE);
        App.niskoDeviceController().updatePermissions(2, Long.MAX_VALUE);
        MeterStandIn.turnBluetoothOn();
        meter = new MeterStandIn("NWW", mac, 4321);
        ActivityController<DeviceControlActivity> dashboard = AndroidHost.openMeter(meter);
        DeviceControlActivityTest.waitForRetrieve(dashboard.get());
        shadowOf(dashboard.get()).clickMenuItem(R.id.settings);
        return AndroidHost.startNext(dashboard, NameDeviceActivity.class).get();
    }

    @Test
    public void savingWritesTheNameAndPasswordToTheMeterAndUploadsThePassword() throws Exception {
        NameDeviceActivity screen = openSettings("C0:FF:EE:09:00:01");
        type(screen, R.id.mId, "4321");
        type(screen, R.id.edtName, "Garden");
        type(screen, R.id.edtPassword, "1234");
        screen.findViewById(R.id.save).performClick();
        // Save asks for confirmation first; the positive button goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The upload is asynchronous, so this polls for up to 10 s until the service holds the
        // password.
        AndroidHost.waitFor(() -> "1234".equals(service.meterPassword(EMAIL, "4321")), 10000);
        assertEquals(1234, meter.getPassword());
        assertEquals("Garden", meter.getDeviceName());
        UserDevice saved = MyDevices.getInstance().getDevice(meter.getMac());
        assertEquals("Garden 1234", saved.getDeviceName() + " " + saved.getPassword());
        // The saved flag is cleared asynchronously, so it is polled for.
        AndroidHost.waitFor(() -> !saved.isShouldBeSaved(), 5000);

        // The scan screen's "my meters" row of this meter shows its name.
        ListView mine = Robolectric.buildActivity(ScanActivity.class).setup().get().findViewById(R.id.myList);
        AndroidHost.waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() > 0, 5000);
        int row = 0;
        while (!meter.getMac().equals(((NiskoDeviceGeneralData) mine.getAdapter().getItem(row)).getMak())) row++;
        // Uses ProgramsActivityTest.text(View, int); the row reads as the name followed by the id
        // in brackets.
        assertEquals("Garden (4321)", text(mine.getAdapter().getView(row, null, mine), R.id.device_meterid).trim());
    }

    @Test
    public void forgotPasswordFillsInThePasswordTheServiceKeeps() throws Exception {
        NameDeviceActivity screen = openSettings("C0:FF:EE:09:00:02");
        // The password is placed on the service after the screen opens, and the forgot button
        // fetches it.
        service.addMeterPassword(EMAIL, "4321", "5678");
        screen.findViewById(R.id.forgotB).performClick();

        AndroidHost.waitFor(() -> "5678".equals(text(screen, R.id.edtPassword)), 10000);
        // The fetched password is also stored in MyDevices, not just shown.
        assertEquals(5678, MyDevices.getInstance().getDevice(meter.getMac()).getPassword());
    }

    @Test
    public void theScannedCodeFillsInTheMeterId() throws Exception {
        NameDeviceActivity screen = openSettings("C0:FF:EE:09:00:03");
        screen.findViewById(R.id.scanB).performClick();

        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The spaces around the scanned code are trimmed before it is shown.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", " 4321 "));
        assertEquals("4321", text(screen, R.id.mId));
    }

    @Test
    public void aWrongIdOrAPasswordOutOfRangeIsRefused() throws Exception {
        NameDeviceActivity screen = openSettings("C0:FF:EE:09:00:04");
        // An id other than the meter's own gives the id hint in a dialog before any confirmation.
        type(screen, R.id.mId, "4322");
        type(screen, R.id.edtPassword, "1234");
        screen.findViewById(R.id.save).performClick();
        assertEquals(screen.getString(R.string.insert_id_hint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        type(screen, R.id.mId, "4321");
        // 10000 is refused after the confirmation, where 1234 was accepted in the first test.
        type(screen, R.id.edtPassword, "10000");
        screen.findViewById(R.id.save).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the toast be posted before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.toast_enter_name_pass_correct)));
    }
}
