/*
 * Runs one BLE meter session: it keeps the device's data model, owns a communicator, drives
 * reconnection threads, logs in, pulls every permitted data set, decodes incoming packets into the
 * model and reports numbered status codes to the DeviceActivityController. The usual path starts
 * with open, which loads any stored model for the MAC and opens the communicator. A connect thread
 * follows, then onDeviceReadyToCommunicate runs the login process and, when authenticated, calls
 * either retrieveData or the registered Process list. Responses come back through
 * newRawDataReceived, and onDataReceived forwards each status and persists the model for the
 * settings-type codes. The flags isRetrievingData, isDataRetrieved, isDisposed and
 * autanticationSuccess are shared by callers, Delayer tasks and the connect thread, and dispose
 * resets all of them for the next open.
 */
package uk.co.gardaza.btlescan.Controllers;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceAlertConfig;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceApnConfig;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEParams;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceCalibConfig;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceFlowControlSettings;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralSettings;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceLogger;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceModel;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceProgram;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceSettingsParams;
import uk.co.gardaza.btlescan.Entities.UserDevice;
import uk.co.gardaza.btlescan.Interfaces.Process;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.DeviceActivity;
import uk.co.gardaza.btlescan.adapters.ProgramOperationsAdapter;
import uk.co.gardaza.btlescan.database.SharedPreferencesManager;
import uk.co.gardaza.btlescan.processes.KeyProcessor;
import uk.co.gardaza.btlescan.processes.NiskoDeviceProcessMap;
import uk.co.gardaza.btlescan.processes.ResetAlertProcess;
import uk.co.gardaza.btlescan.util.AutoResetEvent;
import uk.co.gardaza.btlescan.util.Delayer;
import uk.co.gardaza.btlescan.util.NiskoDeviceCommunicator;
import uk.co.gardaza.btlescan.util.UIUtils;
import uk.co.gardaza.btlescan.util.Utils;
import uk.co.gardaza.btlescan.util.WEBUtils;

public class NiskoDeviceController {
    private final String TAG = NiskoDeviceController.class.getSimpleName();
    /**
     * Lock that makes the check for a live connect thread and the start of a new one a single step
     * in both TryToConnect methods.
     */
    private final Object sync = new Object();
    /**
     * Event a connect thread blocks on between attempts; it starts unset, and
     * stopWaitingForConnection sets it to end a wait early.
     */
    private final AutoResetEvent autoResetEvent = new AutoResetEvent(false);
    private DeviceActivityController deviceActivityController;
    private BluetoothGattCharacteristic mCharacteristic;
    /**
     * isRetrievingData is true while a pull is scheduled or running; isDataRetrieved becomes true
     * once a pull succeeds or stopRetrieve is called. dispose replaces both objects rather than
     * setting them.
     */
    private AtomicBoolean isRetrievingData;
    private AtomicBoolean isDataRetrieved;
    /**
     * When true, a successful login leads to a full data pull; when false, the processes in
     * processList run instead.
     */
    private boolean isRegular = true;
    private boolean autanticationSuccess = false;
    private final List<Process> processList = new ArrayList<>();
    /**
     * Set by dispose and cleared by open; both connect loops stop after their current wait once it
     * is true.
     */
    private boolean isDisposed;
    private NiskoDeviceModel niskoDeviceModel;
    /**
     * The one background connect thread, if any; isTryingToConnect treats a thread that has
     * finished as absent.
     */
    private Thread tryingToConnect;
    /**
     * KeyProcessors looked up by opcode; newRawDataReceived hands a packet to a waiting one before
     * any other decoding.
     */
    private NiskoDeviceProcessMap niskoDeviceProcessMap;
    private NiskoDeviceCommunicator niskoDeviceCommunicator;
    /**
     * MAC and raw data saved by saveTmpMemo and consumed by openlast.
     */
    private NiskoDeviceGeneralData tmpMemo;

    /**
     * Starts with an empty model, both retrieval flags false and no communicator, so open or
     * openCommunicator must run before connecting or sending.
     */
    public NiskoDeviceController() {
        deviceActivityController = DeviceActivityController.getController();
        niskoDeviceModel = new NiskoDeviceModel();
        isRetrievingData = new AtomicBoolean(false);
        isDataRetrieved = new AtomicBoolean(false);
        isRegular = true;
        niskoDeviceProcessMap = new NiskoDeviceProcessMap();
    }

    public NiskoDeviceGeneralSettings getNiskoDeviceGeneralSettings() {
        return niskoDeviceModel.getNiskoDeviceGeneralSettings();
    }

    public NiskoDeviceApnConfig getNiskoDeviceApnConfig() {
        return niskoDeviceModel.getNiskoDeviceApnConfig();
    }

    public NiskoDeviceCalibConfig getNiskoDeviceCalibConfig() {
        return niskoDeviceModel.getNiskoDeviceCalibConfig();
    }

