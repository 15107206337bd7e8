/*
 * Stand-in for the taflib library, which can't be had: ResHelper, written from its callers.
 */
package com.privenex.taflib.helpers;

import android.content.Context;

/**
 * Resource lookups.
 */
public class ResHelper {

    public static String TAG = ResHelper.class.getSimpleName();

    /**
     * The string resource resId, in the configuration of the given context.
     */
    public static String getResString(Context context, int resId) {
        return context.getResources().getString(resId);
    }
}
