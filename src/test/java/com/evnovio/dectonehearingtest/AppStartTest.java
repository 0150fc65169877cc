/*
 * Runs the app from its launcher intent under Robolectric. It builds whichever activity the
 * package declares as launcher, then advances the main looper three seconds so the splash's
 * delayed start fires. It checks that the splash started the main screen and finished, and that
 * the main screen opens with three tabs, the home tab checked and HomeFragment in the fragment
 * host.
 */
package com.evnovio.dectonehearingtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.RadioGroup;

import com.evnovio.dectonehearingtest.gui.main_screen.ActivityMain;

import home.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentReachesMainScreenWithThreeTabs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is resolved by name from the intent, so the test follows the
        // package's declared launcher rather than naming the splash.
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Advances the looper's clock and runs what falls due. A shorter wait would leave
        // getNextStartedActivity null.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The main activity is built from the captured intent, since Robolectric only records the
        // start.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        RadioGroup tabs = main.findViewById(R.id.am_button_group);
        assertEquals(3, tabs.getChildCount());
        assertEquals(R.id.am_btn_log, tabs.getCheckedRadioButtonId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentHost) instanceof HomeFragment);
    }
}
