// Stand-in for the meter (a device, not rebuilt): a plain stand-in for one water meter inside
// Robolectric's Bluetooth adapter, played with public shadows only. It advertises its name and
// readings, and answers the 20-byte GATT frames the app writes from registers it keeps in memory.
// Robolectric resets the adapter and its devices between tests: create the stand-in in each test.
package uk.co.gardaza.btlescan.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import uk.co.gardaza.btlescan.Entities.Consts;

import static org.robolectric.Shadows.shadowOf;

public class MeterStandIn {
    private static final String TAG = MeterStandIn.class.getSimpleName();

    /** Alert status bits, as the advertisement carries them (low byte first). */
    public static final int ALERT_UNDERFLOW = 0x0001;
    public static final int ALERT_OPEN_NO_FLOW = 0x0002;
    public static final int ALERT_CLOSED_WITH_FLOW = 0x0040;
    public static final int ALERT_LEAK = 0x0100;
    public static final int ALERT_OVERFLOW = 0x8000;

    private static final UUID SERVICE = UUID.fromString(Consts.GENERAL_SERVICE);
    private static final UUID CLIENT = UUID.fromString(Consts.GENERAL_CLIENT);
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** A radio link's round trip: the reply comes this long after the frame is written. */
    private static final long ROUND_TRIP_MS = 15;
    private static final Charset NAME_CHARSET = Charset.forName("ISO-8859-8");
    private static final int FRAME = 20;
    private static final int PROGRAMS = 20;
    private static final int FRAME_ID = 0x01;
    private static final int RSSI = -60;

    private final String name;
    private final String mac;
    private final long meterId;
    private final BluetoothDevice device;
    private final ExecutorService binder;

    private int meterType = 1;
    private int factorIndex = 4;
    private int units = 0x11;
    private long reading = 123456;
    private int flow = 0;
    private int alertStatus = 0;
    private int password = 65535;
    private String deviceName = "";
    private int[] dailyLog;
    private int[] longLog;
    private final Map<Integer, byte[]> registers = new HashMap<>();
    private final Map<Integer, byte[]> programs = new HashMap<>();
    private final List<byte[]> received = new ArrayList<>();
    private int answered = Integer.MAX_VALUE;
    private CountDownLatch held;

