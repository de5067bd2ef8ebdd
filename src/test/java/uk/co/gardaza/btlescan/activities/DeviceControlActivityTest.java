/*
 * Opens meters on DeviceControlActivity and checks what the dashboard shows, which frames the
 * meter received and what the phone stored. Each test builds its meter with meter(), which also
 * records it so leave() can disconnect it afterwards. waitForRetrieve and readsOf are also used by
 * the other test classes. The cases cover a full technician opening, a wrong meter password saved
 * through the login dialog, and a saved meter shown offline until it advertises.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.DB.DBHelper;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceModel;
import uk.co.gardaza.btlescan.Entities.UserDevice;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.containers.ScanDeviceStore;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;
import uk.co.gardaza.btlescan.stubs.AndroidHost;
import uk.co.gardaza.btlescan.stubs.MeterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.activities.GeneralSettingActivityTest.text;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlActivityTest {

    private MeterStandIn meter;

    /** A meter in range; MyDevices outlives a test, so each test takes a meter of its own. */
    private MeterStandIn meter(String mac) {
        MeterStandIn.turnBluetoothOn();
        return meter = new MeterStandIn("NWW", mac, 4321);
    }

    @After
    public void leave() {
        AndroidHost.leave(meter);
    }

    /** Waits for the toast that ends the retrieve of a meter's data. */
    public static void waitForRetrieve(DeviceActivity activity) {
        // Waits up to 10 seconds, comparing the latest toast with the resolved text of the
        // retrieve-success string.
        AndroidHost.waitFor(() -> activity.getString(R.string.msg_retr_succsess).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** The read opcodes (below 0x80) the meter got, the login (6) left out. */
    public static Set<Integer> readsOf(MeterStandIn meter) {
        Set<Integer> reads = new TreeSet<>();
        for (byte[] frame : meter.receivedFrames()) {
            // As Java bytes, opcodes 0x80 and above are negative, so frame[0] >= 0 keeps the reads
            // and drops the top-bit frames; the TreeSet keeps each opcode once, in ascending
            // order.
            if (frame[0] >= 0 && frame[0] != 6) reads.add((int) frame[0]);
        }
        return reads;
    }

    /** The days of log that DBHelper keeps for the meter on the phone. */
    private static int storedLogDays(MeterStandIn meter) {
        String json = SharedPreferencesManager.getStringByKey(App.getContext(), DBHelper.generateKeyFromMAC(meter.getMac()));
        // A missing key means nothing has been stored yet and counts as 0 days.
        return json == null ? 0 : new Gson().fromJson(json, NiskoDeviceModel.class).getNiskoDeviceLogger().getmDataLogger().size();
    }

    @Test
    public void aTechnicianOpensAMeterAndTheDashboardShowsWhatItRead() {
        // An expiry of Long.MAX_VALUE means the level-4 login never counts as ending within the
        // hour.
        App.niskoDeviceController().updatePermissions(4, Long.MAX_VALUE);
        meter("C0:FF:EE:05:00:01").setAlertStatus(MeterStandIn.ALERT_LEAK);
        DeviceControlActivity dashboard = AndroidHost.openMeter(meter).get();
        waitForRetrieve(dashboard);
        AndroidHost.waitFor(() -> dashboard.getString(R.string.connected).equals(text(dashboard, R.id.connection_state)), 5000);

        // The dashboard must show the meter id 4321, the default reading 123.456 and the LEAK
        // label set above.
        assertEquals("4321 123.456 " + dashboard.getString(R.string.LEAK), text(dashboard, R.id.device_address)
                + " " + text(dashboard, R.id.meter_read) + " " + text(dashboard, R.id.status).trim());
        assertTrue(text(dashboard, R.id.time).length() > 0);
        // The login frame, opcode 6, must be the first frame the meter received.
        assertEquals(6, meter.receivedFrames().get(0)[0]);
        // Level 4 reads these six registers; the level-2 case in the controller test reads only
        // 0x07 and 0x0C.
        assertEquals(new TreeSet<>(Arrays.asList(0x03, 0x04, 0x05, 0x07, 0x0C, 0x0E)), readsOf(meter));
        // Polls the stored model until the count of stored log days equals the length of the
        // meter's daily log.
        AndroidHost.waitFor(() -> storedLogDays(meter) == meter.getDailyLog().length, 5000);
    }

    @Test
    public void aWrongMeterPasswordIsAskedForSavedAndTheMeterThenOpens() {
        // Level 1, and the meter expects password 1234, so the first login fails.
        App.niskoDeviceController().updatePermissions(1, Long.MAX_VALUE);
        meter("C0:FF:EE:05:00:02").setPassword(1234);
        DeviceControlActivity dashboard = AndroidHost.openMeter(meter).get();
        // The failed login is seen through the dialog fragment tagged LoginMeterDialog.
        AndroidHost.waitFor(() -> dashboard.getFragmentManager().findFragmentByTag("LoginMeterDialog") != null, 5000);

        DialogFragment login = (DialogFragment) dashboard.getFragmentManager().findFragmentByTag("LoginMeterDialog");
        EditText password = login.getDialog().findViewById(R.id.edtPassword);
        // The dialog comes filled in with 65535, the password the meter rejected.
        assertEquals("65535", password.getText().toString());
        password.setText("1234");
        login.getDialog().findViewById(R.id.bLogin_meter).performClick();
        // Login raises an alert dialog whose positive button must be pressed; idling the looper
        // then runs what that click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The dashboard returns to ScanActivity and closes, with the new password saved in
        // MyDevices and no register read yet.
        Intent back = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
        assertEquals(1234, MyDevices.getInstance().getDevice(meter.getMac()).getPassword());
        assertTrue(readsOf(meter).isEmpty());

        // Opening again logs in with the saved 1234 and completes the retrieve.
        waitForRetrieve(AndroidHost.openMeter(meter).get());
    }

    @Test
    public void aMeterNotInRangeIsShownOfflineAndOpensWhenHeard() {
        App.niskoDeviceController().updatePermissions(1, Long.MAX_VALUE);
        meter("C0:FF:EE:05:00:09").setPassword(1234);
        meter.setDeviceName("Garden");
        // As an earlier session leaves it: saved with its name and password, last heard long ago.
        MyDevices.getInstance().addDevice(true, new UserDevice(meter.getMac(), "Garden", 1234));
        // The offline record is taken before the reading changes to 200000, so it keeps the
        // default 123.456, with an updated time of 0.
        NiskoDeviceGeneralData lastHeard = new NiskoDeviceGeneralData(meter.getMac(), meter.scanRecord(), -60);
        lastHeard.setUpdatedTime(0);
        ScanDeviceStore.getInstance().addOfflineDevice(lastHeard);
        meter.setReading(200000);

        // Opened with false, the dashboard stays in the scanning state until meter.advertise()
        // below.
        DeviceControlActivity dashboard = AndroidHost.openMeter(meter, false).get();
        AndroidHost.waitFor(() -> dashboard.getString(R.string.scanning).equals(text(dashboard, R.id.connection_state)), 5000);
        // Until the meter is heard, the name, id and reading come from the saved device and the
        // offline record.
        assertEquals("Garden (4321) 123.456", text(dashboard, R.id.device_address) + " " + text(dashboard, R.id.meter_read));
        meter.advertise();
        waitForRetrieve(dashboard);
        // The fresh reading of 200000 shows as 200.0 under the default factor and replaces the
        // offline 123.456.
        AndroidHost.waitFor(() -> "200.0".equals(text(dashboard, R.id.meter_read)), 5000);
    }
}
