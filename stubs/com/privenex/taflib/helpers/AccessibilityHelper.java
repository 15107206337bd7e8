/*
 * Stand-in for the taflib library, which can't be had: AccessibilityHelper, written from its
 * callers.
 */
package com.privenex.taflib.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Accessibility settings access.
 */
public class AccessibilityHelper {

    public static String TAG = AccessibilityHelper.class.getSimpleName();

    /**
     * Opens the system accessibility settings, where the user can enable the service. Works from
     * any context, as the intent starts a new task.
     */
    public static void openAccessibilitySettingsForEnable(Context context) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogHelper.logx(TAG, e);
        }
    }
}
