/*
 * Static helpers that guess the device's vendor ROM from system build properties, Build fields and
 * a reflective method lookup, and that check whether the app may show floating windows.
 * needsOverlayPermissionDialog combines isFlyme, isHongMi and isXiaomi.
 * isMiuiFloatWindowEnablePreV7 uses isMIUI6 to choose between an app-op check and a check of the
 * application's flag bits. No mutable state is shared, so the methods can be called in any order.
 */
package com.privenex.cursorcontrol.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.util.Log;

import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.io.IOException;
import java.lang.reflect.Method;

public class RomPermissionUtil {
    private static final String TAG = "MIUIPermissionUtil";
    /**
     * isHongMi matches these entries as lowercase substrings of Build.MODEL.
     */
    private static final String[] hms={"hm","2012022","2012023","2013022","2013023","2013028","2014011","2014017"};


    public static boolean needsOverlayPermissionDialog(){
        boolean needs = false;
        try {
            // Checks run in this order and stop at the first true one; an exception is logged and
            // leaves the result false.
            if(isFlyme() || isHongMi() || isXiaomi()){
                needs = true;
            }
        }catch (Exception exp){
            LogHelper.logx(exp);
        }

        return needs;
    }

    public static boolean isMIUI(){
        boolean isMIUI =false;
        try{
            BuildProperties prop =  BuildProperties.newInstance();
            LogHelper.log("KEY_MIUI_VERSION_CODE "+prop.getProperty(KEY_MIUI_VERSION_CODE, null ));
            LogHelper.log("KEY_MIUI_VERSION_NAME "+prop.getProperty(KEY_MIUI_VERSION_NAME, null ));
            LogHelper.log("KEY_MIUI_INTERNAL_STORAGE "+prop.getProperty(KEY_MIUI_INTERNAL_STORAGE, null ));

            // Any one of the three properties being present is enough, and their values are
            // ignored.
            if(prop.getProperty(KEY_MIUI_VERSION_CODE, null )!=null ||
               prop.getProperty(KEY_MIUI_VERSION_NAME, null )!=null ||
               prop.getProperty(KEY_MIUI_INTERNAL_STORAGE, null )!=null  ){
                isMIUI = true;
            }
        }catch (final IOException e) {
            return false;
        }

        return isMIUI;
    }


    /**
     * Any exception from either check reaches the caller.
     */
    public static boolean isMiuiFloatWindowEnablePreV7(final Context context) throws Exception  {
        return (isMIUI6()) ? isMiuiFloatWindowEnable4V6(context) : isMiuiFloatWindowEnablePreV6(context);
    }

    public static boolean isHongMi(){
        boolean isHongMi=false;
        for(String s : hms){
            // The model is lowercased on every pass, so each entry must be lowercase to match.
            if(Build.MODEL.toLowerCase().contains(s)){
                isHongMi =true;
                break;
            }
        }


        return isHongMi;
    }

    public static boolean isFlyme(){
        boolean isMeizu=false;
        try {
            // getMethod throws when Build has no public hasSmartBar method, and the empty catch
            // turns that into false.
            Method method = Build.class.getMethod("hasSmartBar");
            if(method != null){
                isMeizu=true;
            }
        }catch (Exception e){

        }

        return isMeizu;
    }


    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";

    public static boolean isMIUI6() {
        try {
            BuildProperties prop =  BuildProperties.newInstance();
            String mVersion = prop.getProperty(KEY_MIUI_VERSION_NAME, null );
            if(mVersion!=null){
                // Returns true whenever the name contains the character 6 anywhere, for example
                // "V6".
                return mVersion.contains("6");
            }
        }catch (Exception e){
            LogHelper.logx(e);
        }

        return false;

    }

    public static boolean isXiaomi(){
        String manufacturer = android.os.Build.MANUFACTURER;
        System.out.println("Build.MANUFACTURER = " + manufacturer);
        // The match is exact and case-sensitive, so "xiaomi" gives false.
        if(manufacturer.equals("Xiaomi")){
            return true;
        }

        return false;
    }

    public static boolean isMiuiFloatWindowEnable4V6(final Context context) throws Exception {
        return checkOp(context, 24); // 24 is the system alert window op code
    }

    public static boolean isMiuiFloatWindowEnablePreV6(final Context context) throws Exception {
        final int version = android.os.Build.VERSION.SDK_INT;
        final PackageManager pm = context.getPackageManager();
        final PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
        // The flag bit tested depends on SDK level: 19 tests 1 << 25, and every other level tests
        // 1 << 27.
        final ApplicationInfo ai = pi.applicationInfo;

        // Floating window permission is stored as a ROM-specific bit in the application flags
        boolean enabled =  version == 19
                ? ((ai.flags & (1 << 25)) != 0)
                : ((ai.flags & (1 << 27)) != 0);

        LogHelper.log("isFloatingWindowAllowed enabled "+enabled);
        return enabled;
    }
    /**
     * The method is looked up by reflection with the signature (int, int, String), and its result
     * is compared to MODE_ALLOWED, so the ignored and default modes both give false.
     */
    private static boolean checkOp(final Context context,final int op) throws Exception {
        if (Build.VERSION.SDK_INT >= 19) {
            final AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            final Class<AppOpsManager> clazz = AppOpsManager.class;
            final Method method = clazz.getMethod("checkOp", int.class, int.class, String.class);
            // When this is not inside a binder call, getCallingUid returns this process's own uid,
            // so the check applies to this app.
            final int result = (Integer) method.invoke(manager, op, Binder.getCallingUid(), context.getApplicationContext().getPackageName());
            return result == AppOpsManager.MODE_ALLOWED;
        } else {
            // Below SDK 19, no op is checked and the method returns false.
            Log.e(TAG,"Below API 19 cannot invoke!");
        }
        return false;
    }


    /**
     * The target package is passed through as given, so any app's details page can be opened, not
     * just this one.
     */
    public static void showPermissionPage(Context context, String packageName){
        IntentHelper.showAppDetails(context, packageName);
    }


}
