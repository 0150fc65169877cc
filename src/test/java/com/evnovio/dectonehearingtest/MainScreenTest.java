/*
 * Drives the main screen with the policy marked as accepted in preferences, so no consent dialog
 * is shown. Tab clicks swap the fragment in fragmentHost, and back on any tab finishes the
 * activity. The Options rows start the store page, a mail chooser carrying device details, the
 * about screen and the policy. When no activity can take the intent, rate and feedback show toasts
 * instead.
 */
package com.evnovio.dectonehearingtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnovio.dectonehearingtest.gui.app_preferences.ActivityAppPrefAbout;
import com.evnovio.dectonehearingtest.gui.main_screen.ActivityMain;
import com.evnovio.dectonehearingtest.gui.main_screen.MainOptionsFragment;
import com.evnovio.dectonehearingtest.gui.main_screen.ProfileListFragment;
import com.evnovio.dectonehearingtest.gui.policy.PolicyActivity;

import home.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main screen's tabs and the Options tab's rows, after the policy has been accepted. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Rebuilt in setUp for each test. backOnEachTabClosesTheApp also replaces it for each tab.
     */
    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        TestSupport.renewSingletons();
        // commit writes synchronously, so the flag is stored before ActivityMain is built on the
        // next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("sp_policy_confirmed", true).commit();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    private Fragment tab(int button) {
        main.findViewById(button).performClick();
        // Idling runs the fragment transaction started by the click, so findFragmentById sees the
        // new tab's fragment.
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentHost);
    }

    /** Clicks an Options row and returns what the app asked the host to start. */
    private Intent option(int row) {
        // Switching to Options first makes the row's view exist. getNextStartedActivity consumes
        // the recorded intent and returns null when none was started.
        tab(R.id.am_btn_options);
        main.findViewById(row).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void tabsSwitchBetweenHomeProfilesAndOptions() {
        assertTrue(tab(R.id.am_btn_profiles) instanceof ProfileListFragment);
        assertTrue(tab(R.id.am_btn_options) instanceof MainOptionsFragment);
        assertTrue(tab(R.id.am_btn_log) instanceof HomeFragment);
    }

    @Test
    public void backOnEachTabClosesTheApp() {
        for (int button : new int[] {R.id.am_btn_log, R.id.am_btn_profiles, R.id.am_btn_options}) {
            // A fresh activity for each tab, since the previous one is already finishing after its
            // back press.
            main = Robolectric.buildActivity(ActivityMain.class).setup().get();
            tab(button);
            main.onBackPressed();
            assertTrue(main.isFinishing());
        }
    }

    @Test
    public void rateOpensTheStorePageOfThisApp() {
        Intent store = option(R.id.mp_item_rate);
        // The store intent is a plain VIEW of a market URI carrying this package's id.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.evnovio.dectonehearingtest", store.getDataString());
    }

    @Test
    public void feedbackOpensTheMailChooserWithDeviceDetails() {
        // The build fields are set to known values, so the mail text can be searched for each of
        // them.
        ShadowBuild.setVersionRelease("15-test");
        ShadowBuild.setBrand("TestBrand");
        ShadowBuild.setModel("TestModel");
        ShadowBuild.setManufacturer("TestMaker");
        Intent chooser = option(R.id.mp_item_feedback);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual SENDTO mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(main.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        for (String part : new String[] {"15-test", "1.0.2", "TestBrand", "TestModel", "TestMaker"}) {
            // The body is passed as the assertion message, so a failure prints the whole text.
            assertTrue(text, text.contains(part));
        }
    }

    @Test
    public void rateAndFeedbackWithoutAStoreOrMailAppShowTheirToasts() {
        // With checkActivities(true), starting an intent that no activity resolves throws. The
        // toasts and null intents below show the app catches that instead of recording a start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(option(R.id.mp_item_rate));
        assertEquals(main.getString(R.string.rate_start_failed), ShadowToast.getTextOfLatestToast());
        // Each row's toast is checked right after its click, since only the latest toast can be
        // read.
        assertNull(option(R.id.mp_item_feedback));
        assertEquals(main.getString(R.string.feedback_start_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersionAndItsCloseButtonClosesIt() {
        Intent intent = option(R.id.mp_item_about);
        assertEquals(ActivityAppPrefAbout.class.getName(), intent.getComponent().getClassName());
        // The about activity is built from the captured intent, since Robolectric only records the
        // start.
        ActivityAppPrefAbout about = Robolectric.buildActivity(ActivityAppPrefAbout.class, intent).setup().get();
        // The version row is the app_version label, a colon, a space and the version name.
        assertEquals(about.getString(R.string.app_version) + ": 1.0.2",
                ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        View close = about.findViewById(R.id.button_close);
        assertEquals(View.VISIBLE, close.getVisibility());
        // Close must be visible, and clicking it finishes the about activity.
        close.performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void privacyOpensPolicyActivity() {
        Intent intent = option(R.id.mp_item_privacy);
        // Privacy starts PolicyActivity, the same screen the consent dialog's link opens.
        assertEquals(PolicyActivity.class.getName(), intent.getComponent().getClassName());
    }
}
