/*
 * Forwards each call unchanged to the matching android.util.Log method at debug, error, info or
 * verbose level, with or without a throwable. It keeps no state and adds no filtering, so tags and
 * messages appear exactly as given.
 */
package io.torberen.torberen_android_framework;

import android.util.Log;

/**
 * Log calls of the SDK, passed on to android.util.Log. The throwable may be null.
 */
public class SCLogger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        Log.v(tag, msg, tr);
    }
}
