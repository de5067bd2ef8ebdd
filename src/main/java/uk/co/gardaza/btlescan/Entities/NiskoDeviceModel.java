/*
 * Gathers every state object kept for one device in a single holder. The no-argument constructor
 * calls init, which creates a fresh instance of each part and fills the program list with one
 * empty program per slot up to PROGRAM_NUMBER_ADAPTER.getMAX_PROGRAMS(). The five-argument
 * constructor sets only the parts passed to it and leaves the rest null. cleanup resets the
 * general data, logger and alert config to new objects, nulls five other parts and leaves the BLE
 * and calibration parts as they are. Calling init again restores a fully populated model.
 */
package uk.co.gardaza.btlescan.Entities;

import java.util.ArrayList;
import java.util.List;

public class NiskoDeviceModel {
    private NiskoDeviceGeneralData niskoDeviceGeneralData;
    private NiskoDeviceLogger niskoDeviceLogger;
    private ArrayList<NiskoDeviceProgram> niskoDevicePrograms;
    private NiskoDeviceProgram niskoDeviceProgramNow;
    private NiskoDeviceSettingsParams niskoDeviceSettingsParams;
    private NiskoDeviceGeneralSettings niskoDeviceGeneralSettings;
    private NiskoDeviceAlertConfig niskoDeviceAlertConfig;
    private NiskoDeviceFlowControlSettings niskoDeviceFlowControlSettings;
    private NiskoDeviceApnConfig niskoDeviceApnConfig;
    private NiskoDeviceBLEParams niskoDeviceBLEParams;
    private NiskoDeviceCalibConfig niskoDeviceCalibConfig;

    public NiskoDeviceCalibConfig getNiskoDeviceCalibConfig() {
        return niskoDeviceCalibConfig;
    }

    public void setNiskoDeviceCalibConfig(NiskoDeviceCalibConfig niskoDeviceCalibConfig) {
        this.niskoDeviceCalibConfig = niskoDeviceCalibConfig;
    }

    public NiskoDeviceBLEParams getNiskoDeviceBLEParams() {
        return niskoDeviceBLEParams;
    }

    public void setNiskoDeviceBLEParams(NiskoDeviceBLEParams niskoDeviceBLEParams) {
        this.niskoDeviceBLEParams = niskoDeviceBLEParams;
    }

    public NiskoDeviceFlowControlSettings getNiskoDeviceFlowControlSettings() {
        return niskoDeviceFlowControlSettings;
    }

    public void setNiskoDeviceFlowControlSettings(NiskoDeviceFlowControlSettings niskoDeviceFlowControlSettings) {
        this.niskoDeviceFlowControlSettings = niskoDeviceFlowControlSettings;
    }

    public NiskoDeviceGeneralSettings getNiskoDeviceGeneralSettings() {
        return niskoDeviceGeneralSettings;
    }

    public void setNiskoDeviceGeneralSettings(NiskoDeviceGeneralSettings niskoDeviceGeneralSettings) {
        this.niskoDeviceGeneralSettings = niskoDeviceGeneralSettings;
    }

    public NiskoDeviceGeneralData getNiskoDeviceGeneralData() {
        return niskoDeviceGeneralData;
    }

    public void setNiskoDeviceGeneralData(NiskoDeviceGeneralData niskoDeviceGeneralData) {
        this.niskoDeviceGeneralData = niskoDeviceGeneralData;
    }

    public NiskoDeviceLogger getNiskoDeviceLogger() {
        return niskoDeviceLogger;
    }

    public void setNiskoDeviceLogger(NiskoDeviceLogger niskoDeviceLogger) {
        this.niskoDeviceLogger = niskoDeviceLogger;
    }

    /**
     * Returns the live list, so callers that change it change this model.
     */
    public List<NiskoDeviceProgram> getNiskoDevicePrograms() {
        return niskoDevicePrograms;
    }

    public void setNiskoDevicePrograms(ArrayList<NiskoDeviceProgram> niskoDevicePrograms) {
        this.niskoDevicePrograms = niskoDevicePrograms;
    }

    public NiskoDeviceProgram getNiskoDeviceProgramNow() {
        return niskoDeviceProgramNow;
    }

    public void setNiskoDeviceProgramNow(NiskoDeviceProgram niskoDeviceProgramNow) {
        this.niskoDeviceProgramNow = niskoDeviceProgramNow;
    }

