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

    // how long a long toast stays up, in ms (Toast.LENGTH_LONG)
    private static final long LONG_DURATION_MS = 3500;

    /**
     * A short toast.
     */
    public static void toast(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT, 0);
    }

    /**
     * A long toast.
     */
    public static void toastLong(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG, 0);
    }

    /**
     * A long toast shown twice in a row, giving twice the time to read it.
     */
    public static void toastSlow(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG, 0);
        show(context, msg, Toast.LENGTH_LONG, LONG_DURATION_MS);
    }

    private static void show(Context context, final String msg, final int duration, long delayMs) {
        final Context appContext = (context.getApplicationContext() != null)
                ? context.getApplicationContext() : context;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, msg, duration).show();
            }
        };

        if (delayMs == 0 && Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(task, delayMs);
        }
    }
}
