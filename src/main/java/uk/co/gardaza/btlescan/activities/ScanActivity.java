/*
 * Scans for nearby BLE meters and shows them in two lists: meters the user has saved as their own,
 * and other meters, which can be ticked and saved as filters. onResume starts an LE scan whose
 * callback adds matching devices to the shared ScanDeviceStore. A background refresher loop
 * queries that store about every 1.75 seconds and swaps fresh cursors into both list adapters on
 * the UI thread; onPause stops the scan and kills the refresher. Tapping an own meter opens either
 * the calibration screen or the control screen, and saved filters reach ScanIntentService as the
 * keys of all own devices.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceModel;
import uk.co.gardaza.btlescan.Entities.UserDevice;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.adapters.LeDeviceListAdapter;
import uk.co.gardaza.btlescan.containers.ScanDeviceStore;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;
import uk.co.gardaza.btlescan.dialogs.ChangePasswordDialog;
import uk.co.gardaza.btlescan.services.ScanIntentService;
import uk.co.gardaza.btlescan.util.BLEUtils;
import uk.co.gardaza.btlescan.util.CsvWriterHelper;
import uk.co.gardaza.btlescan.util.Delayer;
import uk.co.gardaza.btlescan.util.UIUtils;
import uk.co.gardaza.easycursor.objectcursor.EasyObjectCursor;

public class ScanActivity extends DeviceActivity implements AdapterView.OnItemClickListener {

    /**
     * One empty view shared by both lists, so it is the placeholder whichever list has no rows.
     */
    private View mEmpty;
    /**
     * Read by onCreateOptionsMenu to pick the scan or stop item; startScanning sets it only when
     * Bluetooth is on and LE is supported.
     */
    private boolean isScanning;
    private ListView myListView;
    private ListView otherListView;

    private BLEUtils mBLEUtils;
    /**
     * Macs ticked in the other list. clearListView empties it whenever the adapters are rebuilt,
     * so ticks never outlive a list reset.
     */
    private final HashSet<String> selectedKeys = new HashSet<>();
    /**
     * Row counts at which each list's height was last measured, so the refresher re-measures only
     * when a count changes.
     */
    private int oldCountMyList, oldCountOtherList;
    private LeDeviceListAdapter otherListAdapter, myListAdapter;
    /**
     * Loop condition of the refresher thread: startScanning sets it before starting a refresher,
     * and stopScanning(false) clears it so the loop ends.
     */
    private boolean listRefresh;
    protected ScanDeviceStore scanDeviceStore;
    private Intent scanService;
    /**
     * Handle to the running refresher so stopScanning can kill it; null when none is running.
     */
    private Delayer refresher;
    /**
     * Toggled by the calibration menu item; decides whether a tap on an own meter opens MeterMode
     * or the control screen.
     */
    private boolean calibModeEnable = false;

    @Override
    public void onBackPressed() {
        // Confirms logout. Yes disposes the device controller, brings the home launcher to the
        // front and finishes this screen; No only closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.logout))
                .setMessage(getString(R.string.wanna_logout))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        niskoDeviceController().dispose();
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                        ScanActivity.this.finish();

                    }
                }).setNegativeButton(android.R.string.no, null).show();
        UIUtils.ColorDialogButtons(dialog);
    }

    /**
     * If the package lookup fails, the version name stays empty and the dialog still shows.
     */
    private void displayAboutDialog() {
        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // here create a pixel value so when converted to dp will have the
        // required padding (ie, 5dp)
        float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: density 2.0 gives 5*2+0.5 = 10.5, so 10 px; density 1.5
        // gives 8.0, so 8 px.
        int dpAsPixels = (int) (5 * scale + 0.5f);

        TextView myMsg = new TextView(this);
        String msgString = getString(R.string.about_dialog_text)
                + "\n\n"
                + getString(R.string.version) + "  " + versionName;
        SpannableString s = new SpannableString(msgString);
        myMsg.setText(s);
        myMsg.setAutoLinkMask(-1);
        // LinkMovementMethod lets the spans that Linkify adds respond to taps.
        myMsg.setMovementMethod(LinkMovementMethod.getInstance());
        myMsg.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
        Linkify.addLinks(s, Linkify.ALL);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.menu_about)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.dismiss();
                            }
                        }).setView(myMsg).show();
        UIUtils.ColorDialogButtons(dialog);

    }

    @Override
    public void onDataReceived(byte[] data) {

    }

    @Override
    protected void filterByAuthorization() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Disposes any open device controller before setup, as onResume does too, so no device
        // session carries onto the scan screen.
        niskoDeviceController().dispose();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        disableShareItem();

        startScanService();

        mEmpty = findViewById(android.R.id.empty);

        myListView = (ListView) findViewById(R.id.myList);
        myListView.setEmptyView(mEmpty);
        // A long press on an own meter opens the delete dialog for that meter's mac.
        myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                NiskoDeviceGeneralData selectedValue = myListAdapter.getItem(position);
                UIUtils.ColorDialogButtons(UIUtils.createDeleteDialog(ScanActivity.this, selectedValue.getMak()));
                return true;
            }

        });
        myListView.setOnItemClickListener(this);

        otherListView = (ListView) findViewById(R.id.OtherList);
        otherListView.setEmptyView(mEmpty);

        // Each tap flips the row's checkbox and adds or removes its mac in selectedKeys. Tick A,
        // then B: size 2 and the save button shows; untick both: size 0 and it hides.
        otherListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                CheckBox cb = (CheckBox) view.findViewById(R.id.filter);
                cb.setChecked(!cb.isChecked());
                NiskoDeviceGeneralData selectedValue = (NiskoDeviceGeneralData) otherListView
                        .getAdapter().getItem(position);
                String mak = selectedValue.getMak();
                if (cb.isChecked()) {
                    selectedKeys.add(mak);
                } else {
                    selectedKeys.remove(mak);
                }
                Log.e(TAG, "box clicked at " + position + " mak=" + mak
                        + " selected=" + cb.isChecked());
                showSaveFilterButton(selectedKeys.size() != 0);
            }
        });

        // The same store instance is filled by mLeScanCallback and read by the refresher and
        // clearListView.
        scanDeviceStore = ScanDeviceStore.getInstance();
        mBLEUtils = new BLEUtils(this);
    }

    /**
     * Builds the refresher but does not start it; the caller calls startInFutur. Each pass sleeps
     * 1750 ms, queries both cursors on the background thread, then swaps them in on the UI thread.
     * An exception in one pass is logged and the loop goes on while listRefresh holds.
     */
    private Delayer getListRefresher(long inFuture) {
        return new Delayer(new Runnable() {
            @Override
            public void run() {
                while (listRefresh) {
                    try {
                        Thread.sleep(1750);
                        // true selects own meters and false the others, matching the two adapters.
                        final EasyObjectCursor<NiskoDeviceGeneralData> myn = scanDeviceStore.getDeviceCursor(true);
                        final EasyObjectCursor<NiskoDeviceGeneralData> other = scanDeviceStore.getDeviceCursor(false);

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                myListAdapter.swapCursor(myn);
                                otherListAdapter.swapCursor(other);

                                // A change from 3 rows to 4 re-measures and stores 4; an unchanged
                                // count skips the measuring.
                                if (oldCountMyList != myListView.getCount()) {
                                    UIUtils.setListViewHeightBasedOnChildren(myListView);
                                    oldCountMyList = myListView.getCount();
                                    Log.e("My List refreshed", String.valueOf(System.currentTimeMillis()));
                                }

                                if (oldCountOtherList != otherListView.getCount()) {
                                    UIUtils.setListViewHeightBasedOnChildren(otherListView);
                                    oldCountOtherList = otherListView.getCount();
                                    Log.e("Other List refreshed", String.valueOf(System.currentTimeMillis()));
                                }

                            }

                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("Lists refreshed Error", String.valueOf(System.currentTimeMillis()));
                    }
                }
            }
        }, inFuture, "start getListRefresher");
    }

    /**
     * Queues the rebuild through a zero-delay Delayer, then hops to the UI thread, because
     * adapters and views may only be touched there. The adapters take the store's current cursors,
     * and both lists are then resized to their new contents.
     */
    public void clearListAndAddOfflines() {

        new Delayer(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearListView();

                        UIUtils.setListViewHeightBasedOnChildren(myListView);
                        UIUtils.setListViewHeightBasedOnChildren(otherListView);
                    }
                });
            }
        }, 0, "clearListAndAddOfflines").startInFutur();
    }

    /**
     * Returns a builder with only the seven-column CSV header line, ended by a newline.
     */
    @Override
    public StringBuilder getOrganizedData() {
        scanDeviceStore.getDeviceList(true);

        StringBuilder buff = new StringBuilder();
        buff.append(CsvWriterHelper.addStuff("mac"));
        buff.append(CsvWriterHelper.addStuff("name"));
        buff.append(CsvWriterHelper.addStuff("firstTimestamp"));
        buff.append(CsvWriterHelper.addStuff("firstRssi"));
        buff.append(CsvWriterHelper.addStuff("currentTimestamp"));
        buff.append(CsvWriterHelper.addStuff("currentRssi"));
        buff.append(CsvWriterHelper.addStuff("adRecord"));
        buff.append('\n');

        return buff;
    }

    private void startCreateTemplate() {

        startActivity(new Intent(this, TemplateActivity.class));

    }

    /**
     * Rebuilt after each invalidateOptionsMenu call. While scanning, the stop item and a progress
     * spinner show; otherwise the scan item shows. Demo is checked when the demo device is among
     * own devices, and the template item shows only with PROGRAM_PERMISSION.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        if (!isScanning) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(
                    R.layout.actionbar_progress_indeterminate);
        }
        if (MyDevices.getInstance().isDeviceMyn(Consts.DEMO_DEVICE)) {
            menu.findItem(R.id.menu_demo).setChecked(true);
        }
        menu.findItem(R.id.menu_calib).setChecked(calibModeEnable);

        if (Consts.PROGRAM_PERMISSION) {
            menu.findItem(R.id.menu_template).setVisible(true);
        } else {
            menu.findItem(R.id.menu_template).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Drops every device that is not a Nisko device; each advertisement from one that is goes into
     * the store with its scan record and RSSI.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             final byte[] scanRecord) {
            if (NiskoDeviceBLEProtocol.isNiskoDevice(device)) {
                scanDeviceStore.addOnlineDevice(device, scanRecord, rssi);
            }
        }
    };

    /**
     * Registered only on the own list, so position indexes myListAdapter. In calibration mode,
     * MeterMode gets the mac and raw advertisement data as extras. Otherwise the control screen
     * starts first and the controller opens the device through a zero-delay Delayer.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final NiskoDeviceGeneralData data = myListAdapter.getItem(position);

        if (data != null) {
            if (calibModeEnable) {
                Intent intentCal = new Intent(this, MeterMode.class);
                intentCal.putExtra("address", data.getMak());
                intentCal.putExtra("data", data.getmRawData());
                startActivity(intentCal);
                overridePendingTransition(R.anim.slide_in_up,
                        R.anim.slide_out_up);
            } else {
                Intent intent = new Intent(this, DeviceControlActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_up,
                        R.anim.slide_out_up);

                new Delayer(new Runnable() {
                    public void run() {
                        niskoDeviceController().open(data);
                    }
                }, 0, "open Controller").startInFutur();

            }
        }
    }

    /**
     * Calls super, then returns true for every item, so each selection counts as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_scan:
                startScanning();
                break;
            case R.id.menu_stop:
                stopScanning(false);
                // Stop must refresh the menu itself; startScanning does so only when a scan really
                // starts.
                invalidateOptionsMenu();
                break;
            case R.id.menu_change_pass:
                FragmentManager fm = getFragmentManager();
                ChangePasswordDialog accessCodeSetDialog = new ChangePasswordDialog();
                accessCodeSetDialog.show(fm, "renewPassDialog");
                break;
            case R.id.menu_about:
                displayAboutDialog();
                break;
            // Wipes all own devices, rebuilds the lists, then sends the now empty key set to the
            // service as its filter.
            case R.id.menu_clearFilters:
                MyDevices.getInstance().cleanup();
                clearListAndAddOfflines();
                sendNewFilterToService();
                break;
            case R.id.menu_language:
                langChooser();
                break;
            case R.id.menu_template:
                startCreateTemplate();
                break;
            case R.id.menu_clear:
                scanDeviceStore.reset();
                break;
            case R.id.menu_demo:
                // Android does not toggle checkable menu items itself, so the check state is
                // flipped by hand first.
                item.setChecked(!item.isChecked());
                if (item.isChecked()) {
                    // Turning demo on builds a model for the demo device with update time 0, saves
                    // it as an own device, merges that user data into the model and adds it to the
                    // store as offline; turning it off removes it from both.
                    NiskoDeviceModel niskoDeviceModel = new NiskoDeviceModel();
                    niskoDeviceModel.getNiskoDeviceGeneralData().setMak(Consts.DEMO_DEVICE);
                    niskoDeviceModel.getNiskoDeviceGeneralData().setUpdatedTime(0);
                    UserDevice device = new UserDevice(Consts.DEMO_DEVICE, getString(R.string.demo_device), 0);
                    MyDevices.getInstance().addDevice(false,
                            device);

                    niskoDeviceModel.getNiskoDeviceGeneralData().mergeUserDevice(device);
                    scanDeviceStore.addOfflineDevice(niskoDeviceModel
                            .getNiskoDeviceGeneralData());

                    Log.e(this.TAG, "DEMO ON");

                } else {

                    MyDevices.getInstance().removeDevice(Consts.DEMO_DEVICE);
                    scanDeviceStore.removeDevice(Consts.DEMO_DEVICE);

                    Log.e(this.TAG, "DEMO OFF");
                }
                break;
            case R.id.menu_calib:
                item.setChecked(!item.isChecked());
                calibModeEnable = item.isChecked();
                break;
            default:
                break;
        }
        return true;

    }

    /**
     * The chosen index picks from Consts.languagesValues, which must stay in the same order as
     * Consts.getLanguages. The choice is saved to preferences, set as the app locale, and
     * recreate() reloads the screen with the new resources.
     */
    private void langChooser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.choose_language));
        builder.setItems(Consts.getLanguages(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int item) {
                        dialog.dismiss();
                        String lang = Consts.languagesValues[item];
                        SharedPreferencesManager.writeKeyValue(ScanActivity.this, Consts.DEFAULT_LANGUAGE, lang);
                        App.setLocale(new Locale(lang));
                        ScanActivity.this.setLanguage();
                        recreate();

                    }
                });

        builder.show();

    }

    @Override
    protected void shareAction() {
        scanDeviceStore.shareDataAsEmail(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing false also kills the refresher; onResume starts both again.
        stopScanning(false);

    }

    @Override
    public void onResume() {
        super.onResume();
        niskoDeviceController().dispose();
        startScanning();

    }

    /**
     * Bluetooth state is read before the enable prompt is shown, so when Bluetooth is off this
     * call starts nothing; a later call, such as the next onResume, starts the scan once it is on.
     */
    public void startScanning() {
        Log.e(TAG, "START SCANNING " + System.currentTimeMillis());
        boolean mIsBluetoothOn = mBLEUtils.isBluetoothOn();
        boolean mIsBluetoothLePresent = mBLEUtils.isBluetoothLeSupported();
        mBLEUtils.askUserToEnableBluetoothIfNeeded();
        if (mIsBluetoothOn && mIsBluetoothLePresent) {
            clearListAndAddOfflines();
            BLEUtils.startLeScan(this, mLeScanCallback);
            isScanning = true;
            // Starts a refresher only if none is looping, so repeated starts never run two refresh
            // threads.
            if (!listRefresh) {
                listRefresh = true;
                refresher = getListRefresher(300);
                refresher.startInFutur();
            }

            invalidateOptionsMenu();
        }
        Log.e(TAG, "FINISH STARTING SCANNING " + System.currentTimeMillis());
    }

    /**
     * continueRefreshing true would leave the refresher looping; every call here passes false.
     */
    private void stopScanning(boolean continueRefreshing) {
        Log.e(TAG, "STOP SCANNING " + System.currentTimeMillis());
        isScanning = false;
        listRefresh = continueRefreshing;
        if (!continueRefreshing && refresher != null) {
            refresher.kill();
            refresher = null;
        }

        BLEUtils.stopLeScan(this, mLeScanCallback);
    }

    /**
     * New adapters are built over fresh cursors on each call; the ticked set is cleared with them,
     * so isSelected reports nothing for the rebuilt rows.
     */
    private void clearListView() {
        selectedKeys.clear();
        myListAdapter = new LeDeviceListAdapter(this,
                scanDeviceStore.getDeviceCursor(true), true);
        otherListAdapter = new LeDeviceListAdapter(this,
                scanDeviceStore.getDeviceCursor(false), false);

        otherListView.setAdapter(otherListAdapter);
        myListView.setAdapter(myListAdapter);
    }

    /**
     * Only with LOGGER_PERMISSION. After 500 ms the service is started with the current filter,
     * unless scanService is set or the service is already running.
     */
    public void startScanService() {
        if (Consts.LOGGER_PERMISSION) {
            new Delayer(new Runnable() {
                public void run() {
                    if (scanService == null
                            && !isServiceRunning(ScanIntentService.class)) {
                        sendNewFilterToService();
                    }
                }
            }, 500, "startScanService").startInFutur();

        }

    }

    /**
     * Compares the class name with every running service the system reports.
     */
    private boolean isServiceRunning(Class ser) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        boolean servRunning = false;
        Log.e("scan service", ser.getName());
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (ser.getName().equals(service.service.getClassName())) {
                servRunning = true;
                break;
            }
        }
        return servRunning;
    }

    public void showSaveFilterButton(boolean show) {
        if (show)
            findViewById(R.id.bSaveFiler).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.bSaveFiler).setVisibility(View.GONE);

    }

    /**
     * Keys are copied first, because the list rebuild queued below clears selectedKeys. With no
     * ticked keys nothing is saved; a failed save shows a toast, and a successful one sends the
     * new filter to the service.
     */
    public void saveFilters(View v) {

        ArrayList<String> keys = new ArrayList<>();

        for (String MeterChoosed : selectedKeys) {
            keys.add(MeterChoosed);
            Log.e(TAG, "MeterChoosed=" + MeterChoosed);
        }
        v.setVisibility(View.GONE);
        clearListAndAddOfflines();
        if (keys.size() != 0) {
            boolean success = MyDevices.getInstance().setFilterDevices(
                    keys.toArray(new String[keys.size()]), this);
            if (!success)
                Toast.makeText(this, "save to my meters failed",
                        Toast.LENGTH_SHORT).show();
            else {
                sendNewFilterToService();
            }
        }
    }

    private void sendNewFilterToService() {
        Intent i = new Intent(getBaseContext(), ScanIntentService.class);
        // The filter holds the keys of all own devices, not just the ones ticked.
        i.putExtra(Consts.FILTER, MyDevices.getInstance().getMyDevices().keySet().toArray(new String[0]));
        startService(i);

    }

    public boolean isSelected(String mak) {
        return selectedKeys.contains(mak);
    }

}
