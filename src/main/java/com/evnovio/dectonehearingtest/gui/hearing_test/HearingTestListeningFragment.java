package com.evnovio.dectonehearingtest.gui.hearing_test;

import com.evnovio.dectonehearingtest.R;

/**
 * The hearing test's second step: how to listen. Its button opens the test itself.
 */
public class HearingTestListeningFragment extends HearingTestStepFragment {

    interface HearingTestListeningListener {
        void openResults();
    }

    public HearingTestListeningFragment() {
        super(R.layout.fragment_hearing_test_listening, R.id.btn_listening_next);
    }

    @Override
    void openNextStep() {
        ((HearingTestListeningListener) requireActivity()).openResults();
    }
}
