/*
 * Base screen for one device, driven through the single shared controller from
 * App.niskoDeviceController(). On resume it registers with the controller, reapplies the app
 * locale, lets the subclass filter views by authorization, then schedules a randomly delayed UI
 * refresh. On pause it unregisters, closes the dialogs and, if the screen is off, tells the
 * controller not to keep its connection. Status codes and failed requests become toasts on the UI
 * thread, which can also close the progress dialog and run a follow-up action. A failed
 * authentication opens a password dialog; its answer is saved and the app returns to ScanActivity.
 */
package uk.co.gardaza.btlescan.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Locale;
import java.util.Random;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Controllers.DeviceActivityController;
import uk.co.gardaza.btlescan.Controllers.NiskoDeviceController;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Interfaces.GenericCommunicator;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.dialogs.LoginMeterDialog;
import uk.co.gardaza.btlescan.util.Delayer;
import uk.co.gardaza.btlescan.util.UIUtils;
import uk.co.gardaza.btlescan.util.Utils;

public abstract class DeviceActivity extends AppCompatActivity {

    /**
     * Read by onPrepareOptionsMenu, which adds the share item only while this is true.
     */
    private boolean showShareItem = false;

    /**
     * Base value for the delayed refresh in onResume; runUpdateOnUI turns 20 into a delay from 10
     * to 29.
     */
    private final static int RUN_IN_FUTUR  = 20;
    /**
     * Used both to add the share item and to recognise it when it is selected, so it must not
     * equal any id in a subclass's inflated menu.
     */
    private final static int MENU_SHARE_ITEM_ID = 282;

    /**
     * Uses the runtime class, so the logs and caller strings name the concrete subclass.
     */
    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Incremented by every updateUI call that reaches this base method.
     */
    protected volatile int countUi;
    protected volatile int countDr;

    /**
     * Static, so one dialog is shared by every instance of every subclass, and any of them can
     * dismiss what another opened.
     */
    protected static ProgressDialog progressDialog;
    protected static LoginMeterDialog loginDeviceDialog;

    protected final void enableShareItem() {
        this.showShareItem = true;
    }

    protected final void disableShareItem() {
        this.showShareItem = false;
    }

    protected void AutacticationFailed(){
    }

