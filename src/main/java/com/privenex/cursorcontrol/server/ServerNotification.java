/*
 * Builds and reposts the ongoing notification of ServerService from the shared ServerState.
 * buildNotification makes sure the low-importance channel exists, then picks the state text and
 * the action buttons from the paused and activated flags. Each button wraps a PendingIntent that
 * starts ServerService with its action and the from-notification extra, while a tap on the body
 * opens MainActivity. updateNotification only posts a notification already built, under one fixed
 * id, so every post replaces the one shown.
 */
package com.privenex.cursorcontrol.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.privenex.cursorcontrol.MainActivity;
import com.privenex.cursorcontrol.R;
import com.privenex.taflib.helpers.LogHelper;

/**
 * The foreground notification of ServerService: the server's state and the actions it allows.
 */
public class ServerNotification {

    public static String TAG = ServerNotification.class.getSimpleName();

    /**
     * Every notify call uses this id, so a newer notification replaces the shown one instead of
     * adding a second.
     */
    public static final int NOTIFICATION_ID = 1001;

    /**
     * The builder and createChannel share this id, so the notification is posted into the channel
     * created here.
     */
    private static final String CHANNEL_ID = "server";

    // One request code per PendingIntent, so none replaces another.
    private static final int REQUEST_CONTENT = 0;
    private static final int REQUEST_ACTIVATE = 1;
    private static final int REQUEST_DEACTIVATE = 2;
    private static final int REQUEST_PAUSE = 3;
    private static final int REQUEST_RESUME = 4;
    private static final int REQUEST_SETTINGS = 5;
    private static final int REQUEST_STOP = 6;

    /**
     * The context gives the language of the texts (App.getLocalizedContext()).
     */
    public static Notification buildNotification(Context context) {
        LogHelper.log(TAG, "buildNotification");
        createChannel(context);

        ServerState state = ServerState.i();

        // Paused is tested before activated, so paused=true with activated=true still shows
        // notif_state_paused.
        int stateText;
        if (state.isPaused()) {
            stateText = R.string.notif_state_paused;
        } else if (state.isActivated()) {
            stateText = R.string.notif_state_active;
        } else {
            stateText = R.string.notif_state_started;
        }

        Intent mainIntent = new Intent(context, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already on top rather than stacking another, and
        // NEW_TASK lets the intent start from outside an activity.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CONTENT, mainIntent,
                pendingIntentFlags());

        // setOnlyAlertOnce keeps the repeated notify calls of updateNotification from alerting
        // again, and PRIORITY_LOW plays the role of the channel importance below API 26.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(stateText))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(contentIntent);

        // The buttons follow the state: not activated gives Activate, Settings, Stop; activated
        // gives Pause or Resume, then Deactivate, Settings, Stop, in the order they are added.
        if (!state.isActivated()) {
            builder.addAction(0, context.getString(R.string.notif_action_activate),
                    actionIntent(context, ServerService.ACTION_ACTIVATE, REQUEST_ACTIVATE));
        } else {
            if (state.isPaused()) {
                builder.addAction(0, context.getString(R.string.notif_action_resume),
                        actionIntent(context, ServerService.ACTION_RESUME, REQUEST_RESUME));
            } else {
                builder.addAction(0, context.getString(R.string.notif_action_pause),
                        actionIntent(context, ServerService.ACTION_PAUSE, REQUEST_PAUSE));
            }
            builder.addAction(0, context.getString(R.string.notif_action_deactivate),
                    actionIntent(context, ServerService.ACTION_DEACTIVATE, REQUEST_DEACTIVATE));
        }

        builder.addAction(0, context.getString(R.string.notif_action_settings),
                actionIntent(context, ServerService.ACTION_SETTINGS, REQUEST_SETTINGS));
        builder.addAction(0, context.getString(R.string.notif_action_stop),
                actionIntent(context, ServerService.ACTION_STOP, REQUEST_STOP));

        return builder.build();
    }

    /**
     * The caller builds the notification, usually with the localized context, so this method only
     * posts it.
     */
    public static void updateNotification(Context context, Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, and then nothing is posted.
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * The extra tells the service the action came from the notification, so it closes the bar
     * first.
     */
    private static PendingIntent actionIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, ServerService.class);
        intent.setAction(action);
        // Each action has its own request code, and FLAG_UPDATE_CURRENT lets a rebuilt
        // PendingIntent with the same code refresh its extras instead of keeping stale ones.
        intent.putExtra(ServerService.KEY_FROM_NOTIFICATION, true);
        return PendingIntent.getService(context, requestCode, intent, pendingIntentFlags());
    }

    private static int pendingIntentFlags() {
        // FLAG_UPDATE_CURRENT keeps the PendingIntent for a request code and replaces its extras
        // with those of the new intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23 and stops the receiving side from altering the
            // intent; apps targeting API 31 or later must state mutability.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * Channels exist from API 26; creating an existing one again is skipped.
     */
    private static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;

        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);
    }
}
