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
 * The hearing test's second step: how to listen. Its button opens the test itself.
 */
public class HearingTestListeningFragment extends ToolbarFragment {

    interface HearingTestListeningListener {
        void openResults();
    }

    private HearingTestListeningListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (HearingTestListeningListener) context;
    }

    @Override
    public void initViews() {
        ToolbarActivity toolbar = (ToolbarActivity) requireActivity();
        toolbar.setToolbarButtons(true, false, false);
        toolbar.setToolbarTitleText(R.string.text_action_bar_hearing_test);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hearing_test_listening, container, false);
        view.findViewById(R.id.btn_listening_next).setOnClickListener(v -> listener.openResults());
        return view;
    }

    @Override
    public void onCloseClicked() {
        requireActivity().finish();
    }
}
