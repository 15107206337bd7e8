/*
 * Stand-in for the taflib library, which can't be had: MsgHelper, written from its callers.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts that any thread may ask for: off the main thread they are posted to the main looper.
 */
public class MsgHelper {

    public static String TAG = MsgHelper.class.getSimpleName();

    /**
     * A short toast.
     */
    public static void toast(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    /**
     * A long toast.
     */
    public static void toastLong(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    /**
     * A toast that stays long enough to read an error message.
     */
    public static void toastSlow(Context context, String msg) {
        toastLong(context, msg);
    }

    private static void show(Context context, final String msg, final int duration) {
        final Context appContext = (context.getApplicationContext() != null)
                ? context.getApplicationContext() : context;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, msg, duration).show();
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
