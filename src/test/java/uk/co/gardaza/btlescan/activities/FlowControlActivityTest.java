/*
 * Opens the flow control screen from a technician's dashboard, then types limits and checks the
 * preview before sending. The limits are written, then read back from the meter's 0x0E register
 * and from the controller's stored copy. A second Set while the meter is held checks the failure
 * message. release() lets the meter answer again before leave().
 */
package uk.co.gardaza.btlescan.activities;

import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceFlowControlSettings;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.stubs.AndroidHost;
import uk.co.gardaza.btlescan.stubs.MeterStandIn;

import static org.junit.Assert.assertEquals;
import static uk.co.gardaza.btlescan.activities.GeneralSettingActivityTest.setAndConfirm;
import static uk.co.gardaza.btlescan.activities.GeneralSettingActivityTest.text;
import static uk.co.gardaza.btlescan.activities.GeneralSettingActivityTest.type;
import static uk.co.gardaza.btlescan.activities.GeneralSettingActivityTest.waitForText;

@RunWith(RobolectricTestRunner.class)
public class FlowControlActivityTest {

    private MeterStandIn meter;

    @After
    public void leave() {
        AndroidHost.leave(meter);
    }

    @Test
    public void theLimitsPreviewAsTypedAreWrittenAndAMeterThatDoesNotAnswerIsReported() {
        MeterStandIn.turnBluetoothOn();
        ActivityController<DeviceControlActivity> dashboard = GeneralSettingActivityTest.openAsTechnician(meter = new MeterStandIn("NWW", "C0:FF:EE:08:00:01", 4321));
        GeneralSettingActivityTest.tap(dashboard.get(), "Flow control");
        FlowControlActivity flow = AndroidHost.startNext(dashboard, FlowControlActivity.class).get();
        // Waits until the screen shows the values it read.
        waitForText(flow, R.id.edtTimetoAlert, "0");

        type(flow, R.id.edtNominal, "10");
        type(flow, R.id.edtMin, "20");
        type(flow, R.id.edtMax, "50");
        // With nominal 10, minimum 20 and maximum 50, the preview shows 8.0 and 15.0 before
        // anything is sent.
        assertEquals("8.0 15.0", text(flow, R.id.tvMin) + " " + text(flow, R.id.tvMax));
        type(flow, R.id.edtTimetoAlert, "3");
        ((Switch) flow.findViewById(R.id.box_MinFlow_op)).setChecked(true);
        setAndConfirm(flow, R.string.msg_flow_control_accepted);

        NiskoDeviceFlowControlSettings held = new NiskoDeviceFlowControlSettings(meter.register(0x0E));
        // The meter holds 8.0 as 2222222 and 15.0 as 4166666, the typed 3 as 180 (3 × 60), and 1
        // for the switch.
        assertEquals("2222222 4166666 180 1", held.getMinFlow() + " " + held.getMaxFlow() + " " + held.getMaxFlowDelay() + " " + held.getOnMaxFlowOperation());
        // The controller's copy takes the new maximum once the write is answered, and the preview
        // still shows 15.0 afterwards.
        AndroidHost.waitFor(() -> App.niskoDeviceController().getNiskoDeviceFlowLimitsSettings().getMaxFlow() == 4166666, 5000);
        waitForText(flow, R.id.tvMax, "15.0");

        meter.hold();
        setAndConfirm(flow, R.string.msg_flow_limits_failed);
        meter.release();
    }
}
