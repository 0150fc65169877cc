package com.evnovio.dectonehearingtest.gui.view_profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import app.ui.ToolbarActivity;

import com.evnovio.dectonehearingtest.R;

/**
 * Shows one profile whose id arrives as an intent extra.
 */
public class ActivityProfile extends ToolbarActivity
{
    /**
     * Creates a new intent that can be used to start the activity.
     *
     * @param context The context used to create the intent
     * @param s_uuid The uuid of the profile to view
     * @return The newly created intent
     */
    public static Intent createIntent(Context context, String s_uuid)
    {
        Intent intent = new Intent(context, ActivityProfile.class);
        // This key must match the one read in onCreate. If the extra is missing, the profile id
        // ends up null.
        intent.putExtra("com.evnovio.dectone.gui.view_profile.profile_id", s_uuid);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_profile);
        super.onCreate(savedInstanceState);

        // Extract the intent extras
        Intent intent = getIntent();
        String s_profile_id = intent.getStringExtra("com.evnovio.dectone.gui.view_profile.profile_id");

        // Scoped to this activity, so any fragment that requests ProfileViewModel from it gets the
        // same instance and id.
        ProfileViewModel model = new ViewModelProvider(this).get(ProfileViewModel.class);
        model.setProfileId(s_profile_id);

        AudiogramResultFragment fragment = new AudiogramResultFragment();
        // Created after the id is set, so the fragment can read the id as soon as it gets the
        // model.
        showFragment(fragment, false);
    }
}
