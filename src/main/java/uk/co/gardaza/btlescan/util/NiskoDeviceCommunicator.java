/*
 * Sends byte commands to a BLE device through a bound BluetoothLeService, one request at a time,
 * with retries and response matching. Callers enqueue Requests through customSending, sendRTC or
 * sendBleParams. QueueManager, a background loop that setup starts through a Delayer, sends the
 * request at the head of the queue and then waits on syncRetrys with a timeout that grows with
 * each try. updateQIfWaitedToResponse matches incoming bytes against that head by opcode and part,
 * and removes it on a match. A request that runs out of tries, or whose link stays down, is
 * removed and reported to the controller; close stops the loop, clears the queue and unbinds the
 * service.
 */
package uk.co.gardaza.btlescan.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Controllers.NiskoDeviceController;
import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEParams;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.enums.RequestStatus;
import uk.co.gardaza.btlescan.services.BluetoothLeService;

public class NiskoDeviceCommunicator {

    public static final long TIME_OUT_CONNECTION = 3500;
    /**
     * The number of connection attempts QueueManager asks the controller for when the device is
     * found disconnected.
     */
    private static final int MUMBER_OF_RETRY = 8;
    private static final long TIME_OUT_REQUEST =  200;
    private static final String logFile = "requestsLog.txt";
    private static final String TAG = NiskoDeviceCommunicator.class.getSimpleName();
    /**
     * The queue loop waits on this after each send and while idle; unleashBlocker and close set it
     * to wake the loop before the timeout.
     */
    private final AutoResetEvent syncRetrys = new AutoResetEvent(false);
    /**
     * The size check happens before the add, so the queue can hold up to 11 requests: a queue of
     * size 10 still accepts one more, and a queue of size 11 rejects the next.
     */
    private static final int MAX_REQUEST = 10;
    /**
     * trys is incremented before each send, so a request is sent on passes 1 to 7, and sendData
     * fails it on pass 8 because 8 > 7.
     */
    private static final int MAX_RETRY = 7;
    private final ConcurrentLinkedQueue< Request > requestsQ = new ConcurrentLinkedQueue<Request>();
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * Set when a matching RTC write response arrives; sendRTCOnce then stops enqueuing RTC
     * requests.
     */
    private boolean rtcSent;
    private AtomicBoolean isBind = new AtomicBoolean(false); // used to sync for checking in close.
    /**
     * Counts loop passes; every 100th pass triggers a garbage collection.
     */
    private volatile int countQ = 0;
    private boolean isOpen = true;

    public void setController(NiskoDeviceController controller) {
        this.controller = controller;
    }


    /**
     * SendingFailed and the reconnect path in QueueManager call the controller without a null
     * check, so it must be set before requests are queued.
     */
    private NiskoDeviceController controller;

    /**
     * With this constructor, setController must be called before the first request;
     * onServiceConnected also skips its controller calls while the controller is null.
     */
    public NiskoDeviceCommunicator() {
        setup();
    }
    public NiskoDeviceCommunicator(NiskoDeviceController controller) {
        this.controller = controller;
        setup();
    }

    /**
     * One queued command: status moves from WAITING to SENT on the first send, then to SUCCESS or
     * FAILED; trys counts loop passes, and log collects a text trail of what happened.
     */
    public class Request{

        public byte[] data;
        public RequestStatus status = RequestStatus.WAITING;
        public int trys;
        public String log = "";
        public byte[] response;

        public Request(byte[] data , String log)
        {
            this.data = data;
            this.log += log; // DEBUG
        }

        @Override
        public String toString() {
            return "Request{" +
                    "data=" + Arrays.toString(data) +
                    ", status=" + status +
                    ", trys=" + trys +
                    ", log='" + log + '\'' +
                    ", response=" + Arrays.toString(response) +
                    '}';
        }

        public void toLog(){
            // Appends this request's state to requestsLog.txt under NBLE_PATH_FOLDER.
            Utils.saveToFile(toString() + "\n" , Consts.NBLE_PATH_FOLDER , logFile);
        }
    }