    /**
     * @param name the advertised name: NWW, NUU, NCC, NVV, NBLEW, NCelW, NUltr or NBLEV
     * @param mac the device address, e.g. "C0:FF:EE:00:00:01"
     */
    public MeterStandIn(String name, String mac, long meterId) {
        this.name = name;
        this.mac = mac;
        this.meterId = meterId;
        binder = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "meter " + mac);
            t.setDaemon(true);
            return t;
        });
        dailyLog = new int[21];
        for (int i = 0; i < dailyLog.length; i++) {
            dailyLog[i] = 400 + (int) ((meterId + i * 37) % 300);
        }
        longLog = dailyLog.clone();
        prefill();
        device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                connect(gatt);
            }
        });
    }

    /** Bluetooth on and LE present (both are off by default). */
    public static BluetoothAdapter turnBluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = adapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Stops the stand-in's thread; later app callbacks are dropped. */
    public void shutdown() {
        binder.shutdownNow();
    }

    /**
     * Holds the link, as a slow radio link does: what the meter hands the app (the connection, the
     * replies) waits, in order, until release(). The app's own calls never wait.
     */
    public synchronized void hold() {
        if (held != null) {
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        held = latch;
        try {
            binder.execute(() -> {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    Log.e(TAG, mac + " link released by shutdown");
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, mac + " is shut down");
        }
    }

    /** The meter answers only its first n frames, as one that goes out of range mid-session. */
    public synchronized void answerOnly(int n) {
        answered = n;
    }

    /** Lets what waits since hold() reach the app. */
    public synchronized void release() {
        if (held != null) {
            held.countDown();
            held = null;
        }
    }

    /*-------------------------------------- advertising ----------------------------------------*/

    /** One advertisement: onLeScan on every scan callback registered now. */
    public void advertise() {
        byte[] record = scanRecord();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, RSSI, record.clone());
        }
    }

    /**
     * The 62 bytes Android hands to onLeScan: a flags structure, the name structure (length, type
     * 0x09, name: the app reads [3] as the name length and trims the type byte off), then the
     * manufacturer structure (length, type 0xFF) whose data is the payload: frame id, meter id
     * (4, low byte first), accumulator (4, high byte first), units (flow << 4 | count), factor
     * index, type, flow (2, high byte first), alert status (2, low byte first).
     */
    public synchronized byte[] scanRecord() {
        byte[] nameBytes = name.getBytes(NAME_CHARSET);
        byte[] record = new byte[62];
        int i = 0;
        record[i++] = 2;
        record[i++] = 0x01;
        record[i++] = 0x06;
        record[i++] = (byte) (nameBytes.length + 1);
        record[i++] = 0x09;
        System.arraycopy(nameBytes, 0, record, i, nameBytes.length);
        i += nameBytes.length;
        record[i++] = 17;
        record[i++] = (byte) 0xFF;
        record[i] = (byte) FRAME_ID;
        putLow(record, i + 1, meterId, 4);
        putHigh(record, i + 5, reading, 4);
        record[i + 9] = (byte) units;
        record[i + 10] = (byte) factorIndex;
        record[i + 11] = (byte) meterType;
        putHigh(record, i + 12, flow, 2);
        putLow(record, i + 14, alertStatus, 2);
        return record;
    }

    /*----------------------------------------- GATT --------------------------------------------*/

    private void connect(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic client = new BluetoothGattCharacteristic(CLIENT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        client.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(client);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(client);
        shadowOf(gatt).setGattCallback(new Relay(gatt, shadowOf(gatt).getGattCallback()));
        shadowOf(gatt).notifyConnection(mac);
    }

    /**
     * Takes the shadow's calls (made inside the app's own call) and hands them to the app's
     * callback on the stand-in's one thread, in order, as a phone's binder thread does. Nothing
     * reaches a GATT the app has closed.
     */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private volatile boolean notifying;

        Relay(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        private void post(final Runnable call) {
            try {
                binder.execute(() -> {
                    if (shadowOf(gatt).isClosed()) {
                        return;
                    }
                    try {
                        call.run();
                    } catch (Throwable e) {
                        Log.e(TAG, "app callback failed", e);
                        e.printStackTrace();
                    }
                });
            } catch (RejectedExecutionException e) {
                Log.e(TAG, mac + " is shut down");
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            if (CLIENT_CONFIG.equals(descriptor.getUuid()) && value != null) {
                notifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            post(() -> app.onDescriptorRead(g, descriptor, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            post(() -> app.onCharacteristicRead(g, ch, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            post(() -> app.onReadRemoteRssi(g, value, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            post(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue();
            final byte[] frame = value == null ? new byte[0] : value.clone();
            post(() -> {
                app.onCharacteristicWrite(g, ch, status);
                try {
                    Thread.sleep(ROUND_TRIP_MS);
                } catch (InterruptedException e) {
                    return;
                }
                byte[] reply = answer(frame);
                if (reply != null && notifying) {
                    // As Android 13+ does: the value is set on the characteristic and handed
                    // over; the callback's default passes it on to the deprecated form.
                    ch.setValue(reply);
                    app.onCharacteristicChanged(g, ch, reply.clone());
                }
            });
        }
    }

    /*--------------------------------------- registers -----------------------------------------*/

    private void prefill() {
        byte[] settings = zeroFrame(0x03);
        registers.put(0x03, settings);

        byte[] general = zeroFrame(0x04);
        putLow(general, 4, 16384, 2);   // pulse width, ticks of 1/32768 s
        general[16] = 24;               // log interval
        general[17] = 1;                // software version
        general[19] = 1;                // hardware version
        registers.put(0x04, general);

        registers.put(0x05, zeroFrame(0x05));

        byte[] ble = zeroFrame(0x06);
        putLow(ble, 1, 3276, 2);        // beacon interval
        ble[3] = 6;                     // connect timeout
        ble[4] = 5;                     // beacon update interval
        ble[5] = 3;                     // tries
        ble[6] = (byte) 240;            // reset interval
        registers.put(0x06, ble);

        registers.put(0x0E, zeroFrame(0x0E));

        byte[] apn = zeroFrame(0x11);
        byte[] text = "internet".getBytes(NAME_CHARSET);
        System.arraycopy(text, 0, apn, 1, text.length);
        registers.put(0x11, apn);
        registers.put(0x12, zeroFrame(0x12));

        for (int n = 0; n < PROGRAMS; n++) {
            programs.put(n, emptyProgram(n));
        }
    }

    /**
     * The reply to one written frame, or null. A read (opcode below 0x80) answers the register
     * under the read opcode; a write (opcode with 0x80 set) stores the frame over the register
     * (opcode & 0x7F) and echoes what the meter now holds under the write opcode.
     */
    private synchronized byte[] answer(byte[] frame) {
        if (frame.length == 0) {
            return null;
        }
        received.add(frame.clone());
        if (received.size() > answered) {
            return null;
        }
        int op = frame[0] & 0xFF;
        int number = frame.length > 1 ? frame[1] & 0xFF : 0;
        int reg = op & 0x7F;
        byte[] reply;
        if ((op & 0x80) != 0) {
            reply = store(reg, frame);
        } else if (reg == 0x07) {
            reply = program(number);
        } else if (reg == 0x0C || reg == 0x0D) {
            reply = logPacket(reg == 0x0C ? dailyLog : longLog, number);
        } else {
            reply = register(reg);
            if (frame.length > 1 && matchedByNumber(reg)) {
                reply[1] = frame[1];
            }
        }
        reply[0] = frame[0];
        Log.e(TAG, mac + " got " + hex(frame) + " answers " + hex(reply));
        return reply;
    }

    /** Reads the app matches on the opcode alone; the others must carry the asked number at [1]. */
    private static boolean matchedByNumber(int op) {
        switch (op) {
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x0E:
            case 0x08:
            case 0x11:
            case 0x12:
            case 0x16:
                return false;
            default:
                return true;
        }
    }

    private byte[] store(int reg, byte[] frame) {
        byte[] held = reg == 0x07 ? program(frame.length > 1 ? frame[1] & 0xFF : 0) : register(reg);
        System.arraycopy(frame, 0, held, 0, Math.min(frame.length, FRAME));
        if (reg == 0x07) {
            programs.put(held[1] & 0xFF, held.clone());
            return held;
        }
        registers.put(reg, held.clone());
        switch (reg) {
            case 0x04:
                factorIndex = held[1] & 0xFF;
                units = held[2] & 0xFF;
                reading = getLow(held, 7, 4);
                break;
            case 0x05:
                // the reset error flags: a bit written 0 clears that alert
                alertStatus &= (int) getLow(held, 1, 2);
                break;
            case 0x06:
                password = (int) getLow(held, 7, 2);
                deviceName = new String(held, 9, FRAME - 9, NAME_CHARSET).replace('\0', ' ').trim();
                break;
        }
        return held;
    }

    /**
     * A copy of the frame the meter holds for a register (opcode & 0x7F; 0xFF where unset), with
     * its live values: general settings (4) carry factor, units and reading, alert settings (5)
     * the alert bits as reset error flags, BLE parameters (6) the password and name.
     */
    public synchronized byte[] register(int opcode) {
        int reg = opcode & 0x7F;
        byte[] stored = registers.get(reg);
        byte[] frame = stored == null ? unsetFrame(reg) : stored.clone();
        switch (reg) {
            case 0x04:
                frame[1] = (byte) factorIndex;
                frame[2] = (byte) units;
                putLow(frame, 7, reading, 4);
                break;
            case 0x05:
                putLow(frame, 1, alertStatus, 2);
                break;
            case 0x06:
                putLow(frame, 7, password, 2);
                Arrays.fill(frame, 9, FRAME, (byte) 0);
                byte[] nameBytes = deviceName.getBytes(NAME_CHARSET);
                System.arraycopy(nameBytes, 0, frame, 9, Math.min(nameBytes.length, FRAME - 9));
                break;
        }
        return frame;
    }

    /** A copy of program n as the meter holds it (status read 7 answers the same frame). */
    public synchronized byte[] program(int number) {
        byte[] stored = programs.get(number);
        byte[] frame = stored == null ? emptyProgram(number) : stored.clone();
        frame[0] = 0x07;
        frame[1] = (byte) number;
        return frame;
    }

    /** Program frame[1] as the meter holds it: the 20-byte frame (its status at [15]). */
    public synchronized void setProgram(byte[] frame) {
        programs.put(frame[1] & 0xFF, frame.clone());
    }

    /**
     * Packet n (from 1) of a log: {op, n, packets, eight values of 2 bytes, low byte first},
     * newest day first, and 0x7F 0x7F after the last day (so there is always room for it).
     */
    private static byte[] logPacket(int[] days, int packet) {
        int packets = days.length / 8 + 1;
        byte[] frame = unsetFrame(0);
        frame[1] = (byte) packet;
        frame[2] = (byte) packets;
        for (int i = 0; i < 8; i++) {
            int day = (packet - 1) * 8 + i;
            if (day >= 0 && day < days.length) {
                putLow(frame, 3 + 2 * i, days[day], 2);
            } else if (day == days.length) {
                frame[3 + 2 * i] = 0x7F;
                frame[4 + 2 * i] = 0x7F;
            }
        }
        return frame;
    }

    /** Empty program: opcode 7, its number, 0xFF, and status 0xFA (low bits 10: empty). */
    private static byte[] emptyProgram(int number) {
        byte[] frame = unsetFrame(0x07);
        frame[1] = (byte) number;
        frame[15] = (byte) 0xFA;
        return frame;
    }

    private static byte[] unsetFrame(int op) {
        byte[] frame = new byte[FRAME];
        Arrays.fill(frame, (byte) 0xFF);
        frame[0] = (byte) op;
        return frame;
    }

    private static byte[] zeroFrame(int op) {
        byte[] frame = new byte[FRAME];
        frame[0] = (byte) op;
        return frame;
    }

    private static void putLow(byte[] to, int at, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            to[at + i] = (byte) (value >> (8 * i));
        }
    }

    private static void putHigh(byte[] to, int at, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            to[at + bytes - 1 - i] = (byte) (value >> (8 * i));
        }
    }

    private static long getLow(byte[] from, int at, int bytes) {
        long value = 0;
        for (int i = bytes - 1; i >= 0; i--) {
            value = (value << 8) | (from[at + i] & 0xFF);
        }
        return value;
    }

    private static String hex(byte[] frame) {
        StringBuilder s = new StringBuilder();
        for (byte b : frame) {
            s.append(String.format("%02X", b & 0xFF));
        }
        return s.toString();
    }

    /*------------------------------------ values of its own ------------------------------------*/

    /** Every frame the app wrote, in order. */
    public synchronized List<byte[]> receivedFrames() {
        List<byte[]> copy = new ArrayList<>();
        for (byte[] frame : received) {
            copy.add(frame.clone());
        }
        return copy;
    }

    public String getMac() {
        return mac;
    }

    public synchronized int getPassword() {
        return password;
    }

    /** The password held in its BLE parameters (65535: none). */
    public synchronized void setPassword(int password) {
        this.password = password;
    }

    public synchronized String getDeviceName() {
        return deviceName;
    }

    /** The name held in its BLE parameters (at most 11 characters). */
    public synchronized void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public synchronized long getReading() {
        return reading;
    }

    /** The accumulator in counts; the app shows counts * factor / 1000. */
    public synchronized void setReading(long reading) {
        this.reading = reading;
    }

    public synchronized void setFlow(int flow) {
        this.flow = flow;
    }

    public synchronized int getAlertStatus() {
        return alertStatus;
    }

    /** ALERT_* bits, or-ed. */
    public synchronized void setAlertStatus(int alertStatus) {
        this.alertStatus = alertStatus;
    }

    /** Index into the factor table (4: 1.0, 2: 0.01). */
    public synchronized void setFactorIndex(int factorIndex) {
        this.factorIndex = factorIndex;
    }

    public synchronized int getUnits() {
        return units;
    }

    /** Flow unit in the high nibble (1 M3H, 2 GPM, 3 CFS, 4 LS), count unit in the low (1 m3, 2 gal, 3 cuf, 4 af). */
    public synchronized void setUnits(int units) {
        this.units = units;
    }

    public synchronized int[] getDailyLog() {
        return dailyLog.clone();
    }

    /** Daily consumption in counts, newest day first (log 12). */
    public synchronized void setDailyLog(int... counts) {
        dailyLog = counts.clone();
    }

    /** The long log (13), newest first; the daily values unless set. */
    public synchronized void setLongLog(int... counts) {
        longLog = counts.clone();
    }
}
