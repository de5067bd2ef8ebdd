/*
 * Holds one KeyProcessor per opcode, so that incoming replies can be routed to the process that
 * asked for them. setDefaultProcess builds the standard process for a known read opcode the first
 * time it is requested and reuses it afterwards. getProcess looks one up for routing, and treats
 * an alert write reply as belonging to the alert read process. executeProcess runs a process
 * synchronously by calling start and then blocking until close or a timeout. cleanup closes every
 * stored process and empties the map.
 */
package uk.co.gardaza.btlescan.processes;

import android.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;

public class NiskoDeviceProcessMap {
    private static final String TAG = NiskoDeviceProcessMap.class.getSimpleName();
    /**
     * A synchronized map because processes are added from callers and looked up on the reply path.
     */
    private Map<Integer, KeyProcessor> mMap;

    public NiskoDeviceProcessMap() {

        mMap = Collections.synchronizedMap(new HashMap<Integer, KeyProcessor>(5));
    }

    public KeyProcessor getProcess(int opcode) {
        switch (opcode) {
            case NiskoDeviceBLEProtocol.ALERT_PARAMS_WRITE_op:
                // Alert write replies go to the alert read process, which is the process that owns
                // the alert exchange.
                opcode = NiskoDeviceBLEProtocol.ALERT_PARAMS_READ_op;
                break;
        }
        return mMap.get(opcode);
    }

    public KeyProcessor setDefaultProcess(int opcode) {
        Log.e(TAG, "ProcessMap request at " + System.currentTimeMillis() + "  size = " + mMap.size());

        if (!mMap.containsKey(opcode)) {
            switch (opcode) {
                // The write opcode only redirects the final lookup to the read key and creates
                // nothing, so it returns the alert read process only if one was already stored,
                // otherwise null.
                case NiskoDeviceBLEProtocol.ALERT_PARAMS_WRITE_op:
                    opcode = NiskoDeviceBLEProtocol.ALERT_PARAMS_READ_op;
                    break;
                case NiskoDeviceBLEProtocol.ALERT_PARAMS_READ_op: {
                    Log.e(TAG, "PUT AlertSettingsParamsDeviceProcess");
                    mMap.put(opcode, new BaseSingleRequestProcess((byte) opcode, "Alert Settings Params"));
                    break;
                }
                case NiskoDeviceBLEProtocol.PARAMS_READ_op: {
                    Log.e(TAG, "PUT SettingsParamsDeviceProcess");
                    mMap.put(opcode, new BaseSingleRequestProcess((byte) opcode, "Settings Params Device"));
                    break;
                }

                case NiskoDeviceBLEProtocol.GENERAL_SETTINGS_READ_op: {
                    Log.e(TAG, "PUT BaseSettingsProcess");
                    mMap.put(opcode, new BaseSingleRequestProcess((byte) opcode, "Base Settings"));
                    break;
                }

                case NiskoDeviceBLEProtocol.BLE_COMM_READ_op: {
                    Log.e(TAG, "PUT BLESettingsProcess");
                    mMap.put(opcode, new BLEDeviceParams((byte) opcode, "BLE Settings"));
                    break;
                }
                case NiskoDeviceBLEProtocol.LOGGER_READ_op: {
                    Log.e(TAG, "PUT LogProcess");
                    // The daily and long log opcodes both map to LogProcess, whose constructor
                    // picks the name from the opcode.
                    mMap.put(opcode, new LogProcess((byte) opcode));
                    break;
                }
                case NiskoDeviceBLEProtocol.PROGRAMS_READ_op: {
                    Log.e(TAG, "PUT ProgramProcess");
                    mMap.put(opcode, new ProgramProcess((byte) opcode));
                    break;
                }
                case NiskoDeviceBLEProtocol.DAILY_LOGGER_READ_op: {
                    Log.e(TAG, "PUT Long LogProcess");
                    mMap.put(opcode, new LogProcess((byte) opcode));
                    break;
                }
                case 14: {
                    Log.e(TAG, "PUT FlowLimitsSettingsProcess");
                    mMap.put(opcode, new BaseSingleRequestProcess((byte) opcode, "Flow Control Settings"));
                    break;
                }
            }
        }
        Log.e(TAG, "ProcessMap response at " + System.currentTimeMillis() + " size = " + mMap.size());
        // Opcodes with no case and no stored entry return null, so callers must check before using
        // the result.
        return mMap.get(opcode);
    }

    public void setProcess(int opcode, KeyProcessor handler) {
        mMap.put(opcode, handler);
    }

    public void setProcess(KeyProcessor handler) {
        // The byte opcode is widened to int, so an opcode byte above 0x7f becomes a negative key
        // that will not match a positive opcode lookup.
        mMap.put((int) handler.opcode, handler);
    }

    public void cleanup() {
        try {
            // The map's own lock is held while iterating, as a synchronized map requires.
            synchronized (mMap) {
                Iterator<KeyProcessor> iterator = mMap.values().iterator();
                while (iterator.hasNext()) {
                    KeyProcessor handler = iterator.next();
                    if (handler != null) {
                        // Each process is closed first, which sets the shared event, so a caller
                        // blocked in executeProcess is released before the map is emptied.
                        handler.close();
                    }
                }
                mMap.clear();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Collection<KeyProcessor> getAllProcess() {
        // Returns the live synchronized view; a caller must hold the map's lock while iterating
        // it.
        return mMap.values();
    }

    public void remove(KeyProcessor handler) {
        // Removing through the values view drops the first entry that maps to this handler.
        mMap.values().remove(handler);
    }

    /**
     * Blocks the calling thread, so the reply has to reach process, and then close, from another
     * thread. The timeout is multiple × 3500, for example 3 × 3500 = 10500. The result is whatever
     * success holds at the end, including after a timeout.
     */
    public static boolean executeProcess(KeyProcessor handler, int multiple) {
        Log.e(TAG, handler.getName() + " START: " + System.currentTimeMillis());
        handler.start();
        handler.waitForProcessToEnd(multiple * 3500L);
        Log.e(TAG, handler.getName() + " END: " + System.currentTimeMillis() + " success = " + handler.isSuccess());
        return handler.isSuccess();
    }

    public static boolean executeProcess(KeyProcessor handler) {
        return executeProcess(handler, 3);
    }
}
