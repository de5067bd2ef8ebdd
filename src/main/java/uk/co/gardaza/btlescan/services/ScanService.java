/*
 * Runs a background Bluetooth LE scan with the service itself as the callback, and keeps only
 * advertisements from Nisko devices that the user has picked. Each picked device gets one record
 * per address in a map; later sightings update that record in place. When thirty minutes have
 * passed since the last send, a sighting's data is sent over UDP. A change in meter status raises
 * a notification and asks the device activity controller to show a stop-alert button. A Bluetooth
 * state receiver stops the scan when the adapter turns off and restarts it when it turns on, and
 * each step appends a line to service.txt. All of this only happens when Consts.LOGGER_PERMISSION
 * is true.
 */
package uk.co.gardaza.btlescan.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import uk.co.gardaza.btlescan.Controllers.DeviceActivityController;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceAdvData;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.DeviceActivity;
import uk.co.gardaza.btlescan.util.StatusAlert;
import uk.co.gardaza.btlescan.util.UDPSender;
import uk.co.gardaza.btlescan.util.Utils;

/**
 * ScanService runs in the background and scans for the user's BLE devices.
 */
public class ScanService extends Service implements BluetoothAdapter.LeScanCallback {
    private static final String TAG = ScanService.class.getSimpleName();
    /**
     * Ten minutes in milliseconds: isStatusChanged reports a change once a stored status is older
     * than this, even if the status itself is unchanged.
     */
    private static final Long TIME_TO_FORGET_STATUS = Long.valueOf(1000 * 60 * 10);
    /**
     * Thirty minutes in milliseconds: the least gap between two UDP sends for the same device,
     * tested in isToBroadCastData.
     */
    private static final Long TIME_BETWEEN_SENT = Long.valueOf(1000 * 60 * 30);
    /**
     * Alert and cancel notifications both post under this id, so a new one replaces the old, and
     * cancelNotification removes whichever is showing.
     */
    private static final int id = 42815;
    /**
     * Static, so the value set by onCreate and onStartCommand is shared by any later instance of
     * the service.
     */
    private static MyDevices myDevices;// store the mydevices (devices that the user picked from the full list of devices)
    /**
     * Set only when still null, so the first adapter fetched is reused across service instances.
     */
    private static BluetoothAdapter bluetoothAdapter;
    private static Context context;
    /**
     * Filled in onCreate from a string resource and used as the ticker of every notification.
     */
    private String TICKER;
    /**
     * Counts scan callbacks so that onScanResult can act on every 150th one.
     */
    private volatile int count;
    /**
     * startScan and the STATE_OFF branch clear this map, so after a restart each device gets a
     * fresh record with new send and status baselines.
     */
    private final HashMap<String, NiskoDeviceAdvData> devices = new HashMap<>();// last occurence of every device seen, keyed by address
    /**
     * stops the scan when bluetooth is turned off and starts it again when bluetooth is turned on
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // If the extra is missing, the state is ERROR, which falls through to the default
                // case and does nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.e(TAG, "get event BluetoothAdapter.STATE_OFF at " + System.currentTimeMillis());
                        Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Stop scanning\n", Consts.NBLE_PATH_FOLDER, "service.txt");
                        ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().stopLeScan(ScanService.this);
                        devices.clear();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.e(TAG, "get event BluetoothAdapter.STATE_ON at " + System.currentTimeMillis());
                        // The restart runs on a new thread, so startScan, which also clears the
                        // map, runs off the receiver's thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                startScan();
                            }
                        }).start();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service is only driven by start commands.
        return null;
    }

    @Override
    public void onCreate() {
        // If the flag is false, none of the setup runs, including super.onCreate and registering
        // the receiver.
        if (Consts.LOGGER_PERMISSION) {
            super.onCreate();
            if (context == null) {
                context = getBaseContext();
            }
            if (bluetoothAdapter == null) {
                bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            }
            // Reloads the user's chosen devices each time the service is created; onStartCommand
            // reloads them again before scanning.
            myDevices = MyDevices.getNewInstance(context);
            TICKER = context.getString(R.string.ticker_stat_alert_change);
            Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Sevice Created context=" + context.toString() + " scanCallback=" + toString(), Consts.NBLE_PATH_FOLDER, "service.txt");
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // From here on, adapter on/off events reach mReceiver until onDestroy unregisters it.
            registerReceiver(mReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!Consts.LOGGER_PERMISSION) {
            // If the flag is off, no scan starts and the system is told not to recreate the
            // service after killing it.
            return START_NOT_STICKY;
        }
        myDevices = MyDevices.getNewInstance(context);
        startScan();
        Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Service Starting", Consts.NBLE_PATH_FOLDER, "service.txt");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand and starts the scan again.
        return START_STICKY;
    }

    /**
     * starting the ble scan, this service is the scan callback
     */
    private void startScan() {
        // Forgets every stored device, so a restarted scan treats each device as newly seen.
        devices.clear();
        if (bluetoothAdapter == null) {
            bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }
        // Because this class implements LeScanCallback, the adapter delivers results to onLeScan;
        // the returned flag is only written to the log file.
        boolean start = bluetoothAdapter.startLeScan(this);
        Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Scan starting\n" + myDevices.toString() + "\n scanCallback= " + toString() + " bluetoothAdapter=" + bluetoothAdapter.toString() + " start=" + String.valueOf(start) + " context=" + context.toString(), Consts.NBLE_PATH_FOLDER, "service.txt");
        Log.e(TAG, "START scan service");
    }

