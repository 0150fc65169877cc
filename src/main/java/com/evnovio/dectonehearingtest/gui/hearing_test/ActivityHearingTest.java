/*
 * Hosts the hearing test as a chain of fragments, each swapped in by a listener callback. The
 * chain runs intro, setup once the form is valid, listening, results, and user info when the test
 * completes. Every showFragment call passes false.
 */
package com.evnovio.dectonehearingtest.gui.hearing_test;

import android.os.Bundle;

import com.evnovio.dectonehearingtest.R;

import app.ui.ToolbarActivity;

/**
 * Provides hearing tests.
 */
public class ActivityHearingTest extends ToolbarActivity
	implements HearingTestIntroFragment.HearingTestNavigationListener,
				HearingTestListeningFragment.HearingTestListeningListener,
				HearingTestFragment.TestCompletionListener,
				UserInfoFragment.UserInfoListener
{
	@Override public void onFormValid()
	{
		showFragment(new HearingTestSetupFragment(), false);
	}

	@Override public void openListening()
	{
		showFragment(new HearingTestListeningFragment(), false);
	}

	@Override public void openResults()
	{
		showFragment(new HearingTestFragment(), false);
	}

	@Override public void onTestComplete()
	{
		showFragment(new UserInfoFragment(), false);
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		// Layout is set before super.onCreate so the base ToolbarActivity finds its views.
		setContentView(R.layout.activity_hearing_test);
		super.onCreate(savedInstanceState);

		showFragment(new HearingTestIntroFragment(), false);
	}

}
