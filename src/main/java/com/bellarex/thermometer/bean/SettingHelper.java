/*
 * Wraps one private SharedPreferences file for typed reads and writes. Each write opens its own
 * editor and commits it before returning, so the next get call already sees the value.
 */
package com.bellarex.thermometer.bean;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings in one SharedPreferences file; SettingUtility names the keys.
 */
public class SettingHelper {
    /**
     * Every method reads and writes this one file, so keys from all callers share one namespace.
     */
    private static final String NAME = "setting";

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private SettingHelper() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void setEditor(Context context, String key, int value) {
        // commit() writes synchronously on the calling thread before returning.
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static void setEditor(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static void setEditor(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    /**
     * Returns defValue when the key is missing. A key stored with another type makes
     * SharedPreferences throw ClassCastException.
     */
    public static int getSharedPreferences(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static String getSharedPreferences(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static boolean getSharedPreferences(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    /**
     * Removes every key in the file, not just the ones one caller wrote.
     */
    public static void cleanAll(Context context) {
        getPreferences(context).edit().clear().commit();
    }
}
