/*
 * Base for the request/reply exchanges with the device. A caller calls start, which sends a
 * request, and then blocks in waitForProcessToEnd. Replies are fed to process, and when a subclass
 * decides the exchange is finished it sets success and calls close, which releases the waiter
 * through a single event held in a static field. A log buffer collects each exchange and is
 * written to file on close when logging is enabled.
 */
package uk.co.gardaza.btlescan.processes;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.util.AutoResetEvent;
import uk.co.gardaza.btlescan.util.Utils;

public abstract class KeyProcessor {

    private static final String logFile = "dataLog.txt";
    /**
     * Static, so every processor shares one event: a close on any instance wakes whichever caller
     * is currently waiting.
     */
    private static final AutoResetEvent sync = new AutoResetEvent(false);
    /**
     * Not cleared by start, so a previous run's true value stays until a subclass or setIsSuccess
     * changes it.
     */
    protected boolean success;
    protected byte opcode;
    protected String name;
    /**
     * Atomic because replies and the waiting caller touch it from different threads.
     */
    protected AtomicBoolean inProcess;

    protected StringBuilder log;

    public KeyProcessor(byte opcode, String name) {
        log = new StringBuilder();
        this.opcode = opcode;
        this.name = name;
        inProcess = new AtomicBoolean(false);

    }

    public boolean isInProcess() {
        return inProcess.get();
    }

    public void setInProcess(boolean inProcess) {
        this.inProcess.set(inProcess);
    }

    public void start() {
        // The event is reset before the request goes out, so a set left over from an earlier
        // process does not end this wait at once, and a reply that comes before the wait is kept.
        sync.reset();
        inProcess.set(true);
    }

    public void waitForProcessToEnd(long duration) {
        try {
            // Returns when close sets the event or when duration runs out; inProcess is cleared in
            // both cases, so later replies are ignored by subclasses that check it.
            sync.waitOne(duration);
            inProcess.set(false);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            inProcess.set(false);
            // The event is set before the log file is written, so the waiter resumes without
            // waiting on file I/O.
            sync.set();
            if (Consts.WRITE_LOG) {
                logData();
            }
            // A fresh buffer is made so the next run's log does not repeat this one.
            log = new StringBuilder();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void logData() {
        Utils.saveToFile(log.toString(), Consts.NBLE_PATH_FOLDER, logFile);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setIsSuccess(boolean isSuccess) {
        success = isSuccess;
    }

    public abstract Object process(byte[] data, Context context);

    public String getName() {
        return name;
    }

}
