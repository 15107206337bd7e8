/*
 * Stand-in for the taflib library, which can't be had: ApiHelper, written from its callers.
 */
package com.privenex.taflib.helpers;

import android.os.Build;

/**
 * Checks of the running API level.
 */
public class ApiHelper {

    public static String TAG = ApiHelper.class.getSimpleName();

    /**
     * True on Android 6.0 (API 23) and later.
     */
    public static boolean isFromMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