    /**
     * Settings params, general settings, flow control, APN, BLE params and calibration config stay
     * null here, and their getters return null until set.
     */
    public NiskoDeviceModel(NiskoDeviceGeneralData niskoDeviceGeneralData, NiskoDeviceLogger niskoDeviceLogger, ArrayList<NiskoDeviceProgram> niskoDevicePrograms, NiskoDeviceProgram niskoDeviceProgramNow, NiskoDeviceAlertConfig niskoDeviceAlertConfig) {
        this.niskoDeviceGeneralData = niskoDeviceGeneralData;
        this.niskoDeviceLogger = niskoDeviceLogger;
        this.niskoDevicePrograms = niskoDevicePrograms;
        this.niskoDeviceProgramNow = niskoDeviceProgramNow;
        this.niskoDeviceAlertConfig = niskoDeviceAlertConfig;
    }

    public NiskoDeviceModel() {
        init();
    }

    /**
     * set replaces an existing slot, and a number equal to the size appends a slot first. Valid
     * numbers are therefore 0..size.
     */
    public int addProgram(NiskoDeviceProgram p, int programNumber) {

        // Here add already puts p in the new last slot and the set below writes the same slot
        // again. For example, with size 4, number 4 appends at index 4, while number 6 makes set
        // throw IndexOutOfBoundsException.
        if (niskoDevicePrograms.size() == programNumber)
            niskoDevicePrograms.add(p);

        niskoDevicePrograms.set(programNumber, p);

        return programNumber;
    }

    public NiskoDeviceSettingsParams getNiskoDeviceSettingsParams() {
        return niskoDeviceSettingsParams;
    }

    public void setNiskoDeviceSettingsParams(NiskoDeviceSettingsParams niskoDeviceSettingsParams) {
        this.niskoDeviceSettingsParams = niskoDeviceSettingsParams;
    }

    public void init() {
        this.niskoDeviceGeneralData = new NiskoDeviceGeneralData();
        this.niskoDeviceLogger = new NiskoDeviceLogger();
        this.niskoDevicePrograms = new ArrayList<>();
        this.niskoDeviceProgramNow = new NiskoDeviceProgram();
        this.niskoDeviceSettingsParams = new NiskoDeviceSettingsParams();
        this.niskoDeviceGeneralSettings = new NiskoDeviceGeneralSettings();
        this.niskoDeviceAlertConfig = new NiskoDeviceAlertConfig();
        this.niskoDeviceFlowControlSettings = new NiskoDeviceFlowControlSettings();
        this.niskoDeviceApnConfig = new NiskoDeviceApnConfig();
        this.niskoDeviceBLEParams = new NiskoDeviceBLEParams();
        this.niskoDeviceCalibConfig = new NiskoDeviceCalibConfig();
        // The list was created empty just above, so add(i, …) appends and the program numbers run
        // from 0 to MAX-1.
        for (int i = 0; i < NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER.getMAX_PROGRAMS(); i++) {
            this.niskoDevicePrograms.add(i, NiskoDeviceProgram.getEmptyProgram(i));
        }
    }

    public NiskoDeviceApnConfig getNiskoDeviceApnConfig() {
        return niskoDeviceApnConfig;
    }

    public void setNiskoDeviceApnConfig(NiskoDeviceApnConfig niskoDeviceApnConfig) {
        this.niskoDeviceApnConfig = niskoDeviceApnConfig;
    }

    public void cleanup() {
        this.niskoDeviceGeneralData = new NiskoDeviceGeneralData();
        this.niskoDeviceLogger = new NiskoDeviceLogger();
        // Clearing first also empties the old list object for any caller still holding it from
        // getNiskoDevicePrograms. The new list has no empty programs, so addProgram can only
        // append from number 0 until init runs.
        this.niskoDevicePrograms.clear();
        this.niskoDevicePrograms = new ArrayList<>();
        // From here on, those getters return null.
        this.niskoDeviceProgramNow = null;
        this.niskoDeviceSettingsParams = null;
        this.niskoDeviceGeneralSettings = null;
        this.niskoDeviceFlowControlSettings = null;
        this.niskoDeviceApnConfig = null;
        this.niskoDeviceAlertConfig = new NiskoDeviceAlertConfig();
        try {
            this.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    public NiskoDeviceAlertConfig getNiskoDeviceAlertConfig() {
        return niskoDeviceAlertConfig;
    }

    public void setNiskoDeviceAlertConfig(NiskoDeviceAlertConfig niskoDeviceAlertConfig) {
        this.niskoDeviceAlertConfig = niskoDeviceAlertConfig;
    }
}
