/*
 * Drives NiskoDeviceController against a MeterStandIn opened on the dashboard, and checks each
 * command by the toast its answer raises. open() must run before any command, because it creates
 * the meter and waits until the dashboard has read it. leave() then disconnects that same meter
 * after each test. The second test checks that a technician login ending soon lowers the
 * permission level and trims the reads done on opening.
 */
package uk.co.gardaza.btlescan.Controllers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.TreeSet;

import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.DeviceControlActivity;
import uk.co.gardaza.btlescan.activities.DeviceControlActivityTest;
import uk.co.gardaza.btlescan.stubs.AndroidHost;
import uk.co.gardaza.btlescan.stubs.MeterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NiskoDeviceControllerTest {

    private MeterStandIn meter;

    @After
    public void leave() {
        AndroidHost.leave(meter);
    }

    /**
     * Turns Bluetooth on before the meter is made, then waits for the retrieve toast so that
     * commands do not overlap the opening reads.
     */
    private DeviceControlActivity open(String mac) {
        MeterStandIn.turnBluetoothOn();
        meter = new MeterStandIn("NWW", mac, 4321);
        DeviceControlActivity dashboard = AndroidHost.openMeter(meter).get();
        DeviceControlActivityTest.waitForRetrieve(dashboard);
        return dashboard;
    }

    private static void expectToast(DeviceControlActivity dashboard, int message) {
        // Polls for up to 10 seconds until the latest toast shows the given string resource's
        // text.
        AndroidHost.waitFor(() -> dashboard.getString(message).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void theMetersAnswersAndItsSilenceShowTheirMessages() {
        NiskoDeviceController controller = App.niskoDeviceController();
        // Level 4 with an expiry of Long.MAX_VALUE; each send call's true result is checked on its
        // own, and whether the meter accepted it is seen only in the toast.
        controller.updatePermissions(4, Long.MAX_VALUE);
        DeviceControlActivity dashboard = open("C0:FF:EE:05:00:06");

        assertTrue(controller.sendStopProgram());
        expectToast(dashboard, R.string.msg_pro_stopped);
        assertTrue(controller.sendProgram(new byte[]{-121, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 10, 1}));
        expectToast(dashboard, R.string.msg_pro_immi_accepted);
        // A copy is changed so the controller's stored settings stay as read; 0x84 is the 0x04
        // settings opcode with the top bit set.
        byte[] settings = controller.getNiskoDeviceGeneralSettings().getmRawData().clone();
        settings[0] = (byte) 0x84;
        assertTrue(controller.programGeneralSettings(settings));
        expectToast(dashboard, R.string.msg_general_accep);

        meter.hold(); // the meter stops answering: the write goes out 7 more times, then fails
        assertTrue(controller.programGeneralSettings(settings));
        expectToast(dashboard, R.string.msg_settings_failed);
        // A failed write also closes the dashboard.
        assertTrue(dashboard.isFinishing());
        meter.release();
        // Counts every 0x84 frame the meter logged, the accepted write included; it waits for 8,
        // then requires exactly 8.
        AndroidHost.waitFor(() -> countOf(settings[0]) >= 8, 5000);
        assertEquals(8, countOf(settings[0]));
    }

    private long countOf(byte opcode) {
        // Both sides are signed bytes, so (byte) 0x84 matches frames starting with 0x84 without
        // masking.
        return meter.receivedFrames().stream().filter(f -> f[0] == opcode).count();
    }

    @Test
    public void aTechnicianWhoseLoginEndsWithinTheHourGetsNoSettingsRead() {
        // A login ending in 10 minutes, within the hour, gives level 2 instead of 4, and the
        // opening reads drop to 0x07 and 0x0C.
        assertEquals(2, App.niskoDeviceController().updatePermissions(4, System.currentTimeMillis() + 600000));
        open("C0:FF:EE:05:00:07");
        assertEquals(new TreeSet<>(Arrays.asList(0x07, 0x0C)), DeviceControlActivityTest.readsOf(meter));
    }
}
