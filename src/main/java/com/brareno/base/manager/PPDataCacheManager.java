/*
 * Static reads and writes of booleans and strings in one private SharedPreferences file that
 * outlasts app restarts.
 */
package com.brareno.base.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.brareno.core.internal.PPCore;

/**
 * Small values the SDK keeps across runs, in the SDK context's SharedPreferences.
 */
public final class PPDataCacheManager {
    private static final String PREFS_NAME = "pp_data_cache";

    private PPDataCacheManager() {
    }

    /**
     * Fetched on each call through PPCore's context, so PPCore.initialize must have run first,
     * because getInstance returns null before that.
     */
    private static SharedPreferences prefs() {
        return PPCore.getInstance().getCtx().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a get
     * right after a put already sees the new value.
     */
    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
