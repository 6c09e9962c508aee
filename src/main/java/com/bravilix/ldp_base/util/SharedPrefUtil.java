package com.bravilix.ldp_base.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.constants.SharedPrefVariables;
import com.bravilix.ldp_base.objects.User;
import com.bravilix.ldp_base.objects.UserSimple;

/**
 * Reads and writes the app's shared preferences file, the one named by
 * R.string.shared_preference_name that other code also opens directly.
 */
public class SharedPrefUtil {
    private final SharedPreferences sharedPreferences;

    public SharedPrefUtil(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    /**
     * A null value removes the key, so the next getString returns its default.
     */
    public void setString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Caches the signed-in user's display details. A user without a gender keeps the saved
     * "user_gender" (written at registration), which the paid gate and discovery query read.
     */
    public void saveSelfUserSimple(User user) {
        UserSimple userSimple = user.getUserSimple();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SharedPrefVariables.USER_NAME, userSimple.getUserName());
        editor.putString(SharedPrefVariables.USER_PHOTO, userSimple.getUserPhoto());
        editor.putString(SharedPrefVariables.USER_MOOD, userSimple.getUserMood());
        editor.putString(SharedPrefVariables.USER_CONNECTED_LOCATION_CODE, userSimple.getUserConnectedLocationCode());
        editor.putInt(SharedPrefVariables.USER_AGE, userSimple.getUserAge());
        String userGender = userSimple.getUserGender();
        if (userGender != null && !userGender.isEmpty()) {
            editor.putString(SharedPrefVariables.USER_GENDER, userGender);
        }
        editor.apply();
    }

    /**
     * Never null. Details never saved come back null (age 0).
     */
    public UserSimple loadSelfUserSimple() {
        return new UserSimple(
                getString(SharedPrefVariables.USER_NAME, null),
                getString(SharedPrefVariables.USER_PHOTO, null),
                getString(SharedPrefVariables.USER_MOOD, null),
                getString(SharedPrefVariables.USER_CONNECTED_LOCATION_CODE, null),
                getInt(SharedPrefVariables.USER_AGE, 0),
                getString(SharedPrefVariables.USER_GENDER, null));
    }
}
