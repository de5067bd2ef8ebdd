/*
 * Lets threads wait until another thread signals, releasing one waiter per signal under a single
 * monitor. waitOne and set share the open flag, and waitOne clears it on the way out.
 */
package uk.co.gardaza.btlescan.util;

/**
 * set() releases one waiter, or stays set until the next waitOne, which clears it.
 */
public class AutoResetEvent {
    private final Object monitor = new Object();
    private boolean open;

    public AutoResetEvent(boolean initialState) {
        open = initialState;
    }

    public boolean waitOne(long ms) throws InterruptedException {
        synchronized (monitor) {
            // The remaining time is worked out again after each wake, because a wake may come
            // early. For ms 1000 with a wake at 300 ms and open still false, it waits about 700 ms
            // more. The left <= 0 check also means ms 0 never becomes wait(0), which would wait
            // forever.
            long end = System.currentTimeMillis() + ms;
            while (!open) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return false;
                monitor.wait(left);
            }
            open = false;
            return true;
        }
    }

    public void set() {
        synchronized (monitor) {
            open = true;
            monitor.notify();
        }
    }

    public void reset() {
        synchronized (monitor) {
            open = false;
        }
    }
}
