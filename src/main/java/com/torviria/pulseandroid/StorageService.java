/*
 * Wraps one private SharedPreferences file in static, synchronized accessors. SetContext must run
 * first, because every other method dereferences the stored preferences or editor. Integers are
 * stored natively, while booleans and longs are stored as text, so each must be read back with its
 * matching getter. Writes use apply.
 */
package com.torviria.pulseandroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class StorageService {
    private static SharedPreferences sharedPreferences;
    /**
     * One editor, created in SetContext, is reused for every write.
     */
    private static SharedPreferences.Editor editor;

    // Binds storage to the activity's shared preferences.
    public static synchronized void SetContext(Activity activity) {
        sharedPreferences = activity.getSharedPreferences(StorageKeys.LOCAL_STORAGE, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public static synchronized void setString(String key, String value) {
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public static synchronized Optional<String> getString(String key) {
        String value = sharedPreferences.getString(key, null);
        return value == null ? Optional.empty() : Optional.of(value);
    }

    public static synchronized void setInteger(String key, int value) {
        editor.putInt(key, value);
        editor.apply();
    }

    public static synchronized Integer getInteger(String key, Integer alt) {
         // The alt value is unboxed, so a null alt fails.
         return sharedPreferences.getInt(key, alt);
    }

    public static synchronized void setBool(String key, boolean value) {
        editor.putString(key, Boolean.toString(value));
        editor.apply();
    }

    public static synchronized boolean getBool(String key, boolean alt) {
        // A missing key yields alt; any stored text other than "true" (any case) reads as false.
        return Boolean.parseBoolean(sharedPreferences.getString(key, Boolean.toString(alt)));
    }

    public static synchronized void setLong(String key, Long value) {
        editor.putString(key, Long.toString(value));
        editor.apply();
    }

    public static synchronized Long getLong(String key, Long alt) {
        // The contains check returns alt for a missing key without parsing; stored text that is
        // not a number throws NumberFormatException.
        if (sharedPreferences.contains(key)) {
            return Long.parseLong(sharedPreferences.getString(key, Long.toString(alt)));
        } else {
            return alt;
        }
    }

    public static synchronized boolean hasKey(String key) {
        return sharedPreferences.contains(key);
    }

    public static synchronized void setFailedPayloads(String[] payload) {
        if (payload != null) {
            // Converting to a set drops duplicates and order, and each call replaces the
            // previously stored set; a null argument leaves it untouched.
            Set<String> set = new HashSet<>(Arrays.asList(payload));
            editor.putStringSet("pulse.failedPayloads", set);
            editor.apply();
        }
    }

    public static synchronized String[] failedPayloads() {
        Set<String> set = sharedPreferences.getStringSet("pulse.failedPayloads", null);
        // Returns null when nothing has been stored; element order is unspecified.
        return set != null ? set.toArray(new String[0]) : null;
    }
}
