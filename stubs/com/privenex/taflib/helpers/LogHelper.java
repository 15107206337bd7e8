/*
 * Stand-in for the taflib library, which can't be had: LogHelper, written from its callers.
 * Logs through android.util.Log.
 */
package com.privenex.taflib.helpers;

import android.util.Log;

/**
 * Debug messages and logged exceptions.
 */
public class LogHelper {

    public static String TAG = LogHelper.class.getSimpleName();

    /**
     * Logs a debug message under this helper's tag.
     */
    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag != null ? tag : TAG, String.valueOf(msg));
    }

    /**
     * Logs an exception with its stack trace under this helper's tag.
     */
    public static void logx(Exception e) {
        logx(TAG, e);
    }

    public static void logx(String tag, Exception e) {
        String msg = (e != null) ? String.valueOf(e.getMessage()) : "null exception";
        Log.e(tag != null ? tag : TAG, msg, e);
    }
}
