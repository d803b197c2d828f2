/*
 * Wraps the private VOLVOCIM preferences file for reading, writing and removing strings.
 */
package com.taltator.volvocimapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {

    /**
     * Every instance rebinds this static field to the same file, so the static readString works
     * only after one instance has been made. A missing key reads as "", and writes are applied
     * asynchronously.
     */
    private static SharedPreferences preferences;

    public SharedPref(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("VOLVOCIM", Context.MODE_PRIVATE);
    }

    public static String readString(String key) {
        return preferences.getString(key, "");
    }

    public void writeString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void removeData(String key) {
        preferences.edit().remove(key).apply();
    }
}
