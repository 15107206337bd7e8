package com.privenex.cursorcontrol.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privenex.cursorcontrol.App;
import com.privenex.taflib.helpers.LogHelper;

/**
 * Starts the server after boot when the autostart setting is on and the start conditions are met.
 */
public class BootReceiver extends BroadcastReceiver {

    public static String TAG = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;

        LogHelper.log(TAG, "onReceive boot completed");
        if (App.settings().getAutostartServerOnBoot() && ServerManager.hasStartConditions()) {
            ServerManager.start();
        }
    }
}
