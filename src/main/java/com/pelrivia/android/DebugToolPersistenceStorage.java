/*
 * Stores string and boolean key-value pairs, including a debug-tool on/off flag, in the default
 * shared preferences of the activity. The preferences are fetched lazily and held in a static
 * field, so every instance shares the ones from the first activity that used them. Reads fall back
 * to a default when a key holds a value of another type, and writes are saved asynchronously.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DebugToolPersistenceStorage {
    private Activity mainActivity;
    private static SharedPreferences preferences;
    private String debugToolEnabledKey = "PelriviaDebugToolEnabled";

    DebugToolPersistenceStorage(Activity mainActivity_) {
        mainActivity = mainActivity_;
    }

    /**
     * Lazy and not synchronized; after the first call, the activity of any later instance is
     * ignored.
     */
    private SharedPreferences GetSharedPreferences(){
        if (preferences == null){
            preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        }
        return preferences;
    }

    public String Get(String key) {
        try {
            // Returns an empty string both when the key is missing and when it holds a non-string
            // value.
            return GetSharedPreferences().getString(key, "");
        }
        catch (ClassCastException ex){
            return "";
        }
    }

    public boolean GetBool(String key, boolean defaultValue) {
        try {
            // The default is returned both when the key is missing and when the stored value is
            // not a boolean.
            return GetSharedPreferences().getBoolean(key, defaultValue);
        }
        catch (ClassCastException ex){
            return defaultValue;
        }
    }

    public boolean Has(String key) {
        try {
            return GetSharedPreferences().contains(key);
        }
        catch (ClassCastException ex){
            return false;
        }
    }

    /**
     * Reads the fixed flag key with false as default, so a fresh install reports the tool as
     * disabled.
     */
    public boolean IsDebugToolEnabled() {
        try {
            return GetSharedPreferences()
                    .getBoolean(debugToolEnabledKey, false);
        }
        catch (ClassCastException ex){
            return false;
        }
    }

    public void Put(String key, String value) {
        try {
            // apply saves in the background, so a read straight after sees the new value in
            // memory.
            GetSharedPreferences().edit().putString(key, value).apply();
        }
        catch (ClassCastException ex){
            // do nothing
        }
    }

    public void PutBool(String key, boolean value) {
        try {
            GetSharedPreferences().edit().putBoolean(key, value).apply();
        }
        catch (ClassCastException ex){
            // do nothing
        }
    }

    public void Remove(String key) {
        try {
            GetSharedPreferences().edit().remove(key).apply();
        }
        catch (ClassCastException ex){
            // do nothing
        }
    }

    public void SetDebugToolEnabled(boolean enabled) {
        try {
            GetSharedPreferences().edit().putBoolean(debugToolEnabledKey, enabled).apply();
        }
        catch (ClassCastException ex){
            // do nothing
        }
    }
}
