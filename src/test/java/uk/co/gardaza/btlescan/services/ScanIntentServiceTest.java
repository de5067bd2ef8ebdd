/*
 * Robolectric tests of the background scanning services. MeterStandIn meters advertise into the
 * shadow Bluetooth adapter. The start of ScanIntentService requested by the scan screen is
 * captured and run by hand. Results are read from outside the app: UDP frames on a loopback
 * socket, posted notifications, started activities and the meter passwords held by
 * LoginServiceStandIn. Every meter is made through meter(), so leave() can shut it down after each
 * test and wait for the app's threads to end.
 */
package uk.co.gardaza.btlescan.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceAdvData;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.Entities.UserDevice;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.ScanActivity;
import uk.co.gardaza.btlescan.activities.StopAlertActivity;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;
import uk.co.gardaza.btlescan.stubs.AndroidHost;
import uk.co.gardaza.btlescan.stubs.LoginServiceStandIn;
import uk.co.gardaza.btlescan.stubs.MeterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanIntentServiceTest {

    /**
     * JUnit makes a new instance for each test method, so the meters list and both controllers
     * start empty in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MeterStandIn> meters = new ArrayList<>();
    private ActivityController<ScanActivity> scan;
    private ServiceController<ScanIntentService> service;

    /**
     * The service and then the scan screen are taken down through their lifecycle before
     * AndroidHost.leave. leave() disposes the device controller, shuts the meters down and idles
     * the main looper for up to 20 s while app threads still run. This keeps work from one test
     * from reaching into the next.
     */
    @After
    public void leave() {
        if (service != null) service.destroy();
        if (scan != null) scan.pause().stop().destroy();
        AndroidHost.leave(meters.toArray(new MeterStandIn[0]));
    }

    /**
     * Records the meter for cleanup in leave(). With mine set, it also puts the MAC into
     * MyDevices, so the services treat the meter as the user's own; with mine unset, the meter is
     * only heard.
     */
    private MeterStandIn meter(String mac, long id, boolean mine) {
        MeterStandIn meter = new MeterStandIn("NWW", mac, id);
        meters.add(meter);
        if (mine) MyDevices.getInstance().addDevice(true, new UserDevice(mac));
        return meter;
    }

    /** The scan screen starts the service with my meters; Android's part: run that start. */
    private void startWatching() {
        App.niskoDeviceController().updatePermissions(1, Long.MAX_VALUE);
        MeterStandIn.turnBluetoothOn();
        // The scan screen asks for the service, but Robolectric only records that request. waitFor
        // idles the main looper until the intent shows up, giving up after 3 s. The one-element
        // array lets the lambda hand the intent out.
        scan = Robolectric.buildActivity(ScanActivity.class).setup();
        Intent[] started = new Intent[1];
        AndroidHost.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null, 3000);
        assertEquals(ScanIntentService.class.getName(), started[0].getComponent().getClassName());
        // The recorded intent is replayed by hand: create() and then startCommand with flags 0 and
        // start id 1, as Android would run it.
        service = Robolectric.buildService(ScanIntentService.class, started[0]).create().startCommand(0, 1);
    }

    /** The meter ids of the frames received until none comes for quietMs; each has a good checksum. */
    private static List<Long> received(DatagramSocket socket, long expectedId, int quietMs) throws Exception {
        List<Long> ids = new ArrayList<>();
        socket.setSoTimeout(5000);
        while (true) {
            byte[] buf = new byte[64];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                return ids;
            }
            // A frame must be exactly 38 bytes. The 64-byte buffer makes a longer datagram show up
            // as a wrong length instead of being cut to 38.
            assertEquals(38, packet.getLength());
            long sum = NiskoDeviceBLEProtocol.checksum(Arrays.copyOf(buf, 36));
            // The checksum covers bytes 0 to 35 and sits in bytes 36 and 37, low byte first.
            assertEquals(sum, (buf[36] & 0xFF) | (buf[37] & 0xFF) << 8);
            // The meter id is read from bytes 11 to 14, low byte first. For example, 1001 is
            // 0x3E9, carried as E9 03 00 00.
            long id = (buf[11] & 0xFFL) | (buf[12] & 0xFFL) << 8 | (buf[13] & 0xFFL) << 16 | (buf[14] & 0xFFL) << 24;
            ids.add(id);
            if (id == expectedId) socket.setSoTimeout(quietMs);
        }
    }

    @Test
    public void myMeterHeardInTheBackgroundIsSentOnceAsTelemetryAndOthersAreNot() throws Exception {
        // The frames go to Consts.IP_TO_BROADCAST. The socket below can only receive them if that
        // address is loopback.
        assertEquals("127.0.0.1", Consts.IP_TO_BROADCAST);
        MeterStandIn other = meter("C0:FF:EE:10:00:02", 1002, false);
        MeterStandIn mine = meter("C0:FF:EE:10:00:01", 1001, true);
        startWatching();
        // The socket is bound before any meter advertises, so no frame is sent before someone is
        // listening.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", Consts.PORT_TO_BROADCAST))) {
            other.advertise();
            mine.advertise();
            mine.advertise();
            List<Long> ids = received(socket, 1001, 500);
            // mine advertises twice but must give exactly one frame. The other meter, not in
            // MyDevices, must give none.
            assertEquals(1, ids.stream().filter(id -> id == 1001).count());
            assertFalse(ids.contains(1002L));
        }
    }

    @Test
    public void theThrottleSendsAMeterAgainOnlyAfterThirtyMinutes() throws Exception {
        // isToBroadcastData is reached by reflection and run on a bare instance, with no
        // lifecycle. This tests only the time rule.
        Method rule = ScanIntentService.class.getDeclaredMethod("isToBroadcastData", NiskoDeviceAdvData.class);
        rule.setAccessible(true);
        ScanIntentService s = new ScanIntentService();
        NiskoDeviceAdvData seen = new NiskoDeviceAdvData(new NiskoDeviceGeneralData(), -60);
        // A reading that has never been sent goes out at once. After that it is held back at 29
        // minutes and sent again at 31, so the limit lies between them.
        assertTrue((Boolean) rule.invoke(s, seen));
        seen.setLastSent(System.currentTimeMillis() - 29 * 60 * 1000L);
        assertFalse((Boolean) rule.invoke(s, seen));
        seen.setLastSent(System.currentTimeMillis() - 31 * 60 * 1000L);
        assertTrue((Boolean) rule.invoke(s, seen));
    }

    @Test
    public void aNewOrChangedAlertOfMyMeterIsNotifiedAndOpensStopAlert() {
        MeterStandIn mine = meter("C0:FF:EE:10:00:03", 1003, true);
        // The alert is set before the service starts, so the very first advertisement it hears
        // already carries the leak bit.
        mine.setAlertStatus(MeterStandIn.ALERT_LEAK);
        startWatching();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        mine.advertise();
        Notification posted = shadowOf(notifications).getNotification(42815);
        assertNotNull(posted);
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.metal, posted.sound.toString());
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(StopAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(mine.getMac(), alert.getStringExtra("MAK_EXTRA"));
        assertEquals("1003", alert.getStringExtra("METERID_EXTRA"));
        // The expected alert text comes from parsing the same scan record with
        // NiskoDeviceGeneralData, so the test does not fix its wording.
        assertEquals(new NiskoDeviceGeneralData(mine.getMac(), mine.scanRecord()).getStatusAsString(), alert.getStringExtra("ALERTS_EXTRA"));

        mine.advertise();
        // The same alert heard again starts no new StopAlertActivity. Adding the overflow bit, a
        // changed alert, does start one.
        assertNull(shadowOf(app).getNextStartedActivity());
        mine.setAlertStatus(MeterStandIn.ALERT_LEAK | MeterStandIn.ALERT_OVERFLOW);
        mine.advertise();
        assertNotNull(shadowOf(app).getNextStartedActivity());
        // All notifications are cleared first, so the final null check shows that a meter with no
        // alerts posts nothing under 42815.
        notifications.cancelAll();
        mine.setAlertStatus(0);
        mine.advertise();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(notifications).getNotification(42815));
    }

    @Test
    public void scanServiceAlertsAreInsistentAndAutoCancelAndNeitherServiceFailsToStopWithoutTheLogger() {
        MeterStandIn mine = meter("C0:FF:EE:10:00:05", 1005, true);
        App.niskoDeviceController().updatePermissions(1, Long.MAX_VALUE);
        MeterStandIn.turnBluetoothOn();
        // ScanService is built directly, without going through the scan screen. The first
        // advertisement has no alert and the second carries the leak bit, so the alert arises
        // while the service is already running.
        ServiceController<ScanService> watching = Robolectric.buildService(ScanService.class).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
        mine.advertise();
        mine.setAlertStatus(MeterStandIn.ALERT_LEAK);
        mine.advertise();
        Notification alert = shadowOf(notifications).getNotification(42815);
        assertEquals(flags, alert.flags & flags);
        mine.setAlertStatus(0);
        mine.advertise();
        // Clearing the alert replaces the notification under 42815 with a new object, which must
        // still be insistent and auto-cancel.
        assertNotSame(alert, shadowOf(notifications).getNotification(42815));
        assertEquals(flags, shadowOf(notifications).getNotification(42815).flags & flags);
        watching.destroy();

        // LOGGER_PERMISSION is a static field that later tests also see, so it is restored in
        // finally. The test only requires that create and destroy of both services throw nothing
        // while it is off.
        Consts.LOGGER_PERMISSION = false;
        try {
            Robolectric.buildService(ScanService.class).create().destroy();
            Robolectric.buildService(ScanIntentService.class).create().destroy();
        } finally {
            Consts.LOGGER_PERMISSION = true;
        }
    }

    @Test
    public void meterPasswordsNotYetUploadedAreSentWhenTheNetworkComesBack() throws Exception {
        // start() also sets the btlescan.service.url system property to this server. It returns
        // the server already running, if there is one.
        LoginServiceStandIn login = LoginServiceStandIn.start();
        SharedPreferencesManager.setUserNamePassword(app, "dana@example.com", "pw", 1, Long.MAX_VALUE);
        UserDevice pending = new UserDevice("C0:FF:EE:10:00:04", "", 4321);
        // The password 4321 is marked as not yet uploaded. Whether the upload has happened is read
        // back from this flag.
        pending.setShouldBeSaved(true);
        MyDevices.getInstance().addDevice(true, pending);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network when the service starts, so the password cannot go out before
        // connectivity comes back.
        shadowOf(cm).setActiveNetworkInfo(null);
        startWatching();

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The network is made active first and then the change is broadcast, as Android does.
        // Without the broadcast, the service would not learn of it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The server stores passwords under the meter id that the app derives from the MAC, so the
        // id is worked out the same way here instead of being written in.
        String id = String.valueOf(NiskoDeviceBLEProtocol.getMeterIdFromMAK(pending.getMak()));
        AndroidHost.waitFor(() -> !MyDevices.getInstance().getDevice(pending.getMak()).isShouldBeSaved(), 5000);
        assertEquals("4321", login.meterPassword("dana@example.com", id));
    }
}
