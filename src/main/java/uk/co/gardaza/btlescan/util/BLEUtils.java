package uk.co.gardaza.btlescan.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Bluetooth state and LE scanning over the adapter of the system BluetoothManager. The adapter is
 * looked up on every call, so a change of state is always seen.
 */
public class BLEUtils {
    private static final String TAG = BLEUtils.class.getSimpleName();

    private final Activity mActivity;

    public BLEUtils(Activity activity) {
        this.mActivity = activity;
    }

    public boolean isBluetoothOn() {
        BluetoothAdapter adapter = getAdapter(mActivity);
        return adapter != null && adapter.isEnabled();
    }

    public boolean isBluetoothLeSupported() {
        return mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Asks the system to show its "turn Bluetooth on" screen when there is an adapter and it is off.
     */
    public void askUserToEnableBluetoothIfNeeded() {
        BluetoothAdapter adapter = getAdapter(mActivity);
        if (adapter != null && !adapter.isEnabled()) {
            mActivity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }

    /**
     * Starts only while Bluetooth is on. A failure is logged, never thrown.
     */
    public static void startLeScan(Context context, BluetoothAdapter.LeScanCallback callback) {
        BluetoothAdapter adapter = getAdapter(context);
        if (adapter == null || !adapter.isEnabled()) {
            Log.e(TAG, "startLeScan: Bluetooth is off or missing");
            return;
        }
        try {
            adapter.startLeScan(callback);
        } catch (Exception e) {
            Log.e(TAG, "startLeScan failed: " + e);
        }
    }

    /**
     * Safe to call with Bluetooth off, when the system may refuse the call.
     */
    public static void stopLeScan(Context context, BluetoothAdapter.LeScanCallback callback) {
        BluetoothAdapter adapter = getAdapter(context);
        if (adapter == null) {
            return;
        }
        try {
            adapter.stopLeScan(callback);
        } catch (Exception e) {
            Log.e(TAG, "stopLeScan failed: " + e);
        }
    }

    private static BluetoothAdapter getAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }
}
