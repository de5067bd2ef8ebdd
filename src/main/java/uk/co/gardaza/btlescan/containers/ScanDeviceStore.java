/*
 * Keeps one process-wide map of devices, filled from the database when the store is first built
 * and then from live scan results. Live scan results replace existing entries, while stored
 * devices never overwrite one. getDeviceList splits the map into devices listed in MyDevices and
 * all others, sorted by device ID. getDeviceCursor wraps that list for cursor-based views, and
 * getListAsCsv renders the user's devices as CSV.
 */
package uk.co.gardaza.btlescan.containers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceModel;
import uk.co.gardaza.btlescan.Entities.UserDevice;
import uk.co.gardaza.btlescan.util.CsvWriterHelper;
import uk.co.gardaza.btlescan.util.TimeFormatter;
import uk.co.gardaza.btlescan.util.Utils;
import uk.co.gardaza.easycursor.objectcursor.EasyObjectCursor;

public class ScanDeviceStore {

    /**
     * Created lazily by the first getInstance call and reused afterwards.
     */
    private static ScanDeviceStore deviceStore;
    /**
     * Keyed by the Bluetooth address for scanned devices and by getMak() for stored ones, so both
     * must use the same form for the entries to line up.
     */
    private final Map<String, NiskoDeviceGeneralData> allDevicesMap = new HashMap<>();

    public static ScanDeviceStore getInstance() {
        if (deviceStore == null) {
            deviceStore = new ScanDeviceStore();
        }
        return deviceStore;
    }

    private ScanDeviceStore() {
        reset();
        // Runs after reset, so the map starts empty and then holds every stored device.
        addDBDevicesToStore();
    }

    private void addDBDevicesToStore() {
        for (NiskoDeviceModel d : App.getDbHelper().getDB().values())
            addOfflineDevice(d.getNiskoDeviceGeneralData());
    }

    public boolean addOnlineDevice(final BluetoothDevice device, final byte[] scanRecord, final int rssi) {
        // Returns false for devices the protocol check rejects, and they never enter the map.
        if (!NiskoDeviceBLEProtocol.isNiskoDevice(device)) return false;
        // Replaces any earlier entry for the address, including one loaded from the database.
        allDevicesMap.put(device.getAddress(), new NiskoDeviceGeneralData(device.getAddress(), scanRecord, rssi));
        return true;
    }

    public boolean addOfflineDevice(NiskoDeviceGeneralData niskoDeviceGeneralData) {
        // Null input or an address already present returns false, so stored data never replaces a
        // scanned entry.
        if (niskoDeviceGeneralData == null || allDevicesMap.containsKey(niskoDeviceGeneralData.getMak()))
            return false;
        allDevicesMap.put(niskoDeviceGeneralData.getMak(), niskoDeviceGeneralData);
        return true;
    }

    public void reset() {
        allDevicesMap.clear();
    }

    public EasyObjectCursor<NiskoDeviceGeneralData> getDeviceCursor(final boolean isMyDevice) {
        Log.e("EasyObjectCursor", "GetDeviceCursor called " + System.currentTimeMillis());
        // Rebuilds the list on each call, so the cursor is a snapshot.
        return new EasyObjectCursor<NiskoDeviceGeneralData>(NiskoDeviceGeneralData.class, getDeviceList(isMyDevice), "mak");
    }

    public List<NiskoDeviceGeneralData> getDeviceList(final boolean isMyDevice) {
        List<NiskoDeviceGeneralData> list = new ArrayList<>();
        if (isMyDevice) {
            for (UserDevice userDevice : MyDevices.getInstance().getMyDevices().values()) {
                NiskoDeviceGeneralData tmp = allDevicesMap.get(userDevice.getMak());
                if (tmp != null) {
                    // mergeUserDevice changes the object held in the map, so merged user data
                    // stays with that entry after this call.
                    tmp.mergeUserDevice(userDevice);
                    list.add(tmp);
                }
            }
        } else {
            list.addAll(allDevicesMap.values());
            //remove all devices that is userDevices
            for (String mak : MyDevices.getInstance().getMyDevices().keySet())
                list.remove(allDevicesMap.get(mak));
        }
        // Ascending by device ID; Collections.sort is stable, so ties keep the map's iteration
        // order.
        Collections.sort(list, new Comparator<NiskoDeviceGeneralData>() {
            @Override
            public int compare(NiskoDeviceGeneralData lhs, NiskoDeviceGeneralData rhs) {
                return Long.compare(lhs.getmDeviceID(), rhs.getmDeviceID());
            }
        });
        return list;
    }

    private String getListAsCsv() {
        // Only the user's devices are exported.
        final List<NiskoDeviceGeneralData> list = getDeviceList(true);
        final StringBuilder csv = new StringBuilder();

        csv
                .append(CsvWriterHelper.addStuff("mac"))
                .append(CsvWriterHelper.addStuff("name"))
                .append(CsvWriterHelper.addStuff("firstTimestamp"))
                .append(CsvWriterHelper.addStuff("firstRssi"))
                .append(CsvWriterHelper.addStuff("currentTimestamp"))
                .append(CsvWriterHelper.addStuff("currentRssi"))
                .append(CsvWriterHelper.addStuff("adRecord"))
                .append(CsvWriterHelper.addStuff("iBeacon"))
                .append('\n');

        for (final NiskoDeviceGeneralData device : list) {
            csv
                    .append(CsvWriterHelper.addStuff(device.getMak()))
                    .append(CsvWriterHelper.addStuff(device.getmInternNameDevice()))
                    .append(CsvWriterHelper.addStuff(TimeFormatter.getIsoDateTime(device.getUpdatedTime())))
                    .append(CsvWriterHelper.addStuff(device.getRssi()))
                    .append(CsvWriterHelper.addStuff(TimeFormatter.getIsoDateTime(device.getUpdatedTime())))
                    .append(CsvWriterHelper.addStuff(device.getRssi()))
                    .append(CsvWriterHelper.addStuff(Utils.bytesToHex(device.getmRawData())))
                    .append(CsvWriterHelper.addStuff(""))
                    .append('\n');
        }
        return csv.toString();
    }

    public void shareDataAsEmail(final Context context) {
    }

    /**
     * Writes the text and always closes the writer in finally, so the returned writer is already
     * closed. It is null if opening failed. IOExceptions are printed, not thrown.
     */
    private static FileWriter generateFile(final File file, final String text) {
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file);
            fileWriter.append(text);
            fileWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileWriter != null)
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return fileWriter;
    }

    public void removeDevice(String mak) {
        // Removing an absent address does nothing, and a later scan can add the device again.
        allDevicesMap.remove(mak);
    }
}
