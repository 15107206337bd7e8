/*
 * Stand-in for the taflib library, which can't be had: ThemeHelper, written from its callers.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Values of theme attributes, resolved in the theme of the given context.
 */
public class ThemeHelper {

    public static String TAG = ThemeHelper.class.getSimpleName();

    /**
     * The resource id that the theme attribute attr points to (a drawable, a style...), or 0 when
     * the theme does not set it.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            LogHelper.log(TAG, "getResourceId: attribute not set " + attr);
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The colour of the theme attribute attr: a colour value, a colour resource, or the default
     * colour of a ColorStateList; 0 when the theme does not set it.
     */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            LogHelper.log(TAG, "getColor: attribute not set " + attr);
            return 0;
        }

        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }

        if (value.resourceId != 0) {
            ColorStateList colors = ContextCompat.getColorStateList(context, value.resourceId);
            if (colors != null) {
                return colors.getDefaultColor();
            }
        }

        LogHelper.log(TAG, "getColor: not a colour " + attr);
        return 0;
    }
}
