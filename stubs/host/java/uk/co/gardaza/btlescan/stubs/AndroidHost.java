package uk.co.gardaza.btlescan.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import uk.co.gardaza.btlescan.services.BluetoothLeService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the parts of Android that Robolectric does not play by itself: creating the bound
 * BLE service, and letting the main looper run while the app's worker threads do their work.
 */
public final class AndroidHost {

    private AndroidHost() {
    }

    /** Creates BluetoothLeService and hands its binder to whoever binds it, as Android would. */
    public static void provideBleService() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    /** Idles the main looper until the condition holds; fails after timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
