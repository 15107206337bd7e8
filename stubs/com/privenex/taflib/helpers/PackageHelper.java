/*
 * Stand-in for the taflib library, which can't be had: PackageHelper, written from its callers.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Installed packages, their labels and icons, read from the PackageManager.
 */
public class PackageHelper {

    public static String TAG = PackageHelper.class.getSimpleName();

    /**
     * The label of an installed app, or "" when the package is unknown.
     */
    public static String getAppLabel(Context context, String packageName) {
        if (packageName == null) return "";
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            CharSequence label = pm.getApplicationLabel(info);
            return (label != null) ? label.toString() : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The icon of an installed app, or null when the package is unknown.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        if (packageName == null) return null;
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Package names of the installed apps without ApplicationInfo.FLAG_SYSTEM; with launchableOnly,
     * only those that have a launch intent.
     */
    public static List<String> getUserApps(Context context, boolean launchableOnly) {
        return getInstalledApps(context, false, launchableOnly);
    }

    /**
     * Package names of the installed apps with ApplicationInfo.FLAG_SYSTEM; with launchableOnly,
     * only those that have a launch intent.
     */
    public static List<String> getLaunchableSystemApps(Context context, boolean launchableOnly) {
        return getInstalledApps(context, true, launchableOnly);
    }

    /**
     * Package names of the home screens: activities answering ACTION_MAIN with CATEGORY_HOME.
     */
    public static List<String> getLauncherApps(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        List<String> packages = new ArrayList<>();
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
        if (infos == null) return packages;

        for (ResolveInfo info : infos) {
            if (info.activityInfo == null) continue;
            String pkg = info.activityInfo.packageName;
            if (pkg != null && !packages.contains(pkg)) {
                packages.add(pkg);
            }
        }
        return packages;
    }

    private static List<String> getInstalledApps(Context context, boolean system, boolean launchableOnly) {
        PackageManager pm = context.getPackageManager();
        List<String> packages = new ArrayList<>();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        if (apps == null) return packages;

        for (ApplicationInfo app : apps) {
            boolean isSystem = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (isSystem != system) continue;
            if (launchableOnly && pm.getLaunchIntentForPackage(app.packageName) == null) continue;
            packages.add(app.packageName);
        }
        return packages;
    }
}