    //***********************//
    //***** Threading *******//
    //***********************//
    // binds the BLE service and starts the queue manager loop on a background thread.
    public void setup() {
        // MY_TIME_OUT_CONNECTION is still 0 at this point, so the initial countDown of 1 becomes 0
        // and no idle RTC is sent until setMY_TIME_OUT_CONNECTION is called.
        calcucateTimeOut();
        bindBLEService(App.getContext());
        // bindBLEService sets isBind from the return value of bindService, so QueueManager's loop
        // ends at once if binding failed, because isOpen also checks isBind.
        new Delayer(new Runnable() {
            @Override
            public void run() {
                QueueManager();
            }
        },100,"start QueueManager").startInFutur();
    }

    public void disconnect(boolean init) {
        Log.e(TAG, "disconnect");
        if (mBluetoothLeService != null)
        {

            mBluetoothLeService.disconnect();
            Utils.sleep(100);
            // With init set, the service is re-initialised after the 100 ms pause that follows the
            // disconnect.
            if (init)
            {
                mBluetoothLeService.initialize();
                Utils.sleep(10);
            }

        }
    }


    private void unbindService() {
        App.getContext().unbindService(mServiceConnection);
    }

    //--------------------------------------------------------------------------//
    private boolean receiveExpectedResponse(byte[] data) {
        // Caller holds the requestsQ lock. A response matches only when a request is waiting, the
        // response has at least MIN_RESPONSE_LENGTH bytes, and its first two bytes fit the head
        // request under one of the two rules.
        if (noDataExpected()) return false;

        if (data.length < NiskoDeviceBLEProtocol.MIN_RESPONSE_LENGTH) return false;

        // The bytes widen to int with their sign, and the head's bytes widen the same way, so the
        // comparisons below stay consistent.
        int opCode = data[0];
        int part = data[1];

        return (ProgrammingCodeExpected(opCode, part) || processExpected(opCode, part));
    }

    /**
     * Returns true when the head request was completed. This method does not signal syncRetrys, so
     * the loop moves on only when its wait times out unless unleashBlocker is also called.
     */
    public boolean updateQIfWaitedToResponse(byte[] data) {
        boolean result = false;
        // Held from the check to the removal, so the queue manager cannot drop the head between.
        synchronized (requestsQ) {
            if (receiveExpectedResponse(data)) {
                Request request = requestsQ.peek();
                request.response = data;
                request.status = RequestStatus.SUCCESS;
                SendingSuccess(request);
                request.toLog();
                result = true;
            } else {
                Log.e(TAG, "receive NOT ExpectedResponse at " + System.currentTimeMillis()+ " for " + Arrays.toString(data));
            }
        }
        return result;
    }

    /**
     * The event is set only when requests are waiting; when the queue is empty, the idle loop
     * keeps its 800 ms wait.
     */
    public void unleashBlocker(String s){
        synchronized (requestsQ)
        {
            if (requestsQ.size() > 0)
            {
                Log.e(TAG, "unleash mutex by " + s + " at " + System.currentTimeMillis());
                syncRetrys.set();
            }
            else {
                Log.e(TAG, "not unleash mutex cause is empty  by " + s + " at " + System.currentTimeMillis());
            }
        }
    }
    /**
     * Used both when a request runs out of tries and when the link stays down. The code sent to
     * the controller is 0 if the request was tried fewer than MAX_RETRY times. A manual-program
     * read gives 0xff when bit 7 of its first byte is set and 0xfe when it is not. In every other
     * case the code is the request's first byte.
     */
    public void SendingFailed(Request request) {
        synchronized (requestsQ) {
            requestsQ.remove(request); // message is no longer expected;
        }
        request.status = RequestStatus.FAILED;
        request.log += "_POLLED and Failed at " + System.currentTimeMillis();
        request.toLog();

        byte stat = request.data[0];
        if (request.trys < getMAXRetry())
        {
            stat = 0;
        }
        else if ((request.data[0] & 0x7f) == NiskoDeviceBLEProtocol.PROGRAMS_READ_op && request.data[1] == NiskoDeviceBLEProtocol.MANUAL_PROGRAM_INDEX)
        {
            if ((request.data[0] & 0x80) == 0x80)
                stat = (byte)0xff;
            else
                stat = (byte)0xfe;
        }

        controller.reportOnFailure(stat);

        Log.e(TAG, request.toString());
        Utils.sleep(10);
    }

    /**
     * From updateQIfWaitedToResponse this runs under the queue lock; from the loop it removes a
     * head that is already marked SUCCESS.
     */
    private void SendingSuccess(Request request) {
        requestsQ.remove(request); // message is no longer expected;
        request.log += "_POLLED and SUCCESS at " + System.currentTimeMillis();
        Log.e(TAG, "receiveExpectedResponse SUCCESS at " + System.currentTimeMillis() + "  "  + request.toString());
    }

