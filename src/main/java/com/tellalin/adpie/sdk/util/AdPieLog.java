/*
 * Static helpers that pass tag and message straight to android.util.Log at debug, info or error
 * level, with no filtering of their own.
 */
package com.tellalin.adpie.sdk.util;

import android.util.Log;

/**
 * android.util.Log 래퍼
 */
public class AdPieLog {

    private AdPieLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * The logged text is the throwable's own message, and the stack trace is attached as well.
     */
    public static void e(String tag, Throwable throwable) {
        Log.e(tag, throwable.getMessage(), throwable);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
