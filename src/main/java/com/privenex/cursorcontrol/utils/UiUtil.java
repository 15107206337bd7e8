package com.privenex.cursorcontrol.utils;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.privenex.cursorcontrol.App;
import com.privenex.cursorcontrol.R;
import com.privenex.cursorcontrol.prefs.ThemeValues;
import com.privenex.cursorcontrol.server.MainAccessibilityService;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ThemeHelper;

import java.util.Locale;

/**
 * Theme, language, icon tint and notification bar helpers for the screens and the service.
 */
public class UiUtil {

    public static String TAG = UiUtil.class.getSimpleName();

    /**
     * From API 31 the close-dialogs broadcast is no longer allowed, so the bar is closed through
     * the connected accessibility service; nothing happens while it is not connected.
     */
    public static void closeNotificationBar(Context context) {
        LogHelper.log(TAG, "closeNotificationBar");
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                MainAccessibilityService service = MainAccessibilityService.i();
                if (service != null) {
                    service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE);
                }
            } else {
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }
        } catch (Exception e) {
            LogHelper.logx(TAG, e);
        }
    }

    /**
     * The drawable is mutated first, so the tint does not reach other users of the same resource.
     */
    public static Drawable tintIcon(Activity activity, int resId, int color) {
        Drawable drawable = ContextCompat.getDrawable(activity, resId);
        if (drawable == null) return null;

        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /**
     * Tinted with the theme's colorControlNormal, the colour of the other action icons.
     */
    public static Drawable tintIcon(Activity activity, int resId) {
        int color = ThemeHelper.getColor(activity, android.support.v7.appcompat.R.attr.colorControlNormal);
        return tintIcon(activity, resId, color);
    }

    /**
     * Must run before super.onCreate: it sets the light or dark theme from the settings and puts
     * the chosen language in the activity's resources.
     */
    public static void applyTheme(Activity activity) {
        String theme = App.settings().getTheme();
        if (ThemeValues.DARK.equals(theme)) {
            activity.setTheme(R.style.AppTheme_Dark);
        } else {
            activity.setTheme(R.style.AppTheme_Light);
        }

        applyLanguage(activity);
    }

    private static void applyLanguage(Activity activity) {
        String language = App.settings().getLanguage();
        if (language == null || language.isEmpty()) return;

        Locale locale = new Locale(language);
        Resources res = activity.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
