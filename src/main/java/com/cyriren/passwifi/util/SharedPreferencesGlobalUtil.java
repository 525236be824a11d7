package com.cyriren.passwifi.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide string settings (language, rooted flag, version, screen size...) kept in one
 * preferences file. getValue gives null for a key never set.
 */
public class SharedPreferencesGlobalUtil {
    private static final String PREF_NAME = "global_setting";

    private static SharedPreferences getPref(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getValue(Context context, String key) {
        return getPref(context).getString(key, null);
    }

    public static void setValue(Context context, String key, String value) {
        getPref(context).edit().putString(key, value).apply();
    }
}