    private boolean noDataExpected() {
        return (requestsQ.isEmpty()) ;
    }

    /**
     * The caller has already checked that the queue is not empty. The head's opcode must equal the
     * response opcode. An RTC write matches any part and sets rtcSent. The listed writes must also
     * match the part. The listed reads and BRIDGE_MODE accept any part. Every other opcode returns
     * false here and is left to processExpected.
     */
    private boolean ProgrammingCodeExpected(int opCode, int part) {
        // programming
        if (requestsQ.peek().data[0] == opCode) {

            // RTC programming
            if (opCode == NiskoDeviceBLEProtocol.RTC_WRITE_op) {
                rtcSent = true;
                return true;
            }

            switch (opCode) {
                case NiskoDeviceBLEProtocol.PARAMS_WRITE_op:
                case NiskoDeviceBLEProtocol.GENERAL_SETTINGS_WRITE_op:
                case NiskoDeviceBLEProtocol.ALERT_PARAMS_WRITE_op:
                case NiskoDeviceBLEProtocol.BLE_COMM_WRITE_op:
                case NiskoDeviceBLEProtocol.PROGRAMS_WRITE_op:
                case NiskoDeviceBLEProtocol.REMOTE_PROGRAM_WRITE_op:
                case NiskoDeviceBLEProtocol.IRRIGATION_ALERTS_WRITE_op:
                case NiskoDeviceBLEProtocol.APN_WRITE_1:
                case NiskoDeviceBLEProtocol.APN_WRITE_2:
                case NiskoDeviceBLEProtocol.CALIB_WRITE_op:
                case NiskoDeviceBLEProtocol.CHANNEL_WRITE:
                case NiskoDeviceBLEProtocol.VALVE_CONTROL_WRITE_op:
                    return requestsQ.peek().data[1] == (part);

                // acknowledge expected
                case NiskoDeviceBLEProtocol.BRIDGE_MODE:
                case NiskoDeviceBLEProtocol.REMOTE_PROGRAM_READ_op:
                case NiskoDeviceBLEProtocol.APN_READ_1:
                case NiskoDeviceBLEProtocol.APN_READ_2:
                case NiskoDeviceBLEProtocol.VALVE_CONTROL_READ_op:
                    return true;
            }
        }
        return false;
    }

    /**
     * Five read opcodes match on the opcode alone; every other opcode must match both opcode and
     * part.
     */
    private boolean processExpected(int opCode, int part) {
        // process - these responses are matched on the opcode only
        if (opCode == NiskoDeviceBLEProtocol.PARAMS_READ_op ||
                opCode == NiskoDeviceBLEProtocol.GENERAL_SETTINGS_READ_op ||
                opCode == NiskoDeviceBLEProtocol.ALERT_PARAMS_READ_op ||
                opCode == NiskoDeviceBLEProtocol.BLE_COMM_READ_op ||
                opCode == NiskoDeviceBLEProtocol.IRRIGATION_ALERTS_READ_op
                )
            return (requestsQ.peek().data[0] == (opCode));

        return (requestsQ.peek().data[0] == (opCode) && requestsQ.peek().data[1] == (part));
    }

    //----------------------------------------------------------//
    //************************* Q ************************//
    private void sendData(Request data)
    {
        // A null request only wakes the loop.
        if (null == data)
            unleashBlocker("sendData, cause req is null");

        else if (data.trys > MAX_RETRY) {
            SendingFailed(data);
        }
        else {
            try {

                // Only the first send moves WAITING to SENT; later passes stay SENT, which the
                // loop uses to log a retry.
                if (data.status == RequestStatus.WAITING)
                    data.status = RequestStatus.SENT;

                // The write result is only logged, so a failed write still uses up a try and is
                // resent after the wait.
                final boolean b = mBluetoothLeService.setCharacteristicOnClientService(data.data);
                Log.e(TAG, "write = " + b);
                data.log += "_sent at " + System.currentTimeMillis() + "_";
            } catch (Exception e) {
                e.printStackTrace();
                data.log += "_" + e.getMessage();
                Log.e(TAG, data.toString());
            }
        }
    }

    public int getMAXRetry(){
        return MAX_RETRY;
    }

