package com.evnovio.dectonehearingtest.gui.view_profile;

import androidx.lifecycle.ViewModel;

/**
 * ViewModel holding the id of the profile being viewed.
 */
public class ProfileViewModel extends ViewModel
{
    /**
     * Null until setProfileId is called. It survives configuration changes along with the
     * ViewModel.
     */
    private String profileId;

    String getProfileId()
    {
        return profileId;
    }

    void setProfileId(String s_uuid)
    {
        profileId = s_uuid;
    }
}
