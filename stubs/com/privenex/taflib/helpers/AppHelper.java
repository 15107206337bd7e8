/*
 * Stand-in for the taflib library, which can't be had: AppHelper, written from its callers.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Facts about the running app.
 */
public class AppHelper {

    public static String TAG = AppHelper.class.getSimpleName();

    /**
     * The version code of the context's package, read from the PackageManager; 0 if unknown.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.logx(TAG, e);
            return 0;
        }
    }
}
