/*
 * Filters log calls by level before passing them to android.util.Log, under the tag pplus unless
 * another tag is given. The threshold is read from the live core's config on every call. Before
 * initialisation, the default level of a fresh OptionalConfig is used.
 */
package com.brareno.core.internal.util;

import android.util.Log;

import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;

/**
 * The SDK's log: writes what is at or above the configured logLevel through android.util.Log.
 */
public final class PPLog {
    private static final String TAG = "pplus";

    private PPLog() {
    }

    private static boolean writes(LogLevel level) {
        PPCore core = PPCore.getInstance();
        LogLevel configured = core == null ? new PPConfig.OptionalConfig().logLevel : core.getConfig().optionalConfig.logLevel;
        // Relies on LogLevel's declaration order. For example, with WARN configured, WARN and
        // ERROR pass while DEBUG and INFO do not.
        return level.compareTo(configured) >= 0;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (writes(LogLevel.DEBUG))
            Log.d(tag, msg);
    }

    public static void i(String msg) {
        if (writes(LogLevel.INFO))
            Log.i(TAG, msg);
    }

    public static void w(String msg) {
        if (writes(LogLevel.WARN))
            Log.w(TAG, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (writes(LogLevel.ERROR))
            Log.e(tag, msg);
    }
}
