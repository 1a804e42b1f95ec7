/*
 * Stores string settings in one private shared-preferences file opened through the application
 * context, so every component of the app reads and writes the same values.
 */
package com.draterio.apputils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the library's settings as text in the application's shared preferences.
 */
public final class PropertyUtils {

    private static final String PROPERTIES_FILE = "com.draterio.apputils.properties";

    private PropertyUtils() {}

    public static String get(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void set(Context context, String key, String value) {
        // commit() writes before it returns, so a get right after sees the new value.
        preferences(context).edit().putString(key, value).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PROPERTIES_FILE, Context.MODE_PRIVATE);
    }
}