    public void setNiskoDeviceCalibConfig(NiskoDeviceCalibConfig niskoDeviceCalibConfig) {
        niskoDeviceModel.setNiskoDeviceCalibConfig(niskoDeviceCalibConfig);
    }

    public void setNiskoDeviceApnConfig(NiskoDeviceApnConfig niskoDeviceApnConfig) {
        niskoDeviceModel.setNiskoDeviceApnConfig(niskoDeviceApnConfig);
    }

    public void addProcess(Process process) {
        processList.add(process);
    }

    public void removeProcess(Process process) {
        processList.remove(process);
    }

    /**
     * Reflects the last authenticate call, or the override value that dispose restores.
     */
    public boolean IsAutanticationSuccess() {
        return autanticationSuccess;
    }

    /**
     * The flag given here decides, at the next successful login, whether data is retrieved or the
     * registered processes run.
     */
    public NiskoDeviceController(boolean isRegular) {
        this();
        this.isRegular = isRegular;
    }

    public void setNiskoDeviceGeneralSettings(NiskoDeviceGeneralSettings niskoDeviceGeneralSettings) {
        niskoDeviceModel.setNiskoDeviceGeneralSettings(niskoDeviceGeneralSettings);
    }

    public BluetoothGattCharacteristic getmCharacteristic() {
        return mCharacteristic;
    }

    public void setmCharacteristic(BluetoothGattCharacteristic mCharacteristic) {
        this.mCharacteristic = mCharacteristic;
    }

    public boolean isDataRetrieved() {
        return isDataRetrieved.get();
    }

    public boolean isRetrievingData() {
        return isRetrievingData.get();
    }

    /**
     * True only between the start of a pull and its success; reportOnFailure uses it to keep
     * positive failure codes off the screen during retrieval.
     */
    public boolean isInRetrieveProccess() {
        return isRetrievingData() && !isDataRetrieved();
    }

    public void registerDeviceActivity(DeviceActivity currDeviceActivity, String caller) {
        deviceActivityController.registerActivity(currDeviceActivity);
    }

    public void unregisterDeviceActivity(DeviceActivity currDeviceActivity, String caller) {
        deviceActivityController.unregisterActivity(currDeviceActivity);
    }

    /**
     * Every status passes through here to the activity controller. A status of -5 without data
     * wakes a connect thread waiting in waitForConnection, so it checks the connection at once.
     * The range Utils.isBetween tests with 5 and 10 covers the codes newRawDataReceived sets after
     * decoding program, settings, general, alert or flow data, so the model is then written to the
     * database.
     */
    public void onDataReceived(int stat, byte[] data, String caller) {
        if (stat == -5 && data == null) {
            stopWaitingForConnection();
        }

        deviceActivityController.onDataReceived(stat, data, caller);
        if (Utils.isBetween(5, stat, 10)) {
            syncDB();
        }
    }

    public NiskoDeviceProcessMap getNiskoDeviceProcessMap() {
        return niskoDeviceProcessMap;
    }

    public NiskoDeviceCommunicator getNiskoDeviceCommunicator() {
        return niskoDeviceCommunicator;
    }

