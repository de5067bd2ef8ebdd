/*
 * Runs a Bluetooth LE scan in the background and watches advertisements from a chosen set of
 * device addresses. onStartCommand builds the address filter from the intent or from stored
 * devices and starts the scan. Each result is filtered, cached per address in devices, resent over
 * UDP at most every 30 minutes, and raises an insistent notification plus StopAlertActivity when a
 * device first appears with statuses or its status number changes. A receiver registered in init
 * restarts or stops scanning as Bluetooth toggles, and uploads stored passwords when connectivity
 * changes. All work is gated on Consts.LOGGER_PERMISSION, and most steps are logged to
 * service.txt.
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
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceAdvData;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.Entities.UserDevice;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.StopAlertActivity;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;
import uk.co.gardaza.btlescan.util.UDPSender;
import uk.co.gardaza.btlescan.util.Utils;
import uk.co.gardaza.btlescan.util.WEBUtils;

public class ScanIntentService extends Service implements BluetoothAdapter.LeScanCallback {

	/**
	 * Notification id shared by the notify call and the static cancelNotification, so cancelling
	 * reaches the alert this service posted.
	 */
	private static final int id = 42815;
	private static final Long TIME_TO_FORGET_STATUS = 60 * 60 * 1000L;
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, the minimum gap between UDP sends for one device.
	 */
	private static final Long TIME_BETWEEN_SENT = 30*60*1000L;
	private static final String TAG = ScanIntentService.class.getSimpleName();
	/**
	 * Last advertisement per device address; it is cleared on each scan start, on Bluetooth off
	 * and on destroy, which resets first-sighting detection.
	 */
	private final HashMap<String,NiskoDeviceAdvData> devices = new HashMap<>();
    /**
     * Addresses whose advertisements are processed; rebuilt on every onStartCommand.
     */
    private final HashSet<String> myDevices = new HashSet<>();
	private String TICKER;
	/**
	 * Counts scan results so that Utils.runGC runs on every 150th one.
	 */
	private volatile int count;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onCreate(){
		// Errors from init are written to the log file instead of thrown, so the service is still
		// created but may lack its receiver.
		if (Consts.LOGGER_PERMISSION) {
			try {
				init();
			} catch (Exception e) {
				Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Error in init()=" + Arrays.toString(e.getStackTrace()) + "\n" + e.getMessage(),
						Consts.NBLE_PATH_FOLDER, "service.txt");
			}
		}
	}

	public void init(){
        TICKER = getBaseContext().getString(R.string.ticker_stat_alert_change);
		Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Service Created context=" + getBaseContext().toString() + " scanCallback=" + toString() , Consts.NBLE_PATH_FOLDER, "service.txt");
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Unregistered in onDestroy.
		registerReceiver(mReceiver, filter);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// Defaulting to ERROR means a missing extra matches neither case below.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						Log.e(TAG,"get event BluetoothAdapter.STATE_OFF at " + System.currentTimeMillis());
						Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Stop scanning\n", Consts.NBLE_PATH_FOLDER, "service.txt");
                        ((BluetoothManager)getBaseContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().stopLeScan(ScanIntentService.this);
						// Clearing the cache makes every device count as newly seen once scanning
						// resumes.
						devices.clear();
						break;
					case BluetoothAdapter.STATE_ON:
						Log.e(TAG,"get event BluetoothAdapter.STATE_ON at " + System.currentTimeMillis());
						// startScan runs on its own thread rather than inside the receiver
						// callback.
						new Thread(new Runnable() {
							@Override
							public void run() {
								startScan();
							}
						}).start();
						break;
				}
			}else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.e(TAG,"get event Connectivity.CHANGED at " + System.currentTimeMillis());
				if (WEBUtils.isOnline(getApplicationContext())) {
					// Upload passwords of devices that are marked to be saved and have a valid password
					for (UserDevice item : MyDevices.getInstance().getMyDevices().values()) {
						if (item.isShouldBeSaved() && item.getPassword() != 65535) {
							WEBUtils.UploadMeterPassword(SharedPreferencesManager.getUser(getApplicationContext()),
									String.valueOf(NiskoDeviceBLEProtocol.getMeterIdFromMAK(item.getMak())),
									String.valueOf(item.getPassword()), item.getMak());
						}
					}
                }
            }
        }
    };

    @Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

        // Without the flag nothing starts, and the system will not recreate the service.
        if (!Consts.LOGGER_PERMISSION)
            return Service.START_NOT_STICKY;
		else {
			Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " onStartCommand starting  ", Consts.NBLE_PATH_FOLDER, "service.txt");
			try{
                // The filter is replaced, not merged, on each start.
                myDevices.clear();
                // One-element array passed to toArray: an empty stored set leaves it as [null],
                // which the null checks below skip; more than one address makes toArray allocate a
                // new array.
                String arr[] = new String[1];
                // A restarted sticky service receives a null intent, so this falls back to the
                // stored devices.
                if (intent != null && intent.hasExtra(Consts.FILTER)) {
					arr = intent.getStringArrayExtra(Consts.FILTER);
					Log.e(TAG, "filter from Intent " + Arrays.toString(arr));
					Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " onStartCommand from intent arr=" + Arrays.toString(arr), Consts.NBLE_PATH_FOLDER, "service.txt");
				} else {
					arr = MyDevices.getMynMakHashset(getBaseContext()).toArray(arr);
					Log.e(TAG, "filter from MyDevices " + Arrays.toString(arr));
					Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " onStartCommand from My Devices arr=" + Arrays.toString(arr), Consts.NBLE_PATH_FOLDER, "service.txt");
				}

				// getStringArrayExtra can return null, so both the array and each item are
				// checked.
				if (arr!=null)
					for (String item : arr) {
						if (item!=null && !item.isEmpty()) {
							Log.e(TAG + " MAK", item);
							myDevices.add(item);
						}
					}
				startScan();
			}
			catch  (Exception e) {
				Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Error in onStartCommand()=" + Arrays.toString(e.getStackTrace()) + "\n" + e.getMessage(),
						Consts.NBLE_PATH_FOLDER, "service.txt");
			}
			// Sticky even after an exception, so the system may recreate the service.
			return Service.START_STICKY;
		}
	}

	private void startScan() {
		devices.clear();
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// This service is the scan callback; the same object must be passed to stopLeScan.
		bluetoothManager.getAdapter().startLeScan(ScanIntentService.this);
		Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Scan starting.  MyDevices=" + myDevices.toString(), Consts.NBLE_PATH_FOLDER, "service.txt");
		Log.e(TAG, "START scan service");
	}

	@Override
	public void onDestroy() {
		try {
			final BluetoothManager bluetoothManager =
					(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			// A failure here is only printed so the receiver and log cleanup below still run.
			bluetoothManager.getAdapter().stopLeScan(ScanIntentService.this);
		} catch(Exception e) {
			e.printStackTrace();
		}
		devices.clear();
		// init() registers the receiver only under the logger flag and when it gets that far.
		try {
			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// which is caught.
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		Utils.saveToFile(Utils.formatedDateForTests(new Date()) + " Service Destroyed\n", Consts.NBLE_PATH_FOLDER, "service.txt");
        super.onDestroy();
    }

    public void onScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
		count++;
		// For example the 150th and 300th results trigger it.
		if (count%150==0)
			Utils.runGC(TAG);
		String str = "";

		str += Utils.formatedDateForTests(new Date())+ " " + device.getAddress() + " " + device.getName() + " ";

		// Results fall into three cases: not a protocol device, not in myDevices, or tracked and
		// processed.
		if (!NiskoDeviceBLEProtocol.isNiskoDevice(device)) {
			Utils.saveToFile(str + "Is Not NBLE device", Consts.NBLE_PATH_FOLDER, "service.txt");
		}
		else if (!myDevices.contains(device.getAddress())) {
			Utils.saveToFile(str + "is Not My Device", Consts.NBLE_PATH_FOLDER, "service.txt");
		}
		else {
			NiskoDeviceAdvData niskoDeviceAdvDataArrived = new NiskoDeviceAdvData(new NiskoDeviceGeneralData(device.getAddress(), scanRecord), rssi);

			str += "Is My Device meterId=" +niskoDeviceAdvDataArrived.getNiskoDeviceGeneralData().getmDeviceID() + " ";

			boolean needToNotify = false;
			// On first sighting the arrived object itself is stored, and a notification is wanted
			// only if it already carries statuses.
			if (addToDevicesListForFirstTime(niskoDeviceAdvDataArrived)){
				if (niskoDeviceAdvDataArrived.getNiskoDeviceGeneralData().getmMeterStatus().size()>0)
				needToNotify = true;
			}

			// The entry always exists here after the insert above; on first sighting it is the
			// same object as the arrived one.
			NiskoDeviceAdvData lastAdvDataOccurence = devices.get(niskoDeviceAdvDataArrived.getNiskoDeviceGeneralData().getMak());

			if (isToBroadcastData(lastAdvDataOccurence)) {
				str += "need to be broadcast ";
				UDPSender.sendUDPMessage(NiskoDeviceBLEProtocol.convertToRawDataForBroacast(niskoDeviceAdvDataArrived), Consts.IP_TO_BROADCAST, Consts.PORT_TO_BROADCAST, " MeterId=" +
						lastAdvDataOccurence.getNiskoDeviceGeneralData().getmDeviceID());
				// The send time is stored on the cached entry so it survives later results for the
				// same address.
				lastAdvDataOccurence.setLastSent(System.currentTimeMillis());
			}else {
				str += "skip broadcast ";
			}

			if (!needToNotify) {
				// Compared before the cached data is overwritten below; swapping these steps would
				// hide every change.
				if (isStatusChanged(lastAdvDataOccurence, niskoDeviceAdvDataArrived)){
					needToNotify = true;
				}
			}
			// The cached entry keeps its last-sent time but takes the newest status data.
			lastAdvDataOccurence.setNiskoDeviceGeneralData(niskoDeviceAdvDataArrived.getNiskoDeviceGeneralData());

			if (!needToNotify) {
				str += "no need to notify ";
				Utils.saveToFile(str, Consts.NBLE_PATH_FOLDER, "service.txt");
				return;
			}
            str += "should notify for " + lastAdvDataOccurence.getNiskoDeviceGeneralData().getStatusNumber() + " ";
			NotificationCompat.Builder mNotiBuilder;
			NotificationManager notificationManager;
			mNotiBuilder = new NotificationCompat.Builder(ScanIntentService.this.getBaseContext());
			notificationManager = (NotificationManager) ScanIntentService.this.getSystemService(Context.NOTIFICATION_SERVICE);

			// A change to an empty status list is only logged as "Alerts Stop" and posts no
			// notification.
			if (niskoDeviceAdvDataArrived.getNiskoDeviceGeneralData().getmMeterStatus().size() != 0) {

                mNotiBuilder.setSmallIcon(R.drawable.weather);
                mNotiBuilder.setTicker(TICKER);
				mNotiBuilder.setContentTitle(getBaseContext().getString(R.string.noti_alert_at) + niskoDeviceAdvDataArrived.getNiskoDeviceGeneralData().getmDeviceID());
				mNotiBuilder.setContentText(getBaseContext().getString(R.string.noti_please_check_alert_at) + niskoDeviceAdvDataArrived.getNiskoDeviceGeneralData().getmDeviceID());
				mNotiBuilder.setWhen(System.currentTimeMillis());

				mNotiBuilder.setSound(getUriSoundAlarm());
				// auto cancel and insistent alert
				Notification notification = mNotiBuilder.build();
				// Assigning flags replaces any flags the builder set.
				notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
				// Reusing the same id replaces an earlier alert instead of stacking them.
				notificationManager.notify(id, notification);

				str += niskoDeviceAdvDataArrived.getNiskoDeviceGeneralData().getStatusAsString();
				Intent in = new Intent(ScanIntentService.this, StopAlertActivity.class);
				// Starting an activity from a service context needs NEW_TASK.
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				in.putExtra(Consts.MAK_EXTRA, device.getAddress());
				in.putExtra(Consts.METERID_EXTRA, String.valueOf(niskoDeviceAdvDataArrived.getNiskoDeviceGeneralData().getmDeviceID()));
				in.putExtra(Consts.ALERTS_EXTRA, niskoDeviceAdvDataArrived.getNiskoDeviceGeneralData().getStatusAsString());
				startActivity(in);
			} else
				str+= "Alerts Stop";


			Utils.saveToFile(str, Consts.NBLE_PATH_FOLDER, "service.txt");
			Log.e(TAG, Arrays.toString(scanRecord));
			}
	}

	private boolean isToBroadcastData(NiskoDeviceAdvData deviceData){
		// With last send at time t, the next send is allowed once the clock passes t + 1,800,000
		// ms.
		return deviceData.getLastSent() + TIME_BETWEEN_SENT < System.currentTimeMillis();
	}

	private boolean addToDevicesListForFirstTime(NiskoDeviceAdvData deviceData){
		// Keyed by address; returns true only when the entry is inserted.
		if (!devices.containsKey(deviceData.getNiskoDeviceGeneralData().getMak())) {
			devices.put(deviceData.getNiskoDeviceGeneralData().getMak(), deviceData);
			return true;
		}
		return false;
	}

	private boolean isStatusChanged(NiskoDeviceAdvData lastAdvDataOccurence, NiskoDeviceAdvData niskoDeviceAdvDataArrived) {
		// The identity check makes a first sighting, where both arguments are the same object,
		// count as unchanged.
		return lastAdvDataOccurence!=niskoDeviceAdvDataArrived && niskoDeviceAdvDataArrived.getNiskoDeviceGeneralData().getStatusNumber() != lastAdvDataOccurence.getNiskoDeviceGeneralData().getStatusNumber();
	}

    private Uri getUriSoundAlarm(){
        // Builds an android.resource URI pointing at the raw alarm sound in this package.
        return Uri.parse("android.resource://" + getBaseContext().getPackageName() +"/" + R.raw.metal);
    }

    /**
     * Static so other components can cancel the alert with any context.
     */
    public static void cancelNotification(Context ctx) {
		NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(id);
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// The legacy scan callback forwards every result to onScanResult.
		onScanResult(device,rssi,scanRecord);
	}

}
