/*
 * Thin wrapper over android.util.Log. Each level method checks the build switch, converts the tag
 * object through tag(), and turns a null message into "null".
 */
package com.cytarex.android.bandou.util;

import android.util.Log;

import com.cytarex.android.bandou.BuildConfig;

/** Static log helper, silent unless BuildConfig.LOG_SWITCH is on. A tag object stands for its class name. */
public class Logger {

    public static void d(Object tag, String msg) {
        if (BuildConfig.LOG_SWITCH) {
            Log.d(tag(tag), String.valueOf(msg));
        }
    }

    public static void i(Object tag, String msg) {
        if (BuildConfig.LOG_SWITCH) {
            Log.i(tag(tag), String.valueOf(msg));
        }
    }

    public static void w(Object tag, String msg) {
        if (BuildConfig.LOG_SWITCH) {
            Log.w(tag(tag), String.valueOf(msg));
        }
    }

    /**
     * A String is used as given and null passes through. Any other object contributes its class
     * name, e.g. a Logger instance gives "Logger".
     */
    private static String tag(Object tag) {
        if (tag == null || tag instanceof String) {
            return (String) tag;
        }
        String name = tag.getClass().getSimpleName();
        // Anonymous classes have no simple name.
        return name.length() > 0 ? name : tag.getClass().getName();
    }
}
