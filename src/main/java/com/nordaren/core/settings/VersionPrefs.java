/*
 * Static wrapper over one private SharedPreferences file for string and boolean values. init must
 * run before any get or put, because prefs is null until then. Missing keys read as "" or false.
 * Writes use commit, which blocks until the value is saved.
 */
package com.nordaren.core.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class VersionPrefs {
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("__XM_CAMERA_VERSION_SP", Context.MODE_PRIVATE);
    }

    public static String getString(String name) {
        return prefs.getString(name, "");
    }

    public static void putString(String name, String value) {
        prefs.edit().putString(name, value).commit();
    }

    public static void putBoolean(String name, boolean value) {
        prefs.edit().putBoolean(name, value).commit();
    }

    public static boolean getBoolean(String name) {
        return prefs.getBoolean(name, false);
    }
}
