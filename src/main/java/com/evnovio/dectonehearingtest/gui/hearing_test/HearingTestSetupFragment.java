package com.evnovio.dectonehearingtest.gui.hearing_test;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.evnovio.dectonehearingtest.R;
import com.evnovio.dectonehearingtest.gui.view_profile.AudiogramResultFragment;

import app.hearing.Profile;
import util.AppStorage;
import app.ui.ToolbarActivity;

/**
 * Wrapper for AudiogramResultFragment that shows the current test result
 * and closes the activity on OK or back.
 */
public class HearingTestSetupFragment extends AudiogramResultFragment

{

	/** Closes the hosting activity */
	private void  finishActivity()
	{
		requireActivity().finish();
	}

	/** Load the test result into the audiogram fields */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		// Using this owner returns the same ViewModel instance that other callers get from it, so
		// the result stored earlier is read here. A result must already be stored, or the reads
		// below have no record.
		HearingTestViewModel viewModel = new ViewModelProvider(requireActivity()).get(HearingTestViewModel.class);
		Profile.ProfileInput storedRecord = viewModel.getResult();

		// All fields are filled before super.onCreate runs, so it sees the stored result and not any
		// earlier values.
		leftThresholds = AppStorage.parseLevels(storedRecord.leftLevels);
		rightThresholds = AppStorage.parseLevels(storedRecord.rightLevels);
		recordAge = storedRecord.age;
		recordName = storedRecord.name;
		recordUuid = storedRecord.uuid;
		recordIconId = storedRecord.imageNumber;
		recordDate = storedRecord.dateCreated;

	 	super.onCreate(savedInstanceState);
	}

	/** Set toolbar title */
	@Override protected void showActionBar()
	{
		ToolbarActivity activity = (ToolbarActivity) requireActivity();
		activity.setToolbarButtons(false, false, true);
		activity.setToolbarTitleText(R.string.details);
	}

	public void initToolbar()
	{
		// Same toolbar setup as in showActionBar.
		ToolbarActivity activity = (ToolbarActivity) requireActivity();
		activity.setToolbarButtons(false, false, true);
		activity.setToolbarTitleText(R.string.details);
	}

    @Override public void onOkClicked() {
        finishActivity();
    }

    @Override public boolean interceptBackPress() {
        finishActivity();
        // Returning true consumes the back press, so the activity closes instead of returning to
        // the previous fragment.
        return true;
    }

}
