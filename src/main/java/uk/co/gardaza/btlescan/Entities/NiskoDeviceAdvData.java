/*
 * Pairs a device's general data with a lastSent timestamp that callers read and update through the
 * setters; the constructor stores only the general data.
 */
package uk.co.gardaza.btlescan.Entities;

/**
 * One sighting of a device's advertisement, with the time it was last sent on.
 */
public class NiskoDeviceAdvData {
    private NiskoDeviceGeneralData niskoDeviceGeneralData;
    /**
     * Stays 0 until setLastSent is called; the class never reads a clock itself.
     */
    private long lastSent = 0;

    public NiskoDeviceAdvData(NiskoDeviceGeneralData niskoDeviceGeneralData, int rssi) {
        this.niskoDeviceGeneralData = niskoDeviceGeneralData;
    }

    public NiskoDeviceGeneralData getNiskoDeviceGeneralData() {
        return niskoDeviceGeneralData;
    }

    public void setNiskoDeviceGeneralData(NiskoDeviceGeneralData niskoDeviceGeneralData) {
        this.niskoDeviceGeneralData = niskoDeviceGeneralData;
    }

    public long getLastSent() {
        return lastSent;
    }

    public void setLastSent(long lastSent) {
        this.lastSent = lastSent;
    }
}
