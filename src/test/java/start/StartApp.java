/*
 * Written as a JUnit test so the build can run it, it starts whatever activity the package manager
 * gives as the launcher and then starts whatever that activity launched. The main looper is
 * advanced by three seconds of scheduled time between the two starts. The drawn main screen goes
 * to a PNG file at the path in the screenshot system property, or screenshot.png if that property
 * is not set.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command, not a test: boots the manifest's launcher activity under
 * Robolectric (the host), lets the splash's wait pass and writes a PNG of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Loads the class named by the intent's component; asSubclass throws ClassCastException if
     * that class is not an Activity.
     */
    static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity splash = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        // Runs the tasks scheduled within the next three seconds, so a delayed start from the
        // splash fires.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Null if the splash started nothing within that time.
        Activity main = start(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        View screen = main.getWindow().getDecorView();
        // The decor view is already laid out by setup, so its width and height size the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(System.getProperty("screenshot", "screenshot.png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
