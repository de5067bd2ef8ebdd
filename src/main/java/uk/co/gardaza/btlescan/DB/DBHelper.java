/*
 * In-memory cache of NiskoDeviceModel objects keyed by MAC address. It is mirrored to
 * SharedPreferences as Gson JSON, under keys made of the "_id" prefix plus the MAC. The single
 * instance loads on first use. It keeps only stored entries that are recent enough and still in
 * MyDevices, and deletes the rest from storage. update, remove and cleanup change the map and the
 * stored copy together.
 */
package uk.co.gardaza.btlescan.DB;

import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceModel;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;

public class DBHelper {


    /**
     * Key prefix that marks device entries among all stored preferences.
     */
    public static final String _id = "_id";
    private static DBHelper dbHelper;

    private final Map<String, NiskoDeviceModel> db;

    private DBHelper() {
        db = new HashMap<>();
        retrieveDataFromStorage();
    }

    public static DBHelper getInstance() {
        if (dbHelper == null) {
            dbHelper = new DBHelper();
        }
        return dbHelper;
    }

    /**
     * Reads every stored preference. Keys without the prefix are skipped and left in storage.
     */
    private void retrieveDataFromStorage() {

        Map<String, ?> keys = SharedPreferencesManager.getAllEntries();
        MyDevices myDevices = MyDevices.getInstance();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {

            if (entry.getKey().startsWith(_id)) {
                Log.e("map values", entry.getKey());
                Gson g = new Gson();
                // An entry is kept only if at most Consts.TIME_TO_FORGET_FROM_DB milliseconds have
                // passed since its updated time and its MAC is still in MyDevices. A value that is
                // not valid JSON for the model makes Gson throw here.
                NiskoDeviceModel model = g.fromJson(entry.getValue().toString(), NiskoDeviceModel.class);

                //Entry was forgotten or this is no more 'MY DEVICE', do not put in db.
                if ((System.currentTimeMillis() - model.getNiskoDeviceGeneralData().getUpdatedTime()) <= Consts.TIME_TO_FORGET_FROM_DB
                        && myDevices.getDevice(model.getNiskoDeviceGeneralData().getMak()) != null) {
                    db.put(generateMACFromKey(entry.getKey()), model);
                    continue;
                }
                //remove from preferences storage.
                SharedPreferencesManager.removeByKey(App.getContext(), entry.getKey());
            }
        }
    }

    /**
     * Returns the live map, not a copy, so changes made through it bypass storage.
     */
    public Map<String, NiskoDeviceModel> getDB() {
        return db;
    }

    public static String generateKeyFromMAC(String mak) {
        return _id + mak;
    }

    /**
     * Removes every occurrence of the prefix; for example "_idAA:BB" gives "AA:BB".
     */
    public static String generateMACFromKey(String key) {
        return key.replace(_id, "");
    }

    /**
     * Replaces any existing entry for the same MAC, both in memory and in storage.
     */
    public void update(NiskoDeviceModel niskoDeviceModel) {
        Log.e("DB", "put " + niskoDeviceModel.getNiskoDeviceGeneralData().getMak());
        db.put(niskoDeviceModel.getNiskoDeviceGeneralData().getMak(), niskoDeviceModel);
        store(niskoDeviceModel);
    }

    private void store(NiskoDeviceModel niskoDeviceModel) {

        Gson g = new Gson();
        SharedPreferencesManager.writeKeyValue(App.getContext(), generateKeyFromMAC(niskoDeviceModel
                .getNiskoDeviceGeneralData().getMak()), g.toJson(niskoDeviceModel));

    }

    public void remove(String mak) {
        db.remove(mak);
        SharedPreferencesManager.removeByKey(App.getContext(), generateKeyFromMAC(mak));
    }

    public boolean exist(String mak) {
        return db.containsKey(mak);
    }

    /**
     * Deletes the stored keys only for devices currently in the map, then empties the map.
     */
    public void cleanup() {

        for (String mak : db.keySet()) {
            SharedPreferencesManager.removeByKey(App.getContext(), generateKeyFromMAC(mak));
        }
        db.clear();
    }
}
