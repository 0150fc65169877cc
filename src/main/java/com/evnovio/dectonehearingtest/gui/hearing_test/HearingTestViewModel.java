/*
 * Holds one ProfileInput per activity, so both fragments fill and read the same result.
 */
package com.evnovio.dectonehearingtest.gui.hearing_test;

import androidx.lifecycle.ViewModel;

import app.hearing.Profile;

// Uchovává výsledky testu mezi fragmenty
public class HearingTestViewModel extends ViewModel {
    private Profile.ProfileInput result = new Profile.ProfileInput();
    Profile.ProfileInput getResult() {
        return result;
    }
}
