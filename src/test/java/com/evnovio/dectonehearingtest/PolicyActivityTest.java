/*
 * Checks the policy screen's two controls by starting PolicyActivity through Robolectric and
 * clicking its views. The back button must finish the activity. The link must start a view intent
 * with an https address and show no toast. When no activity can take that intent, the screen must
 * start nothing and show its error toast instead.
 */
package com.evnovio.dectonehearingtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evnovio.dectonehearingtest.gui.policy.PolicyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The policy screen: its back button, and its link to the full policy in the browser. */
@RunWith(RobolectricTestRunner.class)
public class PolicyActivityTest {

    private PolicyActivity policy;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the layout and its click listeners exist
        // before any test clicks.
        policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
    }

    @Test
    public void backClosesIt() {
        policy.findViewById(R.id.policy_button_back).performClick();
        assertTrue(policy.isFinishing());
    }

    @Test
    public void linkOpensTheBrowser() {
        policy.findViewById(R.id.policy_link).performClick();
        Intent browser = shadowOf(policy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https", browser.getData().getScheme());
        // No toast on the success path shows the error toast is only for a failed start.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void linkWithNothingToOpenItShowsTheToast() {
        // With activity checking on, Robolectric's startActivity throws ActivityNotFoundException
        // for an intent that no installed activity resolves, which drives the screen into its
        // error path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        policy.findViewById(R.id.policy_link).performClick();
        // The start threw, so Robolectric recorded no started activity.
        assertNull(shadowOf(policy).getNextStartedActivity());
        assertEquals(policy.getString(R.string.policy_link_error), ShadowToast.getTextOfLatestToast());
    }
}
