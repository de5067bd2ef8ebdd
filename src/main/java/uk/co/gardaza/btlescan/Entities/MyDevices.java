/*
 * The user's own devices: a map from MAC address to UserDevice, saved as one Gson JSON array under
 * the MY_DEVICES preference key. getInstance keeps one shared copy loaded through App's context.
 * getNewInstance and getMynMakHashset reread storage on each call, so they only see changes that
 * have been stored. Removing or clearing devices also removes their cached models from DBHelper.
 */
package uk.co.gardaza.btlescan.Entities;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HashSet;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.DB.DBHelper;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;

public class MyDevices {
    private static MyDevices myDevices;
    private final HashMap<String, UserDevice> myDevicesMap;
    private static final String MY_DEVICES = "MY_DEVICES";

    /**
     * Rebuilds the map from storage. Null array elements are skipped, and a later duplicate MAC
     * replaces an earlier one.
     */
    public MyDevices(Context context) {
        myDevicesMap = new HashMap<>();
        Gson g = new Gson();
        UserDevice[] arr = g.fromJson(SharedPreferencesManager.getStringByKey(context, MY_DEVICES), UserDevice[].class);
        if (arr != null) {
            for (UserDevice p : arr) {
                if (p != null) {
                    myDevicesMap.put(p.getMak(), p);
                }
            }
        }
        removeEmptyDevices();
    }

    private MyDevices() {
        this(App.getContext());
    }

    public static HashSet<String> getMynMakHashset(Context context) {
        HashSet<String> hashSet = new HashSet<>();
        for (String key : getNewInstance(context).myDevicesMap.keySet()) {
            hashSet.add(key);
        }
        return hashSet;
    }

    /**
     * Drops entries keyed by an empty string or null.
     */
    private void removeEmptyDevices() {
        if (myDevicesMap != null && myDevicesMap.size() != 0) {
            myDevicesMap.remove("");
            myDevicesMap.remove(null);
        }
    }

    public static MyDevices getInstance() {
        if (myDevices == null) {
            myDevices = new MyDevices();
        }

        return myDevices;
    }

    public static MyDevices getNewInstance(Context context) {
        return new MyDevices(context);
    }

    public boolean isDeviceMyn(String mak) {
        return myDevicesMap.containsKey(mak);
    }

    /**
     * A null array clears the map and deletes the stored key. Otherwise each given MAC is added,
     * replacing any existing UserDevice for that MAC, and no other entries are removed.
     */
    public boolean setFilterDevices(String[] macDevices, Context context) {
        boolean write = true;
        if (macDevices == null) {
            myDevicesMap.clear();
            return SharedPreferencesManager.removeByKey(context, MY_DEVICES);
        } else {
            for (String mac : macDevices) {
                myDevicesMap.put(mac, new UserDevice(mac));
            }
            removeEmptyDevices();
            write = store();
        }
        return write;
    }


    public boolean addDeviceToMyn(String mac) {

        myDevicesMap.put(mac, new UserDevice(mac));
        return store();
    }

    /**
     * An empty map deletes the stored key instead of writing an empty array.
     */
    private boolean store() {
        boolean write = true;
        if (myDevicesMap.size() == 0) {
            return SharedPreferencesManager.removeByKey(App.getContext(), MY_DEVICES);
        } else {
            write = SharedPreferencesManager.writeKeyValue(App.getContext(), MY_DEVICES, new Gson().toJson(myDevicesMap.values()));
        }
        return write;
    }

    public HashMap<String, UserDevice> getMyDevices() {
        return myDevicesMap;
    }

    /**
     * With save false, the device is only added in memory and false is returned without writing.
     */
    public boolean addDevice(boolean save, UserDevice device) {
        Log.e("MY DEVICES", "add " + device.getMak());
        myDevicesMap.put(device.getMak(), device);

        return save && store();
    }

    /**
     * Also deletes the device's cached model from DBHelper, in memory and in storage.
     */
    public void removeDevice(String mak) {
        myDevicesMap.remove(mak);
        DBHelper.getInstance().remove(mak);
        store();
    }

    public void cleanup() {
        myDevicesMap.clear();
        DBHelper.getInstance().cleanup();
        store();
    }

    public UserDevice getDevice(String mak) {
        return myDevicesMap.get(mak);
    }

    @Override
    public String toString() {
        return "MyDevices{" +
                "myDevicesMap=" + myDevicesMap +
                '}';
    }

    /**
     * The MAC must already be present; otherwise get returns null and the call throws
     * NullPointerException.
     */
    public void changePasswordDevice(String mak, int password, boolean shouldBeSaved) {
        myDevicesMap.get(mak).setShouldBeSaved(shouldBeSaved);
        myDevicesMap.get(mak).setPassword(password);
        store();
    }

    /**
     * The new entry is flagged for saving only when saving is requested and the password differs
     * from the current one. For example, requesting a save with the unchanged password 1234 stores
     * shouldBeSaved as false. The MAC must already be present.
     */
    public UserDevice changeUserDevice(String mak, String name, int password, boolean shouldBeSaved) {
        UserDevice u = new UserDevice(mak, name, password);
        u.setShouldBeSaved(shouldBeSaved && password != myDevicesMap.get(mak).getPassword());
        myDevicesMap.put(mak, u);
        store();
        return u;
    }
}
