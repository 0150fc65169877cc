package session;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evnovio.dectonehearingtest.extended.ExtApplication;

/**
 * The user's age and the active profile, kept in the app's preferences so that they survive a
 * restart.
 */
public class UserSession {

    private static final String KEY_AGE = "sp_user_age";
    private static final String KEY_ACTIVE_PROFILE = "sp_active_profile_uuid";
    private static final UserSession instance = new UserSession();

    private UserSession() {
    }

    public static UserSession getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(ExtApplication.getContext());
    }

    public boolean hasAge() {
        return preferences().contains(KEY_AGE);
    }

    /** 0 when no age is stored. */
    public int getAge() {
        return preferences().getInt(KEY_AGE, 0);
    }

    public void setAge(int age) {
        preferences().edit().putInt(KEY_AGE, age).apply();
    }

    /** The uuid of the active profile, "" when there is none. */
    public String getActiveProfileUuid() {
        return preferences().getString(KEY_ACTIVE_PROFILE, "");
    }

    public void setActiveProfileUuid(String uuid) {
        preferences().edit().putString(KEY_ACTIVE_PROFILE, uuid).apply();
    }
}
