/*
 * Tests StopAlertActivity from start to finish. One meter is opened through AndroidHost.openMeter,
 * and a second is registered in MyDevices while advertising alert flags. In the first test the
 * scan service is run so that the advertisement starts the stop-alert screen. Pressing stop sends
 * frames to the alerting meter, clears its alert status, finishes the screen and reconnects the
 * controller to the meter that was open. In the second test the meter answers only two frames, so
 * the reset fails and the screen stays; a second press with full answers then succeeds.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Controllers.NiskoDeviceController;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.UserDevice;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.services.ScanIntentService;
import uk.co.gardaza.btlescan.stubs.AndroidHost;
import uk.co.gardaza.btlescan.stubs.MeterStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopAlertActivityTest {

    /**
     * Kept in fields so that leave() can release both meters after every test, including failed
     * ones.
     */
    private MeterStandIn open;
    private MeterStandIn alerting;

    @After
    public void leave() {
        AndroidHost.leave(open, alerting);
    }

    @Test
    public void stopAlertResetsTheMetersAlertsAndReopensTheMeterTheUserHadOpen() {
        Application app = RuntimeEnvironment.getApplication();
        App.niskoDeviceController().updatePermissions(1, Long.MAX_VALUE);
        MeterStandIn.turnBluetoothOn();
        open = new MeterStandIn("NWW", "C0:FF:EE:10:00:11", 1011);
        alerting = new MeterStandIn("NWW", "C0:FF:EE:10:00:12", 1012);
        alerting.setAlertStatus(MeterStandIn.ALERT_LEAK | MeterStandIn.ALERT_OVERFLOW);
        // Registering the alerting meter in MyDevices is what lets its advertisement start the
        // alert screen.
        MyDevices.getInstance().addDevice(true, new UserDevice(alerting.getMac()));
        // Blocks until the open meter's data is retrieved, so the controller is connected to it
        // before the alert flow begins.
        DeviceControlActivityTest.waitForRetrieve(AndroidHost.openMeter(open).get());

        // The scan screen started the background service; Android's part: run it.
        Robolectric.buildService(ScanIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        alerting.advertise();
        // The advertisement made the app start StopAlertActivity, and that same intent is used to
        // build the screen.
        Intent alert = shadowOf(app).getNextStartedActivity();
        StopAlertActivity screen = Robolectric.buildActivity(StopAlertActivity.class, alert).setup().get();
        screen.findViewById(R.id.btn_stop_alert).performClick();
        // While the reset runs, the progress circle is shown and the stop button is hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cir_pro).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btn_stop_alert).getVisibility());

        AndroidHost.waitFor(screen::isFinishing, 15000);
        assertEquals(0, alerting.getAlertStatus());
        // Frames arrive in the order received: the first starts with 6, the second is exactly {5,
        // 0}, and only the first three bytes of the longer third frame are compared.
        List<byte[]> frames = alerting.receivedFrames();
        assertEquals(6, frames.get(0)[0]);
        assertArrayEquals(new byte[]{5, 0}, frames.get(1));
        assertArrayEquals(new byte[]{(byte) 0x85, 0, 0}, new byte[]{frames.get(2)[0], frames.get(2)[1], frames.get(2)[2]});
        NiskoDeviceController controller = App.niskoDeviceController();
        // Waits up to 10 s until the controller's device MAC equals the open meter's and it
        // reports connected.
        AndroidHost.waitFor(() -> open.getMac().equals(controller.getNiskoDeviceGeneralData().getMak()) && controller.isConnected(), 10000);
    }

    @Test
    public void aFailedResetKeepsTheScreenForAnotherTryWhichReopensTheUsersMeter() {
        App.niskoDeviceController().updatePermissions(1, Long.MAX_VALUE);
        MeterStandIn.turnBluetoothOn();
        open = new MeterStandIn("NWW", "C0:FF:EE:10:00:14", 1014);
        alerting = new MeterStandIn("NWW", "C0:FF:EE:10:00:13", 1013);
        alerting.setAlertStatus(MeterStandIn.ALERT_LEAK);
        MyDevices.getInstance().addDevice(true, new UserDevice(alerting.getMac()));
        DeviceControlActivityTest.waitForRetrieve(AndroidHost.openMeter(open).get());
        // It answers the login and the read, then goes out of range before it confirms the reset.
        alerting.answerOnly(2);
        // Built by hand with MAK_EXTRA and METERID_EXTRA, because no scan service runs in this
        // test.
        Intent alert = new Intent(RuntimeEnvironment.getApplication(), StopAlertActivity.class)
                .putExtra("MAK_EXTRA", alerting.getMac()).putExtra("METERID_EXTRA", "1013");
        StopAlertActivity screen = Robolectric.buildActivity(StopAlertActivity.class, alert).setup().get();
        View button = screen.findViewById(R.id.btn_stop_alert);
        button.performClick();
        assertEquals(View.INVISIBLE, button.getVisibility());
        // Polls up to 30 s until the button is shown again and the params-failed toast has
        // appeared.
        AndroidHost.waitFor(() -> button.getVisibility() == View.VISIBLE
                && ShadowToast.showedToast(screen.getString(R.string.msg_params_failed)), 30000);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.cir_pro).getVisibility());
        // The screen also toasts that stopping failed and stays open; the meter did receive the
        // third frame (0x85) but kept its LEAK status.
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.msg_stop_alert_f)));
        assertFalse(screen.isFinishing());
        assertEquals((byte) 0x85, alerting.receivedFrames().get(2)[0]);
        assertEquals(MeterStandIn.ALERT_LEAK, alerting.getAlertStatus());

        // From here the meter answers every frame, so the second press completes the reset.
        alerting.answerOnly(Integer.MAX_VALUE);
        button.performClick();
        AndroidHost.waitFor(screen::isFinishing, 15000);
        assertEquals(0, alerting.getAlertStatus());
        NiskoDeviceController controller = App.niskoDeviceController();
        AndroidHost.waitFor(() -> open.getMac().equals(controller.getNiskoDeviceGeneralData().getMak()) && controller.isConnected(), 10000);
    }
}
