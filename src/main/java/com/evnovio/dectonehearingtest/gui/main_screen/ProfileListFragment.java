/*
 * Lists stored profiles from the ProfileManager singleton and reports the UUID of a tapped profile
 * to the host activity through ProfileSelectListener. onCreateView finds the ListView, and
 * onResume, which runs after it, reloads the profiles and rebuilds the adapter each time the
 * fragment becomes visible. The listener comes from the host context in onAttach, so the host must
 * implement the interface.
 */
package com.evnovio.dectonehearingtest.gui.main_screen;

import app.results.ResultAdapter;
import app.ui.ToolbarActivity;
import app.ui.ToolbarFragment;
import app.hearing.Profile;
import app.hearing.ProfileManager;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evnovio.dectonehearingtest.R;

import java.util.List;

/**
 * A general view where an entire array of stored profiles are displayed in a list.
 */
public class ProfileListFragment extends ToolbarFragment
{
    interface ProfileSelectListener
    {
        /**
         * 当 Profile 被选中时调用
         * 传递被选中 Profile 的 UUID
         * @param s_uuid Uuid of selected profile
         */
        void onProfileSelected(String s_uuid);
    }

    private final ProfileManager repository = ProfileManager.getInstance();
    /**
     * Raw list replaced on each onResume; click positions index into this same list.
     */
    private List profiles;
    private ListView profileList;
    private ProfileSelectListener listener;

    private void onProfileClicked(AdapterView<?> adapterView, View view, int position, long id)
    {
        // The position is used directly as an index into the list given to the adapter, and each
        // element is cast to Profile to read its UUID.
        listener.onProfileSelected(((Profile) profiles.get(position)).getUuid());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloading here, not in onCreateView, means profiles changed elsewhere show up when the
        // user returns to this list.
        profiles = repository.getAllProfiles();
        ResultAdapter adapter = new ResultAdapter(getActivity(), profiles);
        profileList.setAdapter(adapter);
        profileList.setOnItemClickListener((adapterView, view, position, id) -> onProfileClicked(adapterView, view, position, id));
    }

    @Override
    public void initViews()
    {
        ToolbarActivity activity = (ToolbarActivity) requireActivity();
        activity.setToolbarButtons(false, false, false);
        activity.setToolbarTitleText(R.string.toolbar_title_profiles);
    }

    @Override
    public boolean interceptBackPress()
    {
        // Finishes the host activity and reports the back press as handled.
        requireActivity().finish();
        return true;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement ProfileSelectListener.
        listener = (ProfileSelectListener) context;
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
        View view = inflater.inflate(R.layout.fragment_profile_list, container, false);

        // 绑定 ListView
        profileList = view.findViewById(R.id.main_profiles_list);

        return view;
    }

    /**
     * OK has no action in this list.
     */
    @Override
    public void onOkClicked() {}
}
