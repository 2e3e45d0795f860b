/*
 * Reads and writes typed values in one private preferences file. Writes use apply, so the
 * in-memory value changes at once and is saved to disk in the background.
 */
package com.calretor.attendance.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values in the app's SharedPreferences file "attendance".
 */
public class PrefUtil {
    private static final String PREF_NAME = "attendance";

    /**
     * Every call looks the file up by name; within a process the platform returns the same
     * SharedPreferences object for one name.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void saveString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /**
     * The default is returned only when the key is absent. A key stored with another type makes
     * the getter throw ClassCastException.
     */
    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }
}
