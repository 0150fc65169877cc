package com.evnovio.dectonehearingtest.gui.hearing_test;

import com.evnovio.dectonehearingtest.R;

/**
 * The hearing test's first step: what the test does. Its button opens the listening step.
 */
public class HearingTestIntroFragment extends HearingTestStepFragment {

    interface HearingTestNavigationListener {
        void openListening();
    }

    public HearingTestIntroFragment() {
        super(R.layout.fragment_hearing_test_intro, R.id.btn_intro_next);
    }

    @Override
    void openNextStep() {
        ((HearingTestNavigationListener) requireActivity()).openListening();
    }
}
