/*
 * Shares the flow of the steps shown before the hearing test: each subclass passes its layout and
 * button ids to the constructor, onCreateView inflates that layout and wires the button to the
 * subclass's openNextStep, and initViews sets the host's toolbar title and buttons.
 */
package com.evnovio.dectonehearingtest.gui.hearing_test;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnovio.dectonehearingtest.R;

import app.ui.ToolbarActivity;
import app.ui.ToolbarFragment;

/**
 * A step before the hearing test: a text and a button that opens the next step.
 */
abstract class HearingTestStepFragment extends ToolbarFragment {

    private final int layoutId;
    private final int buttonId;

    HearingTestStepFragment(int layoutId, int buttonId) {
        this.layoutId = layoutId;
        this.buttonId = buttonId;
    }

    /** Opens the next step through the host activity. */
    abstract void openNextStep();

    @Override
    public void initViews() {
        ToolbarActivity toolbar = (ToolbarActivity) requireActivity();
        toolbar.setToolbarButtons(true, false, false);
        toolbar.setToolbarTitleText(R.string.text_action_bar_hearing_test);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);
        // The listener is set on every inflation, so a recreated view still leads to the
        // subclass's next step.
        view.findViewById(buttonId).setOnClickListener(v -> openNextStep());
        return view;
    }

    @Override
    public void onCloseClicked() {
        // Close finishes the host activity itself, leaving every step at once rather than going
        // back one step.
        requireActivity().finish();
    }
}