    @Override
    public void onDestroy() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(this);
        }
        // Drops the per-device records so that nothing from this instance carries over.
        devices.clear();
        // onCreate registers the receiver only under the logger flag.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Sevice Destroyed\n", Consts.NBLE_PATH_FOLDER, "service.txt");
        super.onDestroy();
    }

    /**
     * Each sighting passes two filters, updates the stored record for its address, may send the
     * data over UDP, and then decides whether to notify. Every path writes one line to
     * service.txt.
     */
    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.e(TAG, "onScanResult called By Thec");
        ++count;// every 150 calls for onLescan executing gc
        if (count % 150 == 0) {// cleaning memory
            Utils.runGC(TAG);// free memory
        }
        final String address = device.getAddress();
        String loggerString = Utils.formatedDateForTests(new Date()) + " " + address + " ";
        // A device that is not a Nisko device, or not in the user's list, is logged and dropped
        // before anything is stored.
        if (!NiskoDeviceBLEProtocol.isNiskoDevice(device)) {// check if the device is nisko device
            loggerString += "Is Not NBLE device";
            Utils.saveToFile(loggerString, Consts.NBLE_PATH_FOLDER, "service.txt");
            return;// if not return
        }
        if (!myDevices.isDeviceMyn(address)) { //Check if this address comes from one of user devices
            loggerString += "is Not My Device";
            Utils.saveToFile(loggerString, Consts.NBLE_PATH_FOLDER, "service.txt");
            return;
        }
        // The advertising bytes are parsed into general data keyed by the device address, together
        // with the signal strength.
        final NiskoDeviceAdvData deviceArrived = new NiskoDeviceAdvData(new NiskoDeviceGeneralData(device.getAddress(), scanRecord), rssi);
        loggerString += "Is My Device meterId=" + deviceArrived.getNiskoDeviceGeneralData().getmDeviceID() + " ";
        addToDevicesList(deviceArrived);//storing nisko device in map of all devices
        // addToDevicesList stores the record under this same key just above, so the lookup never
        // returns null. On a first sighting it returns deviceArrived itself.
        final NiskoDeviceAdvData lastAdvDataOccurence = devices.get(deviceArrived.getNiskoDeviceGeneralData().getMak());// the last occurence of this device
        /**
         * in this if clause - we check if should we post the info to the meterCloud, that mean if the time for sending the info already passed
         */
        if (isToBroadCastData(lastAdvDataOccurence)) {
            loggerString += "need to be broadcast ";
            // The data sent comes from the new sighting, while the log tag uses the meter id of
            // the stored record.
            UDPSender.sendUDPMessage(NiskoDeviceBLEProtocol.convertToRawDataForBroacast(deviceArrived), "meter-cloud.example", Consts.PORT_TO_BROADCAST, " MeterId=" + lastAdvDataOccurence.getNiskoDeviceGeneralData().getmDeviceID());
            // The send time is stamped on the stored record right after sending; for example, a
            // send at time T blocks further sends until T plus thirty minutes.
            lastAdvDataOccurence.setLastSent(System.currentTimeMillis());
        } else
            loggerString += "skip broadcast ";
        // The old and new statuses are compared before the next line copies the new data into the
        // stored record; after that copy, both sides would be the same.
        boolean shouldNotfiy = isStatusChanged(lastAdvDataOccurence, deviceArrived);
        lastAdvDataOccurence.setNiskoDeviceGeneralData(deviceArrived.getNiskoDeviceGeneralData());
        if (shouldNotfiy) {// creates UI and Noti part. after detecting error
            loggerString += "should notify ";
            Utils.saveToFile(loggerString, Consts.NBLE_PATH_FOLDER, "service.txt");
            NotificationCompat.Builder mNotiBuilder = new NotificationCompat.Builder(context);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // A non-empty status list is treated as an active alert; an empty one means the alert
            // has cleared, and the cancel notification is shown instead.
            if (deviceArrived.getNiskoDeviceGeneralData().getmMeterStatus().size() != 0) { //Alert Occurred
                mNotiBuilder.setSmallIcon(R.drawable.weather);
                mNotiBuilder.setTicker(TICKER);
                mNotiBuilder.setWhen(System.currentTimeMillis());
                mNotiBuilder.setContentTitle(context.getString(R.string.noti_alert_at) + deviceArrived.getNiskoDeviceGeneralData().getmDeviceID());
                mNotiBuilder.setContentText(context.getString(R.string.noti_please_check_alert_at) + deviceArrived.getNiskoDeviceGeneralData().getmDeviceID());
                mNotiBuilder.setSound(getUriSoundAlarm());
                Notification notification = mNotiBuilder.build();
                // FLAG_INSISTENT repeats the sound until the user acts, and FLAG_AUTO_CANCEL
                // removes the notification when it is tapped.
                notification.flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
                // Pass the Notification to the NotificationManager:
                mNotificationManager.notify(id, notification);
            } else { // canceled
                mNotiBuilder.setSmallIcon(R.drawable.weather);
                mNotiBuilder.setTicker(TICKER);
                mNotiBuilder.setWhen(System.currentTimeMillis());
                mNotiBuilder.setContentTitle(context.getString(R.string.noti_alert_canceled_at) + deviceArrived.getNiskoDeviceGeneralData().getmDeviceID());
                mNotiBuilder.setContentText(deviceArrived.getNiskoDeviceGeneralData().getmDeviceID() + context.getString(R.string.noti_cancel_alert));
                mNotiBuilder.setSound(getUriSoundAlarm());
                Notification notification = mNotiBuilder.build();
                notification.flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
                // Pass the Notification to the NotificationManager:
                mNotificationManager.notify(id, notification);
            }
            // Both branches hand the same stop-alert runnable to the controller, which adds a
            // button only if a DeviceActivity is registered when the runnable runs.
            DeviceActivityController.getController().setUIOperation(getShowStopAlert());
            Log.e("scan service", Arrays.toString(scanRecord));
        } else {
            loggerString += "no need to notify ";
            Utils.saveToFile(loggerString, Consts.NBLE_PATH_FOLDER, "service.txt");
        }
    }


    /**
     * checking if to broadcast the device to the meter cloud
     *
     * @param deviceData last occurence of this device
     * @return true if we broadcast false either.
     */
    private boolean isToBroadCastData(NiskoDeviceAdvData deviceData) {
        // Strict comparison: with lastSent at T, the result is false at exactly T plus thirty
        // minutes and true one millisecond later.
        return deviceData.getLastSent() + TIME_BETWEEN_SENT < System.currentTimeMillis();
    }

    /**
     * adding new device to the device that the service have saw in the last period of time.
     *
     * @param device the device data that arrived
     */
    private void addToDevicesList(NiskoDeviceAdvData device) {
        // Only the first sighting of an address is stored; later sightings leave this entry in
        // place and onScanResult updates it.
        if (devices.get(device.getNiskoDeviceGeneralData().getMak()) == null)
            devices.put(device.getNiskoDeviceGeneralData().getMak(), device);
    }

    /**
     * checking if to notify the user on the status of the alert
     *
     * @param old device old information.
     * @param now device now information
     * @return true, if we need to notify the user false either.
     */
    private boolean isStatusChanged(NiskoDeviceAdvData old, NiskoDeviceAdvData now) {
        // Status lists are compared through their string form; the size test below also catches
        // changes where one list is empty.
        boolean areIdentical = StatusAlert.StatToString(old.getNiskoDeviceGeneralData().getmMeterStatus()).equals(StatusAlert.StatToString(now.getNiskoDeviceGeneralData().getmMeterStatus()));
        // For example, with updatedTime at T, a sighting after T plus ten minutes counts as
        // changed even if the status is the same.
        boolean timeHasPassed = old.getNiskoDeviceGeneralData().getUpdatedTime() + TIME_TO_FORGET_STATUS < System.currentTimeMillis();
        // Any one test is enough: old size 0 and new size 2 gives true, and the alert branch in
        // onScanResult then runs.
        return (
                (old.getNiskoDeviceGeneralData().getmMeterStatus().size() != now.getNiskoDeviceGeneralData().getmMeterStatus().size())
                        || timeHasPassed
                        || !areIdentical);
    }

    /**
     * Creating Notification to the user after detecting a status parameter
     *
     * @return return runnable if our activity is alive.
     */
    private Runnable getShowStopAlert() {
        return new Runnable() {
            @Override
            public void run() {
                // Returns null when no DeviceActivity is registered; in that case the runnable
                // does nothing.
                final DeviceActivity activity = DeviceActivityController.getController().getDeviceActivityRegistered();
                if (activity != null) {
                    // The overlay is added on top of the activity's root decor view, not inside
                    // its own layout.
                    final ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
                    final FrameLayout overlay = new FrameLayout(context);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    // Positions the overlay vertically centred at the start edge of the screen.
                    params.gravity = Gravity.CENTER_VERTICAL | Gravity.START;

                    overlay.setLayoutParams(params);

                    Button alarm = new Button(context);
                    alarm.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    overlay.setPadding(30, 30, 30, 30);
                    alarm.setText(R.string.stop_alert);
                    alarm.setTextSize(11.f);
                    alarm.setBackgroundResource(R.drawable.circle_red_draw);
                    alarm.setTextColor(Color.BLACK);
                    alarm.setTypeface(null, Typeface.BOLD);
                    alarm.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // One tap clears the insistent notification and removes this overlay,
                            // using the view references captured when the button was built.
                            cancelNotification(context);
                            rootView.removeView(overlay);
                        }
                    });
                    overlay.addView(alarm);
                    rootView.addView(overlay);
                }
            }
        };
    }

    /**
     * getting sound for the Notification
     *
     * @return the particular sound.
     */
    private Uri getUriSoundAlarm() {
        // Builds a resource URI from the package name and the raw resource id of the siren sound,
        // for use as the notification sound.
        return Uri.parse("android.resource://" +
                context.getPackageName() + "/" + R.raw.siren_x);
    }

    /**
     * canceling the noti
     *
     * @param ctx the context used by var context
     */
    public static void cancelNotification(Context ctx) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by the shared id, so it clears whichever of the alert or cancel notification was
        // posted last.
        nMgr.cancel(id);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.e(TAG, "onLeCalled By Thec");
        // All scan results are sent on to onScanResult, which holds the filtering and alert logic.
        onScanResult(device, rssi, scanRecord);
    }
}
