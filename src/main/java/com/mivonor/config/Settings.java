/*
 * Reads two settings from the default shared preferences: whether to split the screen, which is on
 * when never set, and a per-install user id. The id is a random UUID that is made on the first
 * call and stored under its key.
 */
package com.mivonor.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class Settings {
    private static final String SPLIT_SCREEN = "split_screen";
    private static final String USER_ID = "user_id";

    /**
     * The default shared preferences, which the settings screen writes.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean shouldSplitScreen(Context context) {
        return getPreferences(context).getBoolean(SPLIT_SCREEN, true);
    }

    /**
     * Made once, on first use, and kept in the preferences.
     */
    public static synchronized String getUserId(Context context) {
        // synchronized keeps two first calls from storing different ids; apply writes to disk
        // later, but the in-memory preferences hold the new id at once for the next read.
        SharedPreferences prefs = getPreferences(context);
        String userId = prefs.getString(USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString(USER_ID, userId).apply();
        }
        return userId;
    }
}
