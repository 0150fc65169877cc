/*
 * Shows the main screen's options list and turns taps on its rate, feedback and about rows into
 * numeric codes for the host activity through OptionSelectListener. The listener is taken from the
 * host in onAttach, so the host must implement the interface. The privacy row opens the policy
 * screen directly instead. Both back press and close finish the whole host activity.
 */
package com.evnovio.dectonehearingtest.gui.main_screen;

import app.ui.ToolbarActivity;
import app.ui.ToolbarFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evnovio.dectonehearingtest.R;
import com.evnovio.dectonehearingtest.gui.policy.PolicyActivity;

public class MainOptionsFragment extends ToolbarFragment implements View.OnClickListener
{
    /**
     * 选项点击回调
     */
    interface OptionSelectListener
    {
        /**
         * 当选项被选中
         * @param option 选项值 (1-3，未识别时为 0)
         */
        void onOptionSelected(int option);
    }

    /**
     * Set in onAttach from the host context; onClick relies on it being non-null.
     */
    private OptionSelectListener listener;

    private void onPrivacyClicked(View view)
    {
        // Handled here rather than through onClick, so the privacy row never produces an option
        // code.
        Intent intent = new Intent(requireActivity(), PolicyActivity.class);
        startActivity(intent);
    }

    @Override
    public void initViews()
    {
        // getActivity is cast without a null check, so this must run while the fragment is
        // attached.
        ToolbarActivity activity = (ToolbarActivity) getActivity();
        activity.setToolbarButtons(false, false, false);
        activity.setToolbarTitleText(R.string.toolbar_title_more);
    }

    @Override
    public boolean interceptBackPress()
    {
        // Returning true after finishing the host reports the back press as handled.
        requireActivity().finish();
        return true;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement OptionSelectListener.
        listener = (OptionSelectListener) context;
    }

    @Override
    public void onCloseClicked()
    {
        requireActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragment = inflater.inflate(R.layout.fragment_main_prefs, container, false);
        ConstraintLayout item_rate = fragment.findViewById(R.id.mp_item_rate);
        ConstraintLayout item_feedback = fragment.findViewById(R.id.mp_item_feedback);
        ConstraintLayout item_about = fragment.findViewById(R.id.mp_item_about);
        item_rate.setOnClickListener(this);
        item_feedback.setOnClickListener(this);
        item_about.setOnClickListener(this);

        // 隐私政策
        ConstraintLayout item_privacy = fragment.findViewById(R.id.mp_item_privacy);
        item_privacy.setOnClickListener((v) -> onPrivacyClicked(v));

        return fragment;
    }

    @Override
    public void onClick(View v)
    {
        // 处理点击事件
        int option = 0;
        // Maps row ids to the codes ActivityMain expects; any other id leaves 0, which
        // ActivityMain rejects with IllegalArgumentException.
        switch (v.getId())
        {
            case R.id.mp_item_rate:
                option = 1;
                break;

            case R.id.mp_item_feedback:
                option = 2;
                break;

            case R.id.mp_item_about:
                option = 3;
                break;
        }
        listener.onOptionSelected(option);
    }
}