    private void requestForSendingData(Request data){
        // Both values are read before the add, so the loop is woken only when the queue goes from
        // empty to one request; otherwise it is already busy with a head and reaches this request
        // later.
        boolean wasEmpty = requestsQ.isEmpty();
        int size = requestsQ.size();
        if (size > MAX_REQUEST)
        {
            data.log += "request rejected - overflow size. Qsize is "+size;
            data.status = RequestStatus.FAILED;
            Log.e(TAG, data.toString());
        }
        else {
            Utils.sleep(5);
            requestsQ.add(data);
            Log.e(TAG, "REQUESTS SIZE: " + requestsQ.size());
            Gson gson = new Gson();
            // Serialises the whole queue to JSON for the log.
            Log.e(TAG , "Q state: "+gson.toJson(requestsQ)); // DEBUG
            if (wasEmpty && requestsQ.size() == 1) {
                unleashBlocker(" add request - was empty and now has 1");
            }
        }
    }

    //----------------------------------------------------------//

    private void QueueManager() {
        // Runs until close clears isOpen or binding has failed.
        while (isOpen())
        {
            try {
                // Resetting first discards any stale signal, so a wake meant for an earlier
                // request cannot cut this wait short.
                syncRetrys.reset();

                if (++countQ % 100 == 0){
                    Utils.runGC(TAG + " " + countQ);
                }

                if (requestsQ.isEmpty()) {
                    Log.e(TAG, "request empty - goto sleep at " + System.currentTimeMillis());
                    // While the queue is idle, an RTC is enqueued after each 800 ms wait until
                    // countDown reaches 0; setting MY_TIME_OUT_CONNECTION to 4 gives countDown
                    // (int)(4/0.8) = 5, so up to five idle RTC sends.
                    syncRetrys.waitOne(800);

                    if (requestsQ.isEmpty() && countDown > 0)
                    {
                        countDown--;
                        sendRTC();
                    }


                    Log.e(TAG, "request was empty awake at " + System.currentTimeMillis());
                    continue;
                }

                if (!isConnected())
                {
                    Log.e(TAG, "device is not connected - try to connect x times at " + System.currentTimeMillis());
                    // Blocks this loop until the controller's connection attempts finish, so
                    // nothing is sent meanwhile.
                    controller.TryToConnectXtimes(MUMBER_OF_RETRY).join();
                    Log.e(TAG, "Sync release after no connection with try x times at " + System.currentTimeMillis() + " current status connection is " + isConnected());
                    if ( !isConnected())
                    {
                        // if connection failed, report it to the controller -> this is what SendingFailed method does.
                        // A queue cleared meanwhile has no request left to fail.
                        Request failed = requestsQ.peek();
                        if (failed != null)
                            SendingFailed(failed);
                        Log.e(TAG, "while is Not Connected request is null so continue");
                        continue;
                    }
                }

                // The queue is read again because it may have been cleared during the connection
                // wait.
                Request currReq = requestsQ.peek();

                if (currReq == null)
                {
                    Log.e(TAG, "while isConnected request is null so continue");
                    continue;
                }

                if (currReq .status == RequestStatus.SUCCESS)
                {
                    SendingSuccess(currReq);
                    continue;
                }

                if( currReq.status == RequestStatus.SENT) currReq.log += "_retrying_";

                // trys is raised before sending, so the first send has trys 1.
                currReq.trys++;

                sendData(currReq);

                Log.e(TAG, "sync block at " + System.currentTimeMillis());
                // The wait is 200 ms on the first try and 380 ms on the seventh; on the eighth
                // pass sendData has already failed and removed the request, and this wait of 410
                // ms still runs.
                syncRetrys.waitOne(TIME_OUT_REQUEST+ ((currReq.trys-1)*30));  // the wait grows with every retry
                Log.e(TAG, "sync release at " + System.currentTimeMillis());

            } catch (Exception e) {
                Log.e(TAG, "error at " + System.currentTimeMillis());
                e.printStackTrace();
            }
        }
    }

    public void clearRequestsStack(){
        Log.e(TAG, "STACK CLEARED");
        // Clearing under the lock keeps it from interleaving with a response match that is in
        // progress.
        synchronized (requestsQ) {
            requestsQ.clear();
        }
    }


    public void sendRTCOnce() {
        // Skips the send once a matching RTC write response has been received.
        if (rtcSent) return;

        requestForSendingData(new Request(NiskoDeviceBLEProtocol.RTCProtocol(), "sendingRTC"));
    }

