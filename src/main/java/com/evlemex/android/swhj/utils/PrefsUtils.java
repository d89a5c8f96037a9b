/*
 * Reads and writes typed values in one private SharedPreferences file, reached through the
 * application context so every caller uses the same store whatever Context it passes. Each getter
 * falls back to its default when the key is absent. Each setter writes with apply(), so the value
 * is in memory at once and reaches disk asynchronously. The short overloads at the end choose the
 * stored type from the Java type of the default or value argument.
 */
package com.evlemex.android.swhj.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference store.
 */
public final class PrefsUtils {

    /**
     * Name of the preference file; changing it leaves values stored earlier behind in the old
     * file.
     */
    public static final String FILE_NAME = "evlemex_prefs";

    private PrefsUtils() {
    }

    /**
     * Package-private so other helpers in this package can reach the same store directly;
     * MODE_PRIVATE keeps the file to this app.
     */
    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String def) {
        // Reading a key that was stored under another type throws ClassCastException in
        // SharedPreferences rather than returning def.
        return prefs(context).getString(key, def);
    }

    public static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static long getLong(Context context, String key, long def) {
        return prefs(context).getLong(key, def);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static float getFloat(Context context, String key, float def) {
        return prefs(context).getFloat(key, def);
    }

    public static void putString(Context context, String key, String value) {
        // apply() returns before the disk write, yet a getter called right after already sees the
        // new value from memory.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putFloat(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    // typed by the default / value
    public static String get(Context context, String key, String def) { return getString(context, key, def); }

    /**
     * An int default widens to this long overload, so a value saved with put(..., int) has to be
     * read back with getInt instead.
     */
    public static long get(Context context, String key, long def) { return getLong(context, key, def); }

    public static String getPref(Context context, String key, String def) { return getString(context, key, def); }

    public static long getPref(Context context, String key, long def) { return getLong(context, key, def); }

    public static void put(Context context, String key, String value) { putString(context, key, value); }

    /**
     * An int literal picks this overload and stores an int, not a long; pass a long such as 5L to
     * reach putLong.
     */
    public static void put(Context context, String key, int value) { putInt(context, key, value); }

    public static void put(Context context, String key, long value) { putLong(context, key, value); }

    public static void putPref(Context context, String key, long value) { putLong(context, key, value); }
}
