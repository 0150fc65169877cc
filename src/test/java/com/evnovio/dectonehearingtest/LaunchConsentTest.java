/*
 * Covers a new user's first launches. The splash holds its first frame for three seconds on the
 * first launch only. ActivityMain then shows a consent dialog: accepting is stored, declining
 * finishes the activity and the next launch asks again, and the one link in its text opens
 * PolicyActivity.
 */
package com.evnovio.dectonehearingtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evnovio.dectonehearingtest.gui.main_screen.ActivityMain;
import com.evnovio.dectonehearingtest.gui.policy.PolicyActivity;
import com.evnovio.dectonehearingtest.gui.splash_screen.ActivitySplash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The splash's wait and the policy consent asked on the main screen, as a new user meets them. */
@RunWith(RobolectricTestRunner.class)
public class LaunchConsentTest {

    /**
     * Set by launchMainAndGetDialog, and replaced on each call, so tests can check the latest main
     * activity.
     */
    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts from renewed singletons rather than those
        // left by an earlier test.
        TestSupport.renewSingletons();
    }

    /** True while the splash's keep-on-screen condition holds back the first frame. */
    private static boolean splashKept(Activity splash) {
        // dispatchOnPreDraw returns true when a pre-draw listener cancels the draw. The splash's
        // keep-on-screen listener does that while its condition holds.
        return splash.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
    }

    private AlertDialog launchMainAndGetDialog() {
        // Counts the dialogs shown so far, so one left from an earlier launch in the same test is
        // not taken for a new one. The helper returns null when the launch showed none.
        int shown = ShadowDialog.getShownDialogs().size();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        return ShadowDialog.getShownDialogs().size() > shown ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    /** The splash reads the wall clock: instrumenting its package puts it on the host's clock. */
    @Test
    @Config(instrumentedPackages = "com.evnovio.dectonehearingtest.gui.splash_screen")
    public void splashStaysThreeSecondsOnFirstLaunchOnly() {
        Activity first = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // At 2900 ms the frame is still held and nothing has started. The next 100 ms reach three
        // seconds, which releases the frame and starts ActivityMain.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertTrue(splashKept(first));
        assertNull(shadowOf(first).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(splashKept(first));
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());
        Robolectric.buildActivity(ActivityMain.class, next).setup();

        // With the main screen built once, a second splash passes its first frame at once and
        // starts ActivityMain without any idling.
        Activity second = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertFalse(splashKept(second));
        assertEquals(ActivityMain.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }

    @Test
    public void acceptIsStoredSoTheNextLaunchDoesNotAsk() {
        AlertDialog dialog = launchMainAndGetDialog();
        assertTrue(dialog.isShowing());
        // The click accepts, and idling lets the resulting dismissal run before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        // A second launch in the same test shows no dialog after the accepted one, so the helper
        // returns null.
        assertNull(launchMainAndGetDialog());
    }

    @Test
    public void declineClosesTheAppAndTheNextLaunchAsksAgain() {
        AlertDialog dialog = launchMainAndGetDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Declining finishes the main activity. A fresh ActivityMain then shows the dialog again,
        // since nothing was accepted.
        assertTrue(main.isFinishing());

        assertTrue(launchMainAndGetDialog().isShowing());
    }

    @Test
    public void linkInTheConsentTextOpensPolicyActivity() {
        AlertDialog dialog = launchMainAndGetDialog();
        // The consent text is the first child of the dialog's custom view, not the standard
        // message view.
        TextView message = (TextView) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly one clickable span, and it covers exactly the policy_link string.
        assertEquals(1, links.length);
        assertEquals(message.getContext().getString(R.string.policy_link),
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // onClick is called directly instead of a tap. The started intent is read from main, the
        // activity that owns the dialog.
        links[0].onClick(message);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PolicyActivity.class.getName(), next.getComponent().getClassName());
    }
}