    /**
     * Gets a delay of nextInt(timeInSeconds) plus half of timeInSeconds. For 20 that is 0..19 +
     * 10, so 10..29. nextInt throws for zero or negative values, so timeInSeconds must be
     * positive. After the delay the title and updateUI run on the UI thread.
     */
    public void runUpdateOnUI(int timeInSeconds, final String caller){

        final int delay = new Random().nextInt(timeInSeconds) + ( timeInSeconds / 2);

            new Delayer( new Runnable() {
                @Override
                public void run() {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The title is changed only when general data exists and its device id
                            // is positive.
                            if( DeviceActivity.this.niskoDeviceController().getNiskoDeviceGeneralData()!=null && DeviceActivity.this.niskoDeviceController().getNiskoDeviceGeneralData().getmDeviceID() > 0) {
                                // Only the text before the first " - " is kept, with the separator
                                // added back, so the same prefix goes to getPublishName whether or
                                // not the title already has a " - " part.
                                DeviceActivity.this.setTitle(DeviceActivity.this.niskoDeviceController().getNiskoDeviceGeneralData().getPublishName(DeviceActivity.this.getTitle().toString().split(" - ")[0]+" - "));
                            }
                            DeviceActivity.this.updateUI();
                        }
                    });
                }
            }, delay, "runUpdateOnUI called by "+getCaller(caller)).startInFutur();
    }

    /**
     * Every subclass works with the same app-level controller instance.
     */
    protected final NiskoDeviceController niskoDeviceController(){return App.niskoDeviceController();}

    /**
     * Has no delay; posting to the UI thread lets this be called from any thread.
     */
    public final void runUpdateOnUI(){
        runOnUiThread(new Runnable() {
            public void run() {
                updateUI();
            }
        });
    }

    /**
     * Subclasses override this and call super to keep the counter running.
     */
    protected void updateUI(){
        countUi++;
    }

    protected abstract void filterByAuthorization();

    public abstract StringBuilder getOrganizedData();

    public abstract void onDataReceived(byte[] byteArray);

    @SuppressLint("NewApi")
    @Override protected void onResume() {
        // Registration runs before the locale, authorization filter and delayed refresh, so the
        // controller already has this activity by the time they run.
        registerToController("onResume");
        // The locale is applied before super.onResume and before filterByAuthorization sets up the
        // views.
        setLanguage();
        super.onResume();
        filterByAuthorization();
        runUpdateOnUI(RUN_IN_FUTUR, "onResume");
    }

    @SuppressLint("NewApi")
    @Override protected void onPause() {
        unregisterToController("onPause");
        dismissProgress();

        if(loginDeviceDialog!=null)
            loginDeviceDialog.dismiss();//prevent window leak

        // With a zero delay the screen check still runs through Delayer. The connection is dropped
        // only if the screen is off. Moving to another activity with the screen on keeps it.
        new Delayer(new Runnable() {
            @Override
            public void run() {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                if (!powerManager.isScreenOn()) {
                    niskoDeviceController().dontKeepConnection();
                }
            }
        }, 0, "disconnect screen off").startInFutur();
        Log.e("screen","is OFF");
        super.onPause();
    }

    @Override
    protected void onStop() {
        if(DeviceActivityController.getController().getDeviceActivityRegistered()==null) {
            //no device activity is registered, so niskoDeviceController can drop its connections
            niskoDeviceController().dontKeepConnection();
        }
        super.onStop();
    }

    @SuppressLint({"NewApi"})
    protected void setLanguage()
    {
        //apply the app locale to the resources at run-time

        Locale locale =  App.getLocale();

        // On first use with no stored locale, the system default is saved in App so later calls
        // reuse it.
        if(locale == null)
        {
            App.setLocale(Locale.getDefault());
            locale = App.getLocale();
        }

        // Also changes the JVM default, so locale-dependent formatting elsewhere follows the app
        // locale.
        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;

        // mirror the layout for right-to-left locales
        config.setLayoutDirection(locale);

        // Writes the changed locale and layout direction into the base context's resources.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        // Activity info
        try {
            // Sets the title again from the manifest label so it appears in the new language. If
            // the lookup fails, the error is only printed and the title stays as it was.
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            setTitle(info.labelRes);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The item is added only if the menu does not yet contain it and sharing is enabled.
        // Nothing here removes it, so disableShareItem affects only menus that do not already hold
        // it.
        if(menu.findItem(MENU_SHARE_ITEM_ID) == null  && showShareItem) {

            MenuItem mi =  menu.add(Menu.NONE, MENU_SHARE_ITEM_ID, Menu.FIRST, getResources().getString(R.string.menu_share));

            // Context.getDrawable(int) exists only from Lollipop, so older devices use the
            // Resources method.
            if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
                mi.setIcon(getDrawable(R.drawable.ic_action_share));
            }else {
                mi.setIcon(getResources().getDrawable(R.drawable.ic_action_share));
            }
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Subclasses that override this method must call super for the share item to work.
        if(item.getItemId() == MENU_SHARE_ITEM_ID){
            this.shareAction();
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void shareAction();


    private void registerToController(String funCaller){
        DeviceActivity.this.niskoDeviceController().registerDeviceActivity(DeviceActivity.this, getCaller(funCaller));
    }

    /**
     * Builds labels such as "DeviceControlActivity : onResume".
     */
    protected String getCaller(String function) {
        return TAG+" : " +function;
    }

    private void unregisterToController(String funCaller){
        DeviceActivity.this.niskoDeviceController().unregisterDeviceActivity(this, funCaller);
    }

    /**
     * If onlyIfDisconnected is true, the dialog appears only while the controller is not
     * connected. Any earlier dialog is closed first, so only one static dialog is showing.
     */
    protected void awakeProgress(String title, boolean onlyIfDisconnected) {
        if(!onlyIfDisconnected || !niskoDeviceController().isConnected()) {
            dismissProgress();
            progressDialog = new ProgressDialog(this); // this = YourActivity
            progressDialog.setMessage(title);
            progressDialog.show();
        }
    }

    /**
     * Does nothing when no dialog exists or when it is not showing.
     */
    public void dismissProgress() {
        if (progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Ignored while the controller is retrieving data. An empty report means the status has no
     * message. Statuses that Utils.isBetween accepts for 5 to 11 also close the progress dialog.
     */
    public final void UpdateStatusByStatReceived(int stat) {

        Log.e("Update status", "status is "+stat+" at "+System.currentTimeMillis());

        if(!niskoDeviceController().isInRetrieveProccess()) {

            String report = DeviceActivityController.getReportByStatus(stat, this);

            if (!report.isEmpty()) {

                boolean dismiss = Utils.isBetween(5, stat, 11);

                UpdateStatus(report, dismiss, UIUtils.moveInStatOperation(this, true));
            }
        }
    }

    /**
     * A failed request always closes the progress dialog when it has a report.
     */
    public void updateFailedStatusRequest(byte requestOp){

        String report = DeviceActivityController.getReportByRequestOp(requestOp, this.getApplicationContext());

        if(!report.isEmpty()) {
            UpdateStatus(report, true, UIUtils.moveInStatOperation(this, false));
        }
    }

    /**
     * On the UI thread it shows the toast, optionally closes the progress dialog, then runs the
     * runnable. The runnable is called with no null check, so callers must pass one.
     */
    public final void UpdateStatus(final String report, final boolean dismissProgress, final Runnable runnable) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                makeToast(report);

                if (dismissProgress) {
                    dismissProgress();
                }
                //show screen or do other operation
                runnable.run();
            }
        });
    }

    /**
     * Uses the application context, so the toast does not depend on this activity's window.
     */
    protected void makeToast(final String text){
            Toast.makeText(DeviceActivity.this.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null request is ignored. Any other request is logged and posted to the UI thread.
     */
    public final void runOperation(Runnable request){

        if(request != null) {
            Log.e(TAG, "run operation " + request.toString() + " at " + System.currentTimeMillis());
            runOnUiThread(request);
        }
    }

    public void onAuthenticationFailed(){

        Log.e(TAG, "onAuthenticationFailed");

        // Nothing happens while a login dialog is already visible, so repeated failures do not
        // stack dialogs.
        if(loginDeviceDialog == null || !loginDeviceDialog.isVisible()){

            runOnUiThread(new Runnable() {
                public void run() {
                    DeviceActivity.this.dismissProgress();
                    DeviceActivity.this.makeToast(DeviceActivity.this.getString(R.string.aut_failed));
                    if(loginDeviceDialog != null)
                        loginDeviceDialog.dismiss();//release previous window leak

                    // A new dialog is filled in with the password currently stored for the device.
                    loginDeviceDialog = new LoginMeterDialog();
                    loginDeviceDialog.setPassword(niskoDeviceController().getNiskoDeviceGeneralData().getDevicePassword());
                    loginDeviceDialog.addCommunicator(new GenericCommunicator() {
                        @Override
                        public <T> void onCommunicate(T info) {
                            // Input that is not a number becomes -1, and that value is passed on
                            // as the password.
                            int devicePassword = Utils.ParseInt(info.toString(), -1);
                            //trying to set password

                            MyDevices.getInstance().changePasswordDevice(niskoDeviceController().getNiskoDeviceGeneralData().getMak(), devicePassword, false);

                            //try to reset the connection to device which will receive the new password
                            //go back to "ScanActivity" which will check if there is a new password for this device. if yes->reconnect with the right password
                            Intent intent = new Intent(DeviceActivity.this, ScanActivity.class);
                            // CLEAR_TOP with SINGLE_TOP brings an existing ScanActivity to the
                            // front and closes the activities above it, rather than starting a new
                            // copy.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            DeviceActivity.this.finish(); // remove previous activity of stack (to be on top only 'ScanActivity'
                        }
                    });
                    loginDeviceDialog.show(getFragmentManager(), "LoginMeterDialog");
                }
            });
        }
    }

}
