/*
 * Opens the template screen from the scan screen's menu and expects four tabs. Saving with nothing
 * filled is refused with the all-empty toast and the screen stays open. Page 1 then gets an
 * interval toggle, a cycle of 3 and one operation. After it is saved, a second template screen is
 * started from the same scan screen, and its rows and cycle text must show the saved values.
 */
package uk.co.gardaza.btlescan.activities;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.stubs.AndroidHost;
import uk.co.gardaza.btlescan.stubs.MeterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.activities.ProgramsActivityTest.*;
import static uk.co.gardaza.btlescan.util.Utils.TimeToFormat;

@RunWith(RobolectricTestRunner.class)
public class TemplateActivityTest {

    @Test
    public void templatesAreEditedSavedAndComeBack() {
        App.niskoDeviceController().updatePermissions(2, Long.MAX_VALUE);
        MeterStandIn.turnBluetoothOn();
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup();
        // clickMenuItem goes through the activity's menu, so TemplateActivity is started by the
        // scan screen and fetched with AndroidHost.startNext.
        shadowOf(scan.get()).clickMenuItem(R.id.menu_template);
        TemplateActivity t = AndroidHost.startNext(scan, TemplateActivity.class).get();
        assertEquals("Temp 1 Temp 2 Temp 3 Temp 4", tabs(t));
        click(t.findViewById(R.id.save_temp));
        assertEquals(t.getString(R.string.msg_all_empty), toast());
        assertFalse(t.isFinishing());

        View page = page(t, 1);
        click(page.findViewById(R.id.togg_Interval));
        click(page.findViewById(R.id.cycleLayout));
        AlertDialog cycle = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker sits as child 0 of the FrameLayout that is the first child of the dialog's
        // custom container.
        FrameLayout view = (FrameLayout) ((FrameLayout) cycle.findViewById(R.id.custom)).getChildAt(0);
        ((NumberPicker) view.getChildAt(0)).setValue(3);
        cycle.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Fills operation row 0 of the page, using the helper shared with ProgramsActivityTest.
        operation(t, page, 0, 5, 45, 20, null);
        click(t.findViewById(R.id.save_temp));
        assertEquals(t.getString(R.string.msg_my_programs_saved), toast());
        // A successful save shows the saved toast and finishes the screen.
        assertTrue(t.isFinishing());

        shadowOf(scan.get()).clickMenuItem(R.id.menu_template);
        page = page(AndroidHost.startNext(scan, TemplateActivity.class).get(), 1);
        // Four rows joined by ';' with fields split by '|': row 0 holds the start time and 00:20,
        // the other three are blank, and the cycle text "3" follows.
        assertEquals(TimeToFormat(5, 45) + "|00:20|;||;||;||;3", rows(page) + text(page, R.id.tvCycle));
    }
}
