package uk.co.gardaza.btlescan.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;
import uk.co.gardaza.btlescan.stubs.AndroidHost;
import uk.co.gardaza.btlescan.stubs.LoginServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each test gets a new service, so users added in one test are absent from the next.
     */
    private LoginServiceStandIn service;

    @Before
    public void startService() throws Exception {
        service = LoginServiceStandIn.start();
    }

    /** Waits until the latest dialog says expected (the progress dialog shows first, until the service answers). */
    public static void waitForDialogMessage(String expected) {
        // Polls for up to 10 s; String.valueOf turns a missing message into "null", so the
        // comparison fails instead of throwing.
        AndroidHost.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && expected.equals(String.valueOf(shadowOf(d).getMessage()));
        }, 10000);
    }

    private static Intent waitForNextActivity(MainActivity activity) {
        // peekNextStartedActivity leaves the intent queued; getNextStartedActivity then takes it.
        AndroidHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a disconnected Wi-Fi network as the active one, so the screen sees no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    private MainActivity login(String email, String password) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.edtPassword)).setText(password);
        activity.findViewById(R.id.bLogin).performClick();
        // Idling runs the click handler and any work it posted; built-in accounts need nothing
        // more before the next activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void adminLogsInAndOpensTheScanScreen() {
        // The started intent is read without waiting, so the admin login does not depend on the
        // service.
        Intent next = shadowOf(login("admin", "admin")).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());
        // Building the scan screen from the same intent checks that it can start with it.
        Robolectric.buildActivity(ScanActivity.class, next).setup();
    }

    @Test
    public void anEmptyPasswordShowsTheAlertAndStays() {
        MainActivity activity = login("admin", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.toast_enter_mail_pass_correct),
                shadowOf(dialog).getMessage().toString());
        // An empty password starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theBuiltInAccountsGiveTheirPermissions() {
        shadowOf(login("admin", "admin")).getNextStartedActivity();
        // Consts.PROGRAM_PERMISSION is static and each login sets it: false after admin, true
        // after administrator.
        assertFalse(Consts.PROGRAM_PERMISSION);
        Intent next = shadowOf(login("administrator", "administrator")).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Consts.PROGRAM_PERMISSION);
    }

    @Test
    public void aRegisteredUserLogsInThroughTheService() {
        service.addUser("dana@example.com", "river7");
        // The permission level is set by hand here before the service login.
        App.niskoDeviceController().updatePermissions(1, Long.MAX_VALUE);
        // The service answers asynchronously, so the started activity is polled for.
        Intent next = waitForNextActivity(login("dana@example.com", "river7"));
        assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Consts.PROGRAM_PERMISSION);
    }

    @Test
    public void aWrongPasswordShowsLoginFailed() {
        service.addUser("eli@example.com", "stone3");
        MainActivity activity = login("eli@example.com", "wrong");
        // The failure message is the resource text followed by a single space.
        waitForDialogMessage(activity.getString(R.string.login_failed) + " ");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedCredentialsLogInOfflineWithoutTheService() {
        SharedPreferencesManager.setUserNamePassword(RuntimeEnvironment.getApplication(), "gil@example.com", "leaf5", 2, Long.MAX_VALUE);
        // Storing the credentials leaves no preference value equal to the plain password.
        assertFalse(SharedPreferencesManager.getAllEntries().containsValue("leaf5"));
        setOffline();
        MainActivity refused = login("gil@example.com", "wrong");
        // Offline, a password that does not match the stored one gives the no-network message
        // rather than a login failure.
        assertEquals(refused.getString(R.string.no_network), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertNull(shadowOf(refused).getNextStartedActivity());
        // The stored password, matching, opens the scan screen without reaching the service.
        Intent next = shadowOf(login("gil@example.com", "leaf5")).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());
    }

    private static MainActivity forgotPassword(String email) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edtEmail)).setText(email);
        // No idle here; waitForDialogMessage keeps polling until the service's answer is shown.
        activity.findViewById(R.id.labForgotPass).performClick();
        return activity;
    }

    @Test
    public void forgotPasswordTellsAUserToCheckTheMail() {
        service.addUser("hila@example.com", "sand4");
        waitForDialogMessage(forgotPassword("hila@example.com").getString(R.string.pass_recover_check_mail));
    }

    @Test
    public void forgotPasswordForAnUnknownMailFails() {
        // No user is added, so the mail is unknown to the service.
        waitForDialogMessage(forgotPassword("nobody@example.com").getString(R.string.pass_recover_fail));
    }
}
