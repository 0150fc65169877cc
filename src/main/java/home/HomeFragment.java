/*
 * Shows the home tab. initViews sets the host toolbar's buttons, with all three flags false, and
 * its main title, and the inflated start button launches the hearing test activity.
 */
package home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnovio.dectonehearingtest.R;
import com.evnovio.dectonehearingtest.gui.hearing_test.ActivityHearingTest;

import app.ui.ToolbarActivity;
import app.ui.ToolbarFragment;

/**
 * The main screen's first tab: its button starts a hearing test.
 */
public class HomeFragment extends ToolbarFragment {

    @Override
    public void initViews() {
        ToolbarActivity activity = (ToolbarActivity) requireActivity();
        // All three flags are false here, while the hearing test steps pass true for the first.
        activity.setToolbarButtons(false, false, false);
        activity.setToolbarTitleText(R.string.toolbar_title_main);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // requireContext() throws if the fragment is detached when the click arrives.
        view.findViewById(R.id.btn_home_start).setOnClickListener(
                v -> startActivity(new Intent(requireContext(), ActivityHearingTest.class)));
        return view;
    }
}
