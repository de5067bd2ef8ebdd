/*
 * A client binds to this service, gets the instance from LocalBinder, then calls initialize,
 * setController and connect in that order. connect needs the adapter that initialize sets, and
 * events that arrive before a controller is set reach no one. GATT events land in mGattCallback,
 * which drops events from replaced connections, moves mConnectionState forward, and passes
 * notification payloads to the controller's newRawDataReceived. Outgoing frames are written
 * through setCharacteristicOnClientService. The GATT handle, the state and the controller are
 * shared between the caller's thread and the callback thread.
 */
package uk.co.gardaza.btlescan.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

import uk.co.gardaza.btlescan.Controllers.NiskoDeviceController;
import uk.co.gardaza.btlescan.Entities.Consts;

/**
 * Holds the GATT connection to one meter. Connection state goes DISCONNECTED -> CONNECTING
 * (connectGatt, then service discovery, then enabling notifications) -> CONNECTED once the
 * notification descriptor is written. Only then is the controller woken (-5) and told the device
 * is ready, so its connect loops never see a half-open link.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    private static final String STATE_DISCONNECTED = "DISCONNECTED";
    private static final String STATE_CONNECTING = "CONNECTING";
    private static final String STATE_CONNECTED = "CONNECTED";

    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor (0x2902); writing it
     * asks the peripheral to send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * These three fields are written on one thread and read on another, so they are volatile. Each
     * method reads them once into a local, so a concurrent close cannot turn them null between the
     * check and the use.
     */
    private volatile BluetoothGatt mBluetoothGatt;
    private volatile String mConnectionState = STATE_DISCONNECTED;
    private volatile NiskoDeviceController controller;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setController(NiskoDeviceController controller) {
        this.controller = controller;
    }

    public String getmConnectionState() {
        return mConnectionState;
    }

    /**
     * May be called again at any time: the manager and adapter are looked up afresh.
     */
    public boolean initialize() {
        // The manager is fetched only until the first lookup succeeds; the adapter is read again
        // on every call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Closes any earlier GATT first. The result is reported through the GATT callback.
     */
    public boolean connect(String address) {
        // initialize must have returned true first; otherwise the adapter is null and nothing is
        // attempted.
        if (mBluetoothAdapter == null || address == null) {
            Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        final BluetoothDevice device;
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; this
            // returns false instead.
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid address " + address);
            return false;
        }
        // Releasing the old GATT also clears the field. While the field is null, isCurrent accepts
        // events from the GATT that connectGatt is creating.
        close();
        // This must come after close, because close sets the state back to DISCONNECTED.
        mConnectionState = STATE_CONNECTING;
        Log.e(TAG, "connecting to " + address + " at " + System.currentTimeMillis());
        // The callback may run inside connectGatt, before the field is set: it works on the gatt
        // it is handed.
        BluetoothGatt gatt = device.connectGatt(this, false, mGattCallback);
        if (gatt == null) {
            Log.e(TAG, "connectGatt failed for " + address);
            mConnectionState = STATE_DISCONNECTED;
            return false;
        }
        mBluetoothGatt = gatt;
        return true;
    }

    /**
     * This only starts the disconnect; the GATT is closed, and the controller woken, when the
     * DISCONNECTED event arrives in the callback.
     */
    public void disconnect() {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null) {
            Log.e(TAG, "disconnect: no GATT");
            return;
        }
        gatt.disconnect();
    }

    public void close() {
        BluetoothGatt gatt = mBluetoothGatt;
        // The field is cleared before gatt.close(), so other threads stop using this GATT before
        // it is released.
        mBluetoothGatt = null;
        mConnectionState = STATE_DISCONNECTED;
        if (gatt != null) {
            gatt.close();
        }
    }

    /**
     * Writes the frame to GENERAL_CLIENT of GENERAL_SERVICE. False when there is no GATT or no
     * such characteristic.
     */
    public boolean setCharacteristicOnClientService(byte[] data) {
        BluetoothGatt gatt = mBluetoothGatt;
        BluetoothGattCharacteristic characteristic = getClientCharacteristic(gatt);
        if (characteristic == null) {
            Log.e(TAG, "write: no GATT or characteristic");
            return false;
        }
        characteristic.setValue(data);
        // true means only that the write was started; its outcome would arrive through
        // onCharacteristicWrite.
        return gatt.writeCharacteristic(characteristic);
    }

    private static BluetoothGattCharacteristic getClientCharacteristic(BluetoothGatt gatt) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(UUID.fromString(Consts.GENERAL_SERVICE));
        return service == null ? null : service.getCharacteristic(UUID.fromString(Consts.GENERAL_CLIENT));
    }

    /**
     * Events of a GATT that was replaced by a newer one are ignored (a closed GATT's callback
     * may still be called). While no GATT is held, the one being connected is accepted.
     */
    private boolean isCurrent(BluetoothGatt gatt) {
        BluetoothGatt current = mBluetoothGatt;
        return current == null || current == gatt;
    }

    private void wakeController() {
        NiskoDeviceController c = controller;
        if (c != null) {
            c.onDataReceived(-5, null, TAG);
        }
    }

    /**
     * Android calls these methods on a Bluetooth binder thread, not on the main thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e(TAG, "onConnectionStateChange status=" + status + " newState=" + newState + " at " + System.currentTimeMillis());
            if (!isCurrent(gatt)) {
                return;
            }
            // If discoverServices fails, nothing else happens here and the state stays CONNECTING
            // until a disconnect event.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Still CONNECTING until notifications are on.
                mConnectionState = STATE_CONNECTING;
                if (!gatt.discoverServices()) {
                    Log.e(TAG, "discoverServices failed");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = STATE_DISCONNECTED;
                close();
                wakeController();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.e(TAG, "onServicesDiscovered status=" + status);
            if (!isCurrent(gatt) || status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            BluetoothGattCharacteristic characteristic = getClientCharacteristic(gatt);
            if (characteristic == null) {
                Log.e(TAG, "client characteristic not found");
                return;
            }
            // setCharacteristicNotification only turns on local delivery; the descriptor write
            // below is what makes the peripheral send notifications.
            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                Log.e(TAG, "setCharacteristicNotification failed");
                return;
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null) {
                Log.e(TAG, "notification descriptor not found");
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(descriptor)) {
                Log.e(TAG, "writeDescriptor failed");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.e(TAG, "onDescriptorWrite status=" + status + " at " + System.currentTimeMillis());
            // A failed write, or a write to any other descriptor, leaves the state at CONNECTING.
            if (!isCurrent(gatt) || status != BluetoothGatt.GATT_SUCCESS
                    || !CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                return;
            }
            // The state is set before waking the controller, so a woken waiter reads CONNECTED.
            mConnectionState = STATE_CONNECTED;
            wakeController();
            NiskoDeviceController c = controller;
            if (c != null) {
                c.onDeviceReadyToCommunicate();
            }
        }

        // This two-argument overload and the three-argument one below are the older and newer
        // platform signatures; both pass their data to onNotification.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onNotification(gatt, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            onNotification(gatt, value);
        }

        private void onNotification(BluetoothGatt gatt, byte[] value) {
            NiskoDeviceController c = controller;
            if (value == null || c == null || !isCurrent(gatt)) {
                return;
            }
            // The controller gets its own copy of the payload, not the array it was handed.
            c.newRawDataReceived(Arrays.copyOf(value, value.length));
        }
    };
}
