/*
 * Tests the change-password dialog against a LoginServiceStandIn that holds one account. Each test
 * opens the scan screen, opens the dialog from its menu, fills in the form and presses save. The
 * test then waits for the result dialog's message and reads the stored password back from the
 * service to see whether it changed.
 */
package uk.co.gardaza.btlescan.dialogs;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.ScanActivity;
import uk.co.gardaza.btlescan.stubs.LoginServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.activities.MainActivityTest.waitForDialogMessage;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordDialogTest {

    private LoginServiceStandIn service;
    private ScanActivity activity;

    @Before
    public void openScanScreen() throws Exception {
        service = LoginServiceStandIn.start();
        // Both tests start from this account with the old password "old1".
        service.addUser("omer@example.com", "old1");
        App.niskoDeviceController().updatePermissions(2, Long.MAX_VALUE);
        activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
    }

    private void changePassword(String old, String newPass) {
        shadowOf(activity).clickMenuItem(R.id.menu_change_pass);
        // Runs the pending fragment transaction so that the dialog can be found by its
        // "renewPassDialog" tag.
        shadowOf(Looper.getMainLooper()).idle();
        View view = ((ChangePasswordDialog) activity.getFragmentManager().findFragmentByTag("renewPassDialog")).getView();
        ((EditText) view.findViewById(R.id.eEmail)).setText("omer@example.com");
        ((EditText) view.findViewById(R.id.ePassword)).setText(old);
        ((EditText) view.findViewById(R.id.eNewPass)).setText(newPass);
        ((EditText) view.findViewById(R.id.eConfirmPass)).setText(newPass);
        view.findViewById(R.id.bSave).performClick();
    }

    @Test
    public void theRightOldPasswordChangesIt() {
        changePassword("old1", "new2");
        waitForDialogMessage(activity.getString(R.string.changing_pass_success));
        // The service must now hold the new password.
        assertEquals("new2", service.passwordOf("omer@example.com"));
    }

    @Test
    public void aWrongOldPasswordFails() {
        changePassword("bad", "new2");
        waitForDialogMessage(activity.getString(R.string.changing_pass_failed));
        // A failed attempt must leave the stored password unchanged.
        assertEquals("old1", service.passwordOf("omer@example.com"));
    }
}
