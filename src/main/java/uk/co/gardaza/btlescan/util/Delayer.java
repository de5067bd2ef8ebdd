/*
 * Runs a Runnable once on its own thread after a delay, and can cancel it before it fires. The
 * constructor only builds the thread; startInFutur starts it, and destroyBeforeRunning clears the
 * volatile run flag so the task is skipped if its delay has not yet ended. A static counter
 * numbers every Delayer created, both for log lines and to trigger a garbage collection on every
 * 250th.
 */
package uk.co.gardaza.btlescan.util;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class Delayer{



    public void stopWaiting() {

    }

    private final Runnable task;
    private static final AtomicInteger counter = new AtomicInteger(0);
    private Thread executor ;
    private volatile boolean run = true;
    private final String TAG = Delayer.class.getSimpleName();
    
    public Delayer(Runnable task, final long delay , final String caller) {
        this.task = task;
        // addAndGet is atomic, so each instance gets a distinct count even when Delayers are built
        // on several threads.
        final int count = counter.addAndGet(1);

        if (count % 250 == 0){
            Utils.runGC(TAG);
        }

        executor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    Log.e("Delayer", "delayer -> " + count + " - called by  " + caller + " at " + System.currentTimeMillis());
                    if (delay > 0)
                    {
                        long t = System.currentTimeMillis();
                        long passed = 0;
                        // Sleeping repeats because Thread.sleep can wake early; the loop stops
                        // within 3 ms of the target, so for a delay of 100 it ends once at least
                        // 97 ms have passed.
                        while (passed < delay-3) {
                            Thread.sleep(delay - passed);
                            passed = System.currentTimeMillis() - t;
                        }
                    }

                    Log.e("Delayer", "delayer -> " + count + " - finish sleeping at " + System.currentTimeMillis());
                    // The flag is read only after the sleep, so cancelling works only before this
                    // point; a task that is already running is not interrupted.
                    if (run)
                    {
                        Delayer.this.task.run();
                    }
                    kill();
                }
                catch (Exception e) {

                    e.printStackTrace();
                    Log.e("Delayer", "error on delayer called by "+caller+" -> " + count + " - at " + System.currentTimeMillis());
                    kill();
                }
            }
        });
    }

    public void startInFutur(){
        // Thread.start may be called only once, so calling this a second time throws
        // IllegalThreadStateException.
        executor.start();
    }

    public void destroyBeforeRunning(){
        run =false;
        stopWaiting();
    }
    public void kill() {
        try {
            executor = null;
            finalize();
        }

        catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

}
