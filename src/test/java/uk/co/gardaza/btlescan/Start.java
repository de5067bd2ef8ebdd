/*
 * The login service and two advertising meters are started before MainActivity is built, so the
 * launcher finds them on its first pass. Robolectric then takes the activity through create, start
 * and resume. The main looper is drained before the window is read. Native graphics mode lets the
 * decor view draw real pixels into the saved bitmap.
 */
package uk.co.gardaza.btlescan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import uk.co.gardaza.btlescan.activities.MainActivity;
import uk.co.gardaza.btlescan.stubs.LoginServiceStandIn;
import uk.co.gardaza.btlescan.stubs.MeterStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (mvn test -Dtest=Start): boots the app as Android would, with the stand-ins of
 * stubs/ running, prints what the launcher screen shows and saves a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        LoginServiceStandIn.start();
        MeterStandIn.turnBluetoothOn();
        new MeterStandIn("NWW", "00:11:22:33:44:01", 1001).advertise();
        new MeterStandIn("NUU", "00:11:22:33:44:02", 1002).advertise();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted while starting, so the views printed and drawn hold
        // their loaded state.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(root);

        // Sized from the laid-out root; a width or height of zero would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, as it does once Maven has built the project;
        // PNG ignores the quality argument of 100.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    private static void print(View view) {
        // Views that are invisible or gone are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String hint = text.getHint() == null ? "" : " (hint: " + text.getHint() + ")";
            // An EditText counts as a field even when clickable; other clickable text views count
            // as buttons, and the rest as text.
            String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
            System.out.println("  [" + kind + "] " + text.getText() + hint);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
