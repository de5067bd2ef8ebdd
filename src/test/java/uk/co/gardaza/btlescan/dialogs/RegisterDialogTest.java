/*
 * Tests the sign-up dialog opened from the main screen's sign-up label, against a
 * LoginServiceStandIn. A valid form registers the address and the dialog closes. An invalid mail,
 * phone or name is refused at once with a matching message. An address the service already knows
 * is refused with the failure and already-exists text, and the dialog stays open.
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
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.MainActivity;
import uk.co.gardaza.btlescan.stubs.AndroidHost;
import uk.co.gardaza.btlescan.stubs.LoginServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.activities.MainActivityTest.waitForDialogMessage;

@RunWith(RobolectricTestRunner.class)
public class RegisterDialogTest {

    private LoginServiceStandIn service;
    private MainActivity activity;
    private RegisterDialog dialog;

    @Before
    public void openSignUp() throws Exception {
        service = LoginServiceStandIn.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.labSignUp).performClick();
        // Runs the pending fragment transaction so that the dialog can be found by its
        // "registerDialog" tag.
        shadowOf(Looper.getMainLooper()).idle();
        // The same dialog instance is used for every signUp call in a test; isAdded shows whether
        // it has closed.
        dialog = (RegisterDialog) activity.getFragmentManager().findFragmentByTag("registerDialog");
    }

    private void signUp(String name, String email, String phone) {
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.eFullName)).setText(name);
        ((EditText) view.findViewById(R.id.eEmail)).setText(email);
        ((EditText) view.findViewById(R.id.ePhone)).setText(phone);
        view.findViewById(R.id.singUp).performClick();
    }

    private String shown() {
        // String.valueOf turns a missing message into "null", so the assertion fails instead of
        // throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aNewUserIsRegisteredAndTheDialogCloses() {
        // nanoTime makes the address unique, so it cannot clash with a user added elsewhere.
        String email = "new" + System.nanoTime() + "@example.com";
        signUp("Noa Levi", email, "0501234567");
        // The dialog closes only after the service accepts; the test polls for up to 10 s.
        AndroidHost.waitFor(() -> !dialog.isAdded(), 10000);
        assertNotNull(service.passwordOf(email));
    }

    @Test
    public void badInputAndAKnownMailAreRefused() {
        signUp("Noa Levi", "not-a-mail", "0501234567");
        // These three refusals are asserted without waiting, unlike the taken-mail case, which
        // waits for the service's reply.
        assertEquals(activity.getString(R.string.mail_invalid), shown());
        signUp("Noa Levi", "noa@example.com", "phone?");
        assertEquals(activity.getString(R.string.phone_invalid), shown());
        signUp("", "noa@example.com", "0501234567");
        assertEquals(activity.getString(R.string.name_invalid), shown());
        service.addUser("taken@example.com", "pw");
        signUp("Noa Levi", "taken@example.com", "0501234567");
        // The expected text joins regis_fail, a newline and a space, then user_already_exist;
        // afterwards the dialog is still added.
        waitForDialogMessage(activity.getString(R.string.regis_fail) + "\n " + activity.getString(R.string.user_already_exist));
        assertTrue(dialog.isAdded());
    }
}
