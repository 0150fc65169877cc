package com.evnovio.dectonehearingtest.gui.hearing_test;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnovio.dectonehearingtest.R;

import app.ui.ToolbarActivity;
import app.ui.ToolbarFragment;

/**
 * The hearing test's first step: what the test does. Its button opens the listening step.
 */
public class HearingTestIntroFragment extends ToolbarFragment {

    interface HearingTestNavigationListener {
        void openListening();
    }

    private HearingTestNavigationListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (HearingTestNavigationListener) context;
    }

    @Override
    public void initViews() {
        ToolbarActivity toolbar = (ToolbarActivity) requireActivity();
        toolbar.setToolbarButtons(true, false, false);
        toolbar.setToolbarTitleText(R.string.text_action_bar_hearing_test);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hearing_test_intro, container, false);
        view.findViewById(R.id.btn_intro_next).setOnClickListener(v -> listener.openListening());
        return view;
    }

    @Override
    public void onCloseClicked() {
        requireActivity().finish();
    }
}
