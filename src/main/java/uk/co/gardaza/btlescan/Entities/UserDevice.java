/*
 * Holds one saved meter: its mak, a display name, a numeric password and a flag for whether it
 * should be saved. The mak and name are fixed at construction, while the password and flag can
 * change.
 */
package uk.co.gardaza.btlescan.Entities;

/**
 * A saved meter. 65535 means no password.
 */
public class UserDevice {
    private String mak;
    private String deviceName = "";
    private int password = 65535;
    private boolean shouldBeSaved = false;

    /**
     * Leaves mak null; the public constructors always set it.
     */
    private UserDevice() {
    }

    public UserDevice(String mak) {
        this.mak = mak;
    }

    public UserDevice(String mak, String name, int password) {
        this.mak = mak;
        this.deviceName = name;
        this.password = password;
    }

    public String getMak() {
        return mak;
    }

    public String getDeviceName() {
        // The three-argument constructor can store a null name; callers get an empty string
        // instead.
        return deviceName == null ? "" : deviceName;
    }

    public int getPassword() {
        return password;
    }

    public void setPassword(int password) {
        this.password = password;
    }

    public boolean isShouldBeSaved() {
        return shouldBeSaved;
    }

    public void setShouldBeSaved(boolean shouldBeSaved) {
        this.shouldBeSaved = shouldBeSaved;
    }
}
