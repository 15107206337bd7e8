package com.privenex.cursorcontrol.utils;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.privenex.cursorcontrol.App;
import com.privenex.cursorcontrol.R;
import com.privenex.cursorcontrol.server.MainAccessibilityService;
import com.privenex.taflib.helpers.LogHelper;

/**
 * Feature switches and the checks the server needs before it starts.
 */
public class FeatureUtil {

    public static String TAG = FeatureUtil.class.getSimpleName();

    public static boolean hasAds() {
        return App.getContext().getResources().getBoolean(R.bool.feature_ads);
    }

    /**
     * Reads the enabled services list. Entries are compared as ComponentNames, so both the full
     * ("pkg/pkg.Cls") and the short ("pkg/.Cls") forms match.
     */
    public static boolean isAccessibilityServiceEnabled() {
        Context context = App.getContext();
        ComponentName expected = new ComponentName(context, MainAccessibilityService.class);

        String enabledServices = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabledServices)) return false;

        for (String entry : enabledServices.split(":")) {
            ComponentName enabled = ComponentName.unflattenFromString(entry.trim());
            if (enabled != null && enabled.equals(expected)) {
                LogHelper.log(TAG, "accessibility service enabled");
                return true;
            }
        }
        return false;
    }
}