    /**
     * Any existing communicator is closed and dropped before a new one is built around this
     * controller. Exceptions are only printed. Because the field is nulled before the constructor
     * runs, a failure in the constructor leaves no communicator and the method returns false.
     */
    public boolean openCommunicator() {

        try {
            if (niskoDeviceCommunicator != null) {
                niskoDeviceCommunicator.close();
                niskoDeviceCommunicator = null;
            }
            niskoDeviceCommunicator = new NiskoDeviceCommunicator(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(TAG, "Communicator opened");
        return isCommunicatorOpen();
    }

    public NiskoDeviceGeneralData getNiskoDeviceGeneralData() {
        return niskoDeviceModel.getNiskoDeviceGeneralData();
    }

    public void setNiskoDeviceLogger(NiskoDeviceLogger niskoDeviceLogger) {
        niskoDeviceModel.setNiskoDeviceLogger(niskoDeviceLogger);
    }

    public NiskoDeviceLogger getNiskoDeviceLogger() {
        return niskoDeviceModel.getNiskoDeviceLogger();
    }

    /**
     * With OVVERIDE_ALL_PERMISSIONS set, the password check on the general data is skipped and
     * login counts as successful; the result also gates sendData.
     */
    public boolean authenticate(int devicePassword) {
        autanticationSuccess = Consts.OVVERIDE_ALL_PERMISSIONS || niskoDeviceModel.getNiskoDeviceGeneralData().authentication(devicePassword);
        return autanticationSuccess;
    }

    public void setNiskoDeviceGeneralData(NiskoDeviceGeneralData niskoDeviceGeneralData) {
        niskoDeviceModel.setNiskoDeviceGeneralData(niskoDeviceGeneralData);
    }

    public List<NiskoDeviceProgram> getNiskoDevicePrograms() {
        return niskoDeviceModel.getNiskoDevicePrograms();
    }

    public NiskoDeviceSettingsParams getNiskoDeviceSettingsParams() {
        return niskoDeviceModel.getNiskoDeviceSettingsParams();
    }

    public void setNiskoDeviceSettingsParams(NiskoDeviceSettingsParams niskoDeviceSettingsParams) {
        niskoDeviceModel.setNiskoDeviceSettingsParams(niskoDeviceSettingsParams);
    }

    public int addProgram(NiskoDeviceProgram niskoDeviceProgram, int programNumber) {
        return niskoDeviceModel.addProgram(niskoDeviceProgram, programNumber);
    }

    public Context getContext() {
        return App.getContext();
    }

    /**
     * The communicator is closed but kept in the field. A live connect thread is interrupted and
     * forgotten; after a 10 ms pause the event is set, so a thread still blocked in
     * waitForConnection wakes and reaches its isDisposed and interrupt checks.
     */
    public void closeCommunicator() {
        try {
            if (niskoDeviceCommunicator != null)
                niskoDeviceCommunicator.close();

            if (isTryingToConnect()) {
                tryingToConnect.interrupt();
                tryingToConnect = null;
                Thread.sleep(10);
                stopWaitingForConnection();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * isDisposed is set before closeCommunicator so that a connect thread woken there leaves its
     * loop instead of reconnecting. Authentication falls back to the override value. The model,
     * process map and retrieval flags are replaced by fresh objects so the next open starts from
     * empty state, and the event is reset so no earlier set() carries over.
     */
    public void dispose() {
        Log.e(TAG, "Disposing controller " + System.currentTimeMillis());
        autanticationSuccess = Consts.OVVERIDE_ALL_PERMISSIONS;
        isRegular = true;
        isDisposed = true;
        processList.clear();
        closeCommunicator();
        niskoDeviceProcessMap.cleanup();
        niskoDeviceCommunicator = null;
        isRetrievingData = new AtomicBoolean(false);
        isDataRetrieved = new AtomicBoolean(false);
        niskoDeviceModel = new NiskoDeviceModel();
        tryingToConnect = null;
        mCharacteristic = null;
        Utils.runGC("disposing controller");
        niskoDeviceProcessMap = new NiskoDeviceProcessMap();
        autoResetEvent.reset();
        Log.e(TAG, "controller disposed " + System.currentTimeMillis());
    }

    public String getConnectionStatus() {
        return niskoDeviceCommunicator == null ? "DISCONNECTED" : niskoDeviceCommunicator.getConnectionStatus();
    }

    public boolean isConnected() {
        return niskoDeviceCommunicator != null && niskoDeviceCommunicator.isConnected();
    }

    /**
     * Uses the communicator without a null check, so openCommunicator must have run first.
     */
    public boolean connect() {
        Log.e(TAG, "connecting");
        return niskoDeviceCommunicator.connect();
    }

    private boolean isTryingToConnect() {
        return tryingToConnect != null && tryingToConnect.isAlive();
    }

    public Thread TryToConnectXtimes(final int x) {
        // Only one connection thread is kept. If one is still alive it is returned as is, and the
        // caller must not start it again. The new thread is started inside the lock.
        synchronized (sync) {
            if (isTryingToConnect())
                return tryingToConnect;

            tryingToConnect = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only a tag for telling threads apart in the log.
                    int random = (int) (Math.random() * 50000);
                    int trys = 0;
                    // Kept as a double so that failed reconnects can raise it by fractions.
                    double limit = x;

                    // The loop ends on connection, on exceeding the limit, on dispose or on
                    // interrupt. Example with x = 3 and every reconnect accepted: waits of 3700,
                    // 3900 and 4100, then the fourth pass finds 4 > 3 and stops. If the first two
                    // reconnects fail, limit grows to 4.5, so four attempts run before 5 > 4.5
                    // ends it.
                    while (!isConnected()) {
                        trys++;
                        if (trys > limit)
                            break;
                        try {
                            int timeOut;
                            Log.e(TAG, "thread id " + random + ". connection stat = " + String.valueOf(isConnected()) + " try number = " + trys + "  " + System.currentTimeMillis());
                            if (reconnect()) {
                                // A reconnect that was started gets a longer wait, growing by 200
                                // per try.
                                timeOut = 3500 + (trys * 200);
                            } else {
                                // reconnect failed: retry soon and allow a few extra attempts
                                timeOut = 200;
                                limit += 0.75;
                            }

                            waitForConnection(timeOut);
                            if (isDisposed) {
                                break;
                            }
                            Log.e(TAG, "thread id " + random + ". connection stat after waiting = " + String.valueOf(isConnected()) + " try number = " + trys + "  " + System.currentTimeMillis());
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    Log.e(TAG, "thread id " + random + ". finish TryToConnectXtimes -> connection stat now  = " + String.valueOf(isConnected()) + " try number = " + trys + "  " + System.currentTimeMillis());
                    Utils.runGC("TryToConnectXtimes");
                    // The RTC is sent only when this thread ends connected;
                    // TryToConnectForRetreive never sends it.
                    if (isConnected()) {
                        NiskoDeviceController.this.sendRTCOnce();
                    }
                    try {
                        finalize();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            });
            tryingToConnect.start();
        }
        return tryingToConnect;
    }

    private void sendRTCOnce() {
        if (niskoDeviceCommunicator != null)
            niskoDeviceCommunicator.sendRTCOnce();
    }

    public boolean isCommunicatorOpen() {
        return niskoDeviceCommunicator != null && niskoDeviceCommunicator.isOpen();
    }

    private void waitForConnection(long timeout) {
        try {
            Log.e(TAG, "waitForConnection start  timeout " + timeout + " time " + System.currentTimeMillis());
            // Reset comes first so that a set() left from an earlier attempt cannot end this wait
            // at once. A stopWaitingForConnection arriving before the reset is therefore lost. An
            // interrupt during the wait is caught here and the flag restored for the loop's check.
            autoResetEvent.reset();
            autoResetEvent.waitOne(timeout);
            Log.e(TAG, "waitForConnection end  timeout " + timeout + " time " + System.currentTimeMillis());
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            Log.e(TAG, "waitForConnection InterruptedException  timeout " + timeout + " time " + System.currentTimeMillis());
        }
    }

    /**
     * Called on a -5 status without data and from closeCommunicator.
     */
    private void stopWaitingForConnection() {
        Log.e(TAG, "stopWaitingForConnection " + System.currentTimeMillis());
        autoResetEvent.set();
    }

    /**
     * Same retry scheme as TryToConnectXtimes with a fixed limit of 10. It returns nothing, also
     * stops once data is retrieved, sends no RTC, and counts the try after the attempt, so the
     * first wait is 3500.
     */
    public void TryToConnectForRetreive() {
        synchronized (sync) {
            if (isTryingToConnect())
                return;
            tryingToConnect = new Thread(new Runnable() {
                @Override
                public void run() {
                    int random = (int) (Math.random() * 50000);
                    int trys = 0;
                    float limit = 10;
                    // Example with every reconnect accepted: waits of 3500, 3700 and so on, and
                    // after the eleventh attempt trys is 11 > 10, so at most eleven attempts run.
                    // stopRetrieve ends the loop through isDataRetrieved.
                    while (!isConnected() && !isDataRetrieved.get()) {
                        try {
                            Log.e(TAG, "thread id " + random + " TryToConnectForRetreive go to sleep  with conn stat = " + String.valueOf(isConnected()) + " " + System.currentTimeMillis());
                            int timeOut;

                            if (reconnect()) {
                                timeOut = 3500 + (trys * 200);
                            }else {
                                timeOut = 200;
                                limit += 0.75;
                            }
                            waitForConnection(timeOut);
                            if (isDisposed) {
                                break;
                            }

                            Log.e(TAG, "thread id " + random + " TryToConnectForRetreive awake with conn stat = " + String.valueOf(isConnected()) + " " + System.currentTimeMillis());
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Counted after the catch, so an attempt that threw still uses up the
                        // limit.
                        trys++;

                        if (trys > limit)
                            break;
                    }

                    Utils.runGC("TryToConnectForRetreive");
                    try {
                        finalize();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            });
            tryingToConnect.start();
        }
    }

    /**
     * False when no communicator exists, which makes both connect loops take the short 200 wait
     * and extend their limit.
     */
    public boolean reconnect() {
        Log.e(TAG, "reconnect at " + System.currentTimeMillis());
        return niskoDeviceCommunicator != null && niskoDeviceCommunicator.reconnect();
    }

    /**
     * Runs as the Delayer task scheduled by getAllDataFromDevice(long).
     */
    private void getAllDataFromDevice() {
        boolean success = true;
        try {
            prepareRelevantProcess();
            // once a process fails, the remaining ones are not executed
            for (KeyProcessor process : niskoDeviceProcessMap.getAllProcess())
                if (!success || !NiskoDeviceProcessMap.executeProcess(process)) {
                    success = false;
                }


        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        } finally {
            // The finally block always clears the in-progress flag and the process map, and always
            // reports a final status: 2 on success, 100 on failure. Setting the retrieved flag,
            // the 90 timeout and the database write also need the communicator to be open, so a
            // run that succeeded on a closed communicator reports 2 yet can be started again.
            isRetrievingData.set(false);
            niskoDeviceProcessMap.cleanup();
            if (success && isCommunicatorOpen()) {
                isDataRetrieved.set(true);
                niskoDeviceCommunicator.setMY_TIME_OUT_CONNECTION(90);
                syncDB();
                Utils.sleep(100);
            }
            Log.e(TAG, "Finish retrieving - go for disconnection success=" + success);
            onDataReceived(!success ? 100 : 2, null, "getAllDataFromDevice");
        }
    }

    private void onAutanticationFailed() {
        deviceActivityController.onAutanticationFailed();
    }

    private void prepareRelevantProcess() {
        // Clearing first keeps processes from an earlier run or another permission level from
        // running again.
        niskoDeviceProcessMap.cleanup();
        // Every process depends on LOGGER_PERMISSION; PROGRAM_PERMISSION adds 7 and
        // TECH_PERMISSION adds 5 and 4. Processes 3 and 14 are added too unless the lower-cased
        // raw name sits at index 2 or 5 of NISKO_DEVICE_NAMES; a name missing from the list gives
        // -1 and so gets them.
        if (Consts.LOGGER_PERMISSION) {
            niskoDeviceProcessMap.setDefaultProcess(12);
            if (Consts.PROGRAM_PERMISSION) {
                niskoDeviceProcessMap.setDefaultProcess(7);
            }

            if (Consts.TECH_PERMISSION) {
                int index = Consts.NISKO_DEVICE_NAMES.indexOf(getNiskoDeviceGeneralData().getRawName().toLowerCase());

                if (index != 2 && index != 5) {
                    Log.e("rawname", getNiskoDeviceGeneralData().getRawName().toLowerCase());
                    niskoDeviceProcessMap.setDefaultProcess(3);
                    niskoDeviceProcessMap.setDefaultProcess(14);
                }
                niskoDeviceProcessMap.setDefaultProcess(5);
                niskoDeviceProcessMap.setDefaultProcess(4);
            }
        }
    }

    /**
     * The update is handed to a Delayer with zero delay. The model field is read when the task
     * runs, so a model swapped in meanwhile by open or dispose is the one written.
     */
    public void syncDB() {
        new Delayer(new Runnable() {
            @Override
            public void run() {
                try {
                    App.getDbHelper().update(niskoDeviceModel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0L, "syncDB").startInFutur();
    }

    /**
     * Ignored while a pull is running or has already completed.
     */
    public void retrieveData() {
        getAllDataFromDevice(10);
    }

    /**
     * Setting isDataRetrieved blocks new pulls and ends a TryToConnectForRetreive loop; with
     * disconnect the link is dropped and not kept.
     */
    public void stopRetrieve(boolean disconnect) {
        isDataRetrieved.set(true);
        isRetrievingData.set(false);
        if (disconnect) {
            disconnect(true);
            dontKeepConnection();
        }
    }

    /**
     * Clearing both flags lets the guard in getAllDataFromDevice(long) pass again.
     */
    public void restartRetreive() {
        isDataRetrieved.set(false);
        isRetrievingData.set(false);
        retrieveData();
    }

    /**
     * The guard allows one pull until restartRetreive or dispose clears the flags. Status 0 goes
     * out before the Delayer starts the work.
     */
    private void getAllDataFromDevice(long inFutur) {
        if (!isRetrievingData.get() && !isDataRetrieved.get()) {
            isRetrievingData.set(true);
            onDataReceived(0, null, "getAllDataFromDevice");
            new Delayer(new Runnable() {
                @Override
                public void run() {
                    getAllDataFromDevice();
                }
            }, inFutur, "getAllDataFromDevice").startInFutur();
        }
    }

    /**
     * Requires a communicator; its answer decides whether newRawDataReceived handles the packet at
     * all.
     */
    public boolean filterAndNotifiyQManger(byte[] data) {
        return niskoDeviceCommunicator.updateQIfWaitedToResponse(data);
    }

    /**
     * A model stored for this MAC replaces the current one, and its general data is then
     * overwritten with the given object. Offline devices get no communicator here.
     */
    public void open(NiskoDeviceGeneralData niskoDeviceGeneralData) {
        isDisposed = false;
        if (App.getDbHelper().exist(niskoDeviceGeneralData.getMak())) {
            niskoDeviceModel = App.getDbHelper().getDB().get(niskoDeviceGeneralData.getMak());
        }
        setNiskoDeviceGeneralData(niskoDeviceGeneralData);
        if (!niskoDeviceGeneralData.isOffline())
            openCommunicator();

    }

    /**
     * Packets the communicator filter rejects are ignored. data must hold at least two bytes,
     * since the subcode is read before any length check. A process waiting on this opcode gets the
     * packet; otherwise only 20-byte packets are decoded, and other lengths end here with no
     * status.
     */
    public void newRawDataReceived(byte[] data) {
        Log.e(TAG, "newRawDataReceived before filtering at " + System.currentTimeMillis() + " for " + Arrays.toString(data));
        if (filterAndNotifiyQManger(data)) {
            // -99 is reported for an opcode no case matches or a program index that is out of
            // range.
            int stat = -99;
            // Bytes are signed, so opcodes of 0x80 and above come out negative, which is why cases
            // such as -108 and -114 appear as plain numbers.
            int opcode = data[0];
            int subcode = data[1];
            KeyProcessor keyProcessor = niskoDeviceProcessMap.getProcess(opcode);
            if (keyProcessor != null && keyProcessor.isInProcess()) {
                keyProcessor.process(data, getContext());
            } else if (data.length == 20) {
                switch (opcode) {
                    case NiskoDeviceBLEProtocol.PROGRAMS_WRITE_op://87 program
                        // For the manual program, bytes 11 to 14 are OR-ed: any nonzero bit gives
                        // 11, all zero gives 6. sendStopProgram writes zeros in those same four
                        // positions.
                        if (subcode == NiskoDeviceBLEProtocol.MANUAL_PROGRAM_INDEX) {
                            byte b1 = data[11];
                            byte b2 = data[12];
                            byte b3 = data[13];
                            byte b4 = data[14];
                            byte tmp = (byte) (b1 | b2 | b3 | b4);
                            if (tmp != 0)
                                stat = 11;
                            else
                                stat = 6;
                            break;
                        } else if (subcode >= 0 && subcode < NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER.getMAX_PROGRAMS()
                                && subcode < getNiskoDevicePrograms().size()) {
                            getNiskoDevicePrograms().set(subcode, new NiskoDeviceProgram(data, true));
                            stat = 5;
                        }
                        break;
                    case NiskoDeviceBLEProtocol.PARAMS_WRITE_op://83 settings params
                        setNiskoDeviceSettingsParams(new NiskoDeviceSettingsParams(data));
                        stat = 7;
                        break;
                    case NiskoDeviceBLEProtocol.GENERAL_SETTINGS_WRITE_op://84 general settings
                        setNiskoDeviceGeneralSettings(new NiskoDeviceGeneralSettings(data));
                        stat = 8;
                        break;
                    case -108://94
                    case NiskoDeviceBLEProtocol.APN_WRITE_2://92
                    case NiskoDeviceBLEProtocol.APN_WRITE_1://91
                        stat = 8;
                        break;
                    case NiskoDeviceBLEProtocol.CALIB_WRITE_op://93 calib config
                        setNiskoDeviceCalibConfig(new NiskoDeviceCalibConfig(data));
                        stat = 8;
                        break;
                    case NiskoDeviceBLEProtocol.ALERT_PARAMS_WRITE_op://85 alert config
                        setNiskoDeviceAlertConfig(new NiskoDeviceAlertConfig(data));
                        stat = 9;
                        break;
                    case -114://8E flow control settings
                        setNiskoDeviceFlowLimitsSettings(new NiskoDeviceFlowControlSettings(data));
                        stat = 10;
                        break;
                    case NiskoDeviceBLEProtocol.BLE_COMM_WRITE_op://86 BLE params
                        NiskoDeviceBLEParams niskoDeviceBLEParams = new NiskoDeviceBLEParams(data);
                        setNiskoDeviceBLEParams(niskoDeviceBLEParams, true, true);
                        // The BLE block also refreshes the saved user device through
                        // setNiskoDeviceBLEParams. When that device is marked to be saved and the
                        // phone is online, its password is uploaded with the device ID and MAC.
                        UserDevice userDevice = MyDevices.getInstance().getDevice(getNiskoDeviceGeneralData().getMak());
                        if (userDevice.isShouldBeSaved() && WEBUtils.isOnline(getContext())) {
                            WEBUtils.UploadMeterPassword(SharedPreferencesManager.getUser(getContext()), String.valueOf(getNiskoDeviceGeneralData().getmDeviceID()) ,String.valueOf(userDevice.getPassword()), userDevice.getMak());
                        }
                        stat = 7;
                        break;
                    case -106://96
                    case -120://88
                    case -6://FA
                        stat = 11;
                        break;
                    case NiskoDeviceBLEProtocol.APN_READ_1://11
                        stat = 13;
                        break;
                    case NiskoDeviceBLEProtocol.APN_READ_2://12
                        stat = 13;
                        break;
                    case 7://7 status
                        stat = 12;
                        break;
                }
                // The communicator's blocker is released before the status is reported, for every
                // 20-byte packet decoded here, including unmatched ones.
                niskoDeviceCommunicator.unleashBlocker("newRawDataReceived");
                onDataReceived(stat, data, "newRawDataReceived");
            }
        }

    }

    /**
     * Runs 50 Delayer units later. Process 6 is registered, executed with the argument 3, closed
     * and removed, and only then is its outcome read together with autanticationSuccess. If
     * authenticated, retrieveData or the registered processes run; a process that succeeded
     * without authentication leads to onAutanticationFailed. A process that did not succeed shows
     * the no-response message, as a dialog on the registered activity or, without one, as a toast.
     */
    public void onDeviceReadyToCommunicate() {
        new Delayer(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "on notify at " + System.currentTimeMillis() + ". unleash and retreieve data. isRegular=" + isRegular);
                KeyProcessor keyProcessor = niskoDeviceProcessMap.setDefaultProcess(6);
                NiskoDeviceProcessMap.executeProcess(keyProcessor, 3);
                keyProcessor.close();
                boolean success = keyProcessor.isSuccess();
                niskoDeviceProcessMap.remove(keyProcessor);
                if (autanticationSuccess) {
                    if (isRegular) {
                        retrieveData();
                    } else
                        for (Process pro : processList) {
                            pro.process();
                        }
                } else if (success) {
                    onAutanticationFailed();
                } else {
                    if (deviceActivityController.getDeviceActivityRegistered() != null) {
                        deviceActivityController.setUIOperation(new Runnable() {
                            @Override
                            public void run() {
                                UIUtils.createSimpleDialog(deviceActivityController.getDeviceActivityRegistered(), android.R.string.dialog_alert_title, R.string.dev_not_respond_to_login, android.R.drawable.ic_dialog_alert);
                            }
                        });
                    } else {
                        Toast.makeText(getContext(), R.string.dev_not_respond_to_login, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, 50L, "onDeviceReadyToCommunicate").startInFutur();
    }

    public void setUIOperation(Runnable runnable) {
        deviceActivityController.setUIOperation(runnable);
    }

    public DeviceActivity currentActivity() {
        return deviceActivityController.getDeviceActivityRegistered();
    }

    public List<ProgramOperationsAdapter> getprogramOperationsAdapters() {
        return ProgramOperationsAdapter.convertProgramsToAdapters(getNiskoDevicePrograms(), getNiskoDeviceGeneralData().getmFactor());
    }

    /**
     * The process looked up by this code is closed if one exists. The activity is told unless a
     * pull is in progress and the code is positive, so zero and negative codes always reach it.
     */
    public void reportOnFailure(byte statCode) {
        KeyProcessor keyProcessor = niskoDeviceProcessMap.getProcess(statCode);
        if (keyProcessor != null) {
            keyProcessor.close();
        }

        if (!(isInRetrieveProccess() && statCode > 0)) {
            currentActivity().updateFailedStatusRequest(statCode);
        }
    }

    public void setNiskoDeviceFlowLimitsSettings(NiskoDeviceFlowControlSettings niskoDeviceFlowControlSettings) {
        niskoDeviceModel.setNiskoDeviceFlowControlSettings(niskoDeviceFlowControlSettings);
    }

    public NiskoDeviceFlowControlSettings getNiskoDeviceFlowLimitsSettings() {
        return niskoDeviceModel.getNiskoDeviceFlowControlSettings();
    }

    /**
     * With show set, the user device stored for this MAC gets the new name, password and save flag
     * and is merged into the general data before the parameters go into the model.
     */
    public void setNiskoDeviceBLEParams(NiskoDeviceBLEParams niskoDeviceBLEParams, boolean shouldBeSaved, boolean show) {
        if (show)
            getNiskoDeviceGeneralData().mergeUserDevice(MyDevices.getInstance().changeUserDevice(getNiskoDeviceGeneralData().getMak(),niskoDeviceBLEParams.getName(),niskoDeviceBLEParams.getPassword(),shouldBeSaved));
        niskoDeviceModel.setNiskoDeviceBLEParams(niskoDeviceBLEParams);
    }

    public NiskoDeviceBLEParams getNiskoDeviceBLEParams() {
        return niskoDeviceModel.getNiskoDeviceBLEParams();
    }

    public NiskoDeviceAlertConfig getNiskoDeviceAlertConfig() {
        return niskoDeviceModel.getNiskoDeviceAlertConfig();
    }

    public void setNiskoDeviceAlertConfig(NiskoDeviceAlertConfig niskoDeviceAlertConfig) {
        niskoDeviceModel.setNiskoDeviceAlertConfig(niskoDeviceAlertConfig);
    }

    public void disconnect(boolean init) {
        if (niskoDeviceCommunicator != null) niskoDeviceCommunicator.disconnect(init);
    }

    public void dontKeepConnection() {
        if (niskoDeviceCommunicator != null) niskoDeviceCommunicator.dontKeepConnection();
    }

    /**
     * Same register, run, close and remove sequence as the login in onDeviceReadyToCommunicate,
     * using the alert-read opcode; the result is the outcome of executeProcess.
     */
    public boolean resetAlertsProcess() {
        KeyProcessor resetAlertProcess = new ResetAlertProcess((byte) NiskoDeviceBLEProtocol.ALERT_PARAMS_READ_op, "resetAlertsProcess", this);
        niskoDeviceProcessMap.setProcess(resetAlertProcess);
        boolean success = NiskoDeviceProcessMap.executeProcess(resetAlertProcess, 2);
        resetAlertProcess.close();
        niskoDeviceProcessMap.remove(resetAlertProcess);
        return success;
    }

    public boolean getIsRegular() {
        return isRegular;
    }

    /**
     * Rebuilds a general-data object from the saved MAC and raw data, opens it, then drops the
     * memo. An empty MAC leaves the memo in place and opens nothing.
     */
    public void openlast() {
        if (tmpMemo != null) {
            String mak = tmpMemo.getMak();
            if (!mak.isEmpty()) {
                byte[] rawdata = tmpMemo.getmRawData();
                open(new NiskoDeviceGeneralData(mak, rawdata));
                tmpMemo = null;
            }
        }
    }

    public void setIsRegular(boolean isRegular) {
        this.isRegular = isRegular;
    }

    /**
     * The packet number only appears in the log; the bytes are sent as given.
     */
    public boolean requestDeviceForPacket(int packet, byte[] data) {
        Log.e(TAG, "requestDeviceForPacket " + packet);
        return sendData(data, "requestDeviceForPacket");
    }

    public boolean requestDeviceForProgram(int program, byte[] data) {
        Log.e(TAG, "requestDeviceForProgram " + program);
        return sendData(data, "requestDeviceForProgram");
    }

    /**
     * data[1] names the program in the send label.
     */
    public boolean sendProgram(byte[] data) {
        return sendData(data, "sendProgram - " + data[1]);
    }

    public boolean sendForTest(byte[] data) {
        return sendData(data, "sendForTest");
    }

    /**
     * Two-byte request with opcode 7; a 20-byte reply with that opcode is reported as status 12.
     */
    public boolean sendForStatus(byte program) {
        return sendData(new byte[]{7, program}, "sendForStatus");
    }

    public boolean programGeneralSettings(byte[] data) {
        return sendData(data, "programGeneralSettings");
    }

    public boolean programAlertsConfig(byte[] data) {
        return sendData(data, "programGeneralSettings");
    }

    public boolean programFlowControl(byte[] data) {
        return sendData(data, "programGeneralSettings");
    }

    public boolean programCalibConfigs(byte[] data) {
        return sendData(data, "programCalibConfigs");
    }

    public boolean programApnConfig(byte[] data) {
        return sendData(data, "programApnConfig");
    }

    public boolean readApnConfig(byte[] data) {
        return sendData(data, "readApnConfig");
    }

    public boolean programSettingsParams(byte[] data) {
        return sendData(data, "programFlowControl");
    }

    /**
     * Sixteen bytes: opcode and manual index, nine 0xFF bytes, four zero bytes at positions 11 to
     * 14, and a final 1.
     */
    public boolean sendStopProgram() {
        byte[] stopCommand = new byte[]{NiskoDeviceBLEProtocol.PROGRAMS_WRITE_op, NiskoDeviceBLEProtocol.MANUAL_PROGRAM_INDEX, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 1};
        return sendData(stopCommand, "StopProgram");
    }

    /**
     * Returns true once the data is handed to customSending, not once the device answers. Without
     * authentication nothing is sent, and onAutanticationFailed fires only while connected; false
     * is returned either way.
     */
    public boolean sendData(byte[] data, String sentBy) {
        // opcode 6 (login) may be sent before authentication succeeded
        if (autanticationSuccess || data[0] == 6) {
            niskoDeviceCommunicator.customSending(data, sentBy);
            return true;
        } else if (isConnected()) {
            onAutanticationFailed();
        }
        return false;
    }

    /**
     * Every flag except LOGGER_PERMISSION is cleared first, so a logger flag set earlier stays on.
     * A time of 0, or earlier than one hour from now, forces level 2. Level 1 sets logger, 2 adds
     * program, 3 or more adds tech and log writing, and 5 or more adds the override. Examples: 3
     * with a far time sets tech but returns 2, 5 returns 5 with all flags set, and 0 with time 0
     * becomes 2.
     */
    public int updatePermissions(int permission, long time) {
        Consts.OVVERIDE_ALL_PERMISSIONS = false;
        Consts.WRITE_LOG = false;
        Consts.TECH_PERMISSION = false;
        Consts.PROGRAM_PERMISSION = false;
        if (time == 0 || (time < System.currentTimeMillis() + 3600 * 1000)) //one hour
            permission = 2;
        if (permission >= 1) {
            Consts.LOGGER_PERMISSION = true;
        }
        if (permission >= 2) {
            Consts.PROGRAM_PERMISSION = true;
        }
        if (permission >= 3) {
            Consts.TECH_PERMISSION = true;
            Consts.WRITE_LOG = true;

            if (permission == 3) permission = 2;
            if (permission >= 5) {
                Consts.OVVERIDE_ALL_PERMISSIONS = true;
            }
        }
        Log.e(TAG, "PERMISSIONS " + permission + ", " + time + ". " + Consts.PROGRAM_PERMISSION + ", " + Consts.TECH_PERMISSION + ", " + Consts.WRITE_LOG);
        return permission;
    }

    /**
     * Keeps only the MAC and raw data, so openlast rebuilds the general data from them. An alert
     * session (not regular) left by a failed reset is not kept, so a retry still reopens the
     * meter the user had open.
     */
    public void saveTmpMemo() {
        if (isRegular && !getNiskoDeviceGeneralData().getMak().isEmpty())
            tmpMemo = new NiskoDeviceGeneralData(getNiskoDeviceGeneralData().getMak(), getNiskoDeviceGeneralData().getmRawData());

    }
}
