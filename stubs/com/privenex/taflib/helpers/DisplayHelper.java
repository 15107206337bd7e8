/*
 * Stand-in for the taflib library, which can't be had: DisplayHelper, written from its callers.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.privenex.taflib.types.Size;

/**
 * Facts about the default display.
 */
public class DisplayHelper {

    public static String TAG = DisplayHelper.class.getSimpleName();

    /**
     * The full size of the default display in pixels, in its current orientation.
     */
    @SuppressWarnings("deprecation")
    public static Size getScreenSize(Context context) {
        Point point = new Point();
        getDisplay(context).getRealSize(point);
        return new Size(point.x, point.y);
    }

    /**
     * The rotation of the default display from its natural orientation: 0, 90, 180 or 270.
     */
    public static int getScreenOrientationAngle(Context context) {
        switch (getDisplay(context).getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    @SuppressWarnings("deprecation")
    private static Display getDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }
}
