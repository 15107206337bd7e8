/*
 * Stand-in for the taflib library, which can't be had: ViewHelper, written from its callers.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

/**
 * View utilities.
 */
public class ViewHelper {

    public static String TAG = ViewHelper.class.getSimpleName();

    /**
     * When the context's locale reads right to left, sets the layout direction of the view and of
     * every view under it to RTL. Otherwise, or for a null view, does nothing.
     */
    public static void fixViewGroupRtl(Context context, View view) {
        if (view == null) return;
        if (context.getResources().getConfiguration().getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) return;

        setLayoutDirectionRtl(view);
    }

    /**
     * Sets the drawable resId, loaded in the theme of the given context, as the view's background;
     * 0 clears it.
     */
    public static void setBackground(Context context, View view, int resId) {
        Drawable drawable = (resId != 0) ? ContextCompat.getDrawable(context, resId) : null;
        view.setBackground(drawable);
    }

    private static void setLayoutDirectionRtl(View view) {
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setLayoutDirectionRtl(group.getChildAt(i));
            }
        }
    }
}