    public void sendRTC() {

        requestForSendingData(new Request(NiskoDeviceBLEProtocol.RTCProtocol(),"sendingRTC"));
    }

    public void close() {

        try {
            // The flags are cleared first so the loop exits at its next check; nothing in this
            // class sets isOpen back to true, so a closed communicator does not restart.
            isOpen = false;
            isBind.set(false);
            clearRequestsStack();
            countDown = 0;
            // Wakes the loop from its wait so it can see the cleared flags without waiting for the
            // timeout.
            syncRetrys.set();
            if (mBluetoothLeService != null)
                mBluetoothLeService.close();
            unbindService();
            mBluetoothLeService = null;

            finalize();
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        catch (Throwable throwable) {
            throwable.printStackTrace();
        }



    }

    public boolean isOpen() {
        // True only while binding succeeded and close has not been called.
        return isBind.get() && isOpen;
    }

    public String getConnectionStatus() {
        return (mBluetoothLeService == null) ? "DISCONNECTED" : mBluetoothLeService.getmConnectionState();
    }

    public boolean reconnect() {
        // No re-initialise is needed here because connect calls initialize itself.
        disconnect(false);
        Log.e(TAG, "reconnect " + System.currentTimeMillis());
        return connect();
    }

    public boolean connect() {
        // Binding is asynchronous; if onServiceConnected has not delivered the service within the
        // 50 ms pause, connect returns false.
        if (mBluetoothLeService == null)
        {
            bindBLEService(App.getContext());
            Utils.sleep(50);
        }
        // Connects to the address that getMak returns from the controller's general data.
        return (mBluetoothLeService != null && mBluetoothLeService.initialize() && mBluetoothLeService.connect(controller.getNiskoDeviceGeneralData().getMak()));
    }

    private BluetoothLeService mBluetoothLeService;


    /**
     * On connection it stores the service, gives it the controller and asks the controller to
     * connect for retrieval; on disconnection it closes and drops the service, so
     * getConnectionStatus reports DISCONNECTED.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (controller != null)
            {
                mBluetoothLeService.setController(controller);
                controller.TryToConnectForRetreive();
                Log.e(TAG, "TryToConnectForRetreive " + System.currentTimeMillis());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (mBluetoothLeService != null)
                mBluetoothLeService.close();
            mBluetoothLeService = null;
        }
    };

    private void bindBLEService(Context c) {
        Log.e(TAG,"bindBLEService start" + System.currentTimeMillis());
        isBind.set(c.bindService(new Intent(c, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE));
        Log.e(TAG,"bindBLEService done" + System.currentTimeMillis());
    }

    public void customSending(byte[] bytes  , String s) {

        requestForSendingData(  new Request(bytes , "Sending - " + s) );

    }

    public boolean isConnected() {
        // Compares the state string reported by the service; a missing service gives DISCONNECTED,
        // which counts as not connected.
        return (getConnectionStatus().equals("CONNECTED"));
    }

    private int MY_TIME_OUT_CONNECTION = 0 ;
    private int countDown = 1;

    public void setMY_TIME_OUT_CONNECTION(int mY_TIME_OUT_CONNECTION) {
        MY_TIME_OUT_CONNECTION = mY_TIME_OUT_CONNECTION;
        calcucateTimeOut();
    }

    private void calcucateTimeOut() {
        // Each idle loop pass waits 800 ms, so the value is divided by 0.8 to count idle passes;
        // the cast truncates, so 1 gives 1 and 0 gives 0.
        countDown  = (int)(MY_TIME_OUT_CONNECTION / 0.8);
    }

    public void dontKeepConnection() {
        // Zeroing countDown means idle loop passes send no more RTC requests.
        MY_TIME_OUT_CONNECTION = 0;
        calcucateTimeOut();
    }

    public void sendBleParams(String name, int password) {
        // The name and password are serialised by NiskoDeviceBLEParams.DataToRaw into the bytes
        // sent.
        NiskoDeviceBLEParams niskoDeviceBLEParams = new NiskoDeviceBLEParams();
        niskoDeviceBLEParams.setName(name);
        niskoDeviceBLEParams.setPassword(password);
        requestForSendingData(  new Request(niskoDeviceBLEParams.DataToRaw() , "sendBLEParams") );
    }
}
