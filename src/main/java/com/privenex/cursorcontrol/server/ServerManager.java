package com.privenex.cursorcontrol.server;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.privenex.cursorcontrol.App;
import com.privenex.cursorcontrol.utils.FeatureUtil;
import com.privenex.taflib.helpers.LogHelper;

/**
 * UI side of the server: sends the actions to ServerService and reads the shared ServerState.
 */
public class ServerManager {

    public static String TAG = ServerManager.class.getSimpleName();

    public static void start() {
        sendAction(ServerService.ACTION_START);
    }

    public static void stop() {
        sendAction(ServerService.ACTION_STOP);
    }

    public static void startGlobalActivation() {
        sendAction(ServerService.ACTION_START_GLOBAL_ACTIVATION);
    }

    public static void stopGlobalActivation() {
        sendAction(ServerService.ACTION_STOP_GLOBAL_ACTIVATION);
    }

    public static boolean isStarted() {
        return ServerState.i().isStarted();
    }

    public static boolean isActivated() {
        return ServerState.i().isActivated();
    }

    public static boolean isGloballyActivated() {
        return ServerState.i().isGlobalActivation();
    }

    /**
     * The server needs the accessibility service enabled to see the windows and the keys.
     */
    public static boolean hasStartConditions() {
        return FeatureUtil.isAccessibilityServiceEnabled();
    }

    /**
     * Refreshes the shown notification. It posts to the notification manager directly, so a
     * stopped service is never started by it.
     */
    public static void updateNotification() {
        LogHelper.log(TAG, "updateNotification");
        if (ServerState.i().isStarted()) {
            Context context = App.getContext();
            ServerNotification.updateNotification(context,
                    ServerNotification.buildNotification(App.getLocalizedContext()));
        }
    }

    /**
     * The service goes to the foreground in onCreate and onStartCommand, so it is started as a
     * foreground service.
     */
    private static void sendAction(String action) {
        LogHelper.log(TAG, "sendAction " + action);
        Context context = App.getContext();
        Intent intent = new Intent(context, ServerService.class);
        intent.setAction(action);
        ContextCompat.startForegroundService(context, intent);
    }
}
