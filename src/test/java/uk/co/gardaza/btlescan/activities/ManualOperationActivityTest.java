package uk.co.gardaza.btlescan.activities;

import android.widget.EditText;
import android.widget.NumberPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.stubs.AndroidHost;

import static org.junit.Assert.assertEquals;
import static uk.co.gardaza.btlescan.activities.ProgramsActivityTest.*;

@RunWith(RobolectricTestRunner.class)
public class ManualOperationActivityTest {

    @After
    public void leave() {
        // ProgramsActivityTest.leave clears the shared static meter and the demo device, so
        // calling it from here keeps the cleanup in one place.
        new ProgramsActivityTest().leave();
    }

    private static String shows(ManualOperationActivity m, int id) {
        // Uses ProgramsActivityTest.text(View, int) on the decor view, so any view in the window
        // can be read.
        return text(m.getWindow().getDecorView(), id);
    }

    /** Taps start; the manual run frame the meter got, once the screen shows the run. */
    private static String start(ManualOperationActivity m) {
        click(m.findViewById(R.id.SetButton));
        // The button's caption turning to stop marks the run as started; only then is the frame
        // read.
        AndroidHost.waitFor(() -> shows(m, R.id.SetButton).equals(m.getString(R.string.stop)), 10000);
        List<byte[]> frames = meter.receivedFrames();
        // Walks back from the newest frame and returns the latest one whose first byte is -121,
        // the program frame that writes in ProgramsActivityTest shows as 0x87.
        for (int i = frames.size() - 1; ; i--) if (frames.get(i)[0] == -121) return Arrays.toString(frames.get(i));
    }

    @Test
    public void aRunByTimeShowsWhatRemainsAndStopsThenOneByQuantity() {
        ActivityController<DeviceControlActivity> dashboard = open("C0:FF:EE:06:00:04");
        ManualOperationActivity m = tap(dashboard, R.id.manual_op_layout, ManualOperationActivity.class).get();
        click(m.findViewById(R.id.SetButton));
        // With neither time nor quantity chosen, start is refused with a toast.
        assertEquals(m.getString(R.string.msg_program_missing_stop_cond), toast());

        ((NumberPicker) m.findViewById(R.id.minutePicker)).setValue(2);
        click(m.findViewById(R.id.ByTime));
        assertEquals("[-121, 4, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, 120, 0, 3, -1, -1, 120, 0]", start(m));
        byte[] running = meter.program(4);
        running[18] = 75;
        meter.setProgram(running);
        // The countdown shows 75 as 00:01:15.
        AndroidHost.waitFor(() -> shows(m, R.id.Countdwon).equals("00:01:15"), 10000);
        click(m.findViewById(R.id.SetButton));
        // Stopping the run finishes the screen.
        AndroidHost.waitFor(m::isFinishing, 10000);
        assertEquals(m.getString(R.string.msg_pro_stopped), toast());

        // The dashboard is resumed so it can start the screen again.
        dashboard.resume();
        ManualOperationActivity q = tap(dashboard, R.id.manual_op_layout, ManualOperationActivity.class).get();
        ((EditText) q.findViewById(R.id.flowNumber)).setText("65.535");
        assertEquals("[-121, 4, 1, 1, 1, 1, -1, -1, -1, -1, -1, -2, -1, -1, -1, 3, -2, -1, -1, -1]", start(q));
        AndroidHost.waitFor(() -> shows(q, R.id.QuantityChar).startsWith("65.534 "), 10000);
    }
}
