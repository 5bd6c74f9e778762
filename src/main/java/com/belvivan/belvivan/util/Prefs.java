package com.belvivan.belvivan.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings ("AB_Prefs" shared preferences). Missing values read as "", false or 0.
 */
public class Prefs {

    private static final String PREFS_NAME = "AB_Prefs";

    private final SharedPreferences prefs;

    public Prefs(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String GetString(String key) {
        return prefs.getString(key, "");
    }

    public String GetString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean GetBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public boolean GetBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public int GetInt(String key) {
        return prefs.getInt(key, 0);
    }

    public int GetInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public long GetLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public long GetLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public Set<String> getStringSet(String key, HashSet<String> defValues) {
        return prefs.getStringSet(key, defValues);
    }

    public void StoreString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void StoreBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public void StoreInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public void StoreLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public void storeStringSet(String key, Set<String> values) {
        prefs.edit().putStringSet(key, values).commit();
    }
}
