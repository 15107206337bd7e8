/*
 * Drives ServerService through its intents and checks every way it is started. These are the start
 * switch in the main activity, notification buttons, the boot broadcast and a sticky restart with
 * no intent. Each action can carry a ResultReceiver, whose answers are gathered as "code:result"
 * strings. The resulting ServerState is read as letters, along with the shown notification and the
 * accessibility event mask. Helpers reuse one ServiceController, so later intents reach the
 * service created by the first. Every delivery idles the server thread and then the main looper
 * before anything is checked.
 */
package com.privenex.cursorcontrol.server;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.accessibility.AccessibilityEvent;
import android.support.v7.widget.SwitchCompat;

import com.privenex.cursorcontrol.App;
import com.privenex.cursorcontrol.AppTestCase;
import com.privenex.cursorcontrol.MainActivity;
import com.privenex.cursorcontrol.R;
import com.privenex.cursorcontrol.TestUtil;
import com.privenex.cursorcontrol.prefs.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.privenex.cursorcontrol.server.ServerService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ServerServiceTest extends AppTestCase {

    /**
     * The Robolectric application: it records started activities and services rather than running
     * them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A ResultReceiver with a null handler runs onReceiveResult on the sending thread, here the
     * server's mThread, so the list is synchronized.
     */
    private final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
    private ServiceController<ServerService> controller;

    /**
     * Each answer is recorded as result code plus the KEY_RESULT boolean; for example "16:true" is
     * the answer to a stop.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int code, Bundle data) {
            answers.add(code + ":" + data.getBoolean(KEY_RESULT));
        }
    };

    private void enableAccessibility() {
        // Marks the accessibility service as enabled, which the server needs before a start can
        // take effect.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.privenex.cursorcontrol/.server.MainAccessibilityService");
    }

    private static MainAccessibilityService connectAccessibility() throws Exception {
        // Also checks that the connected service registers itself as the static instance the
        // server uses.
        MainAccessibilityService service = TestUtil.connectAccessibilityService();
        assertSame(service, MainAccessibilityService.i());
        return service;
    }

    /** The host's part: creates the service from the intent, or hands it to the running one. */
    private ServerService deliver(Intent intent) {
        if (controller == null) {
            controller = Robolectric.buildService(ServerService.class, intent).create().startCommand(0, 1);
        } else {
            controller.withIntent(intent).startCommand(0, 2);
        }
        shadowOf(controller.get().mThread.getLooper()).idle();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private ServerService deliverNext() {
        // The app code starts the service itself, and the shadow only records the intent, so the
        // test passes it on by hand.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        return deliver(intent);
    }

    private Intent action(String action) {
        // Every action carries the receiver so its answer can be checked.
        return new Intent(app, ServerService.class).setAction(action).putExtra(KEY_RECEIVER, receiver);
    }

    /** S started, A activated, P paused, G globally activated, as the UI reads them. */
    private static String state() {
        ServerState s = ServerState.i();
        return (s.isStarted() ? "S" : "") + (s.isActivated() ? "A" : "") + (s.isPaused() ? "P" : "")
                + (s.isGlobalActivation() ? "G" : "");
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(ServerNotification.NOTIFICATION_ID);
    }

    /** The shown state text and action titles, or "none". */
    private String shown() {
        Notification n = notification();
        if (n == null) return "none";
        StringBuilder s = new StringBuilder().append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action a : n.actions) s.append('|').append(a.title);
        return s.toString();
    }

    @Test
    public void startSwitchAsksForAccessibilityThenStartsAndStopsTheServer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwitchCompat start = activity.findViewById(R.id.start_server);
        // Without accessibility, the click only shows a dialog and the switch stays off.
        start.performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(start.isChecked());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The positive button sends the user to the system accessibility settings and doesn't
        // start the server.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());

        enableAccessibility();
        start.performClick();
        ServerService service = deliverNext();
        // The service runs in the foreground with the server notification as its foreground
        // notification.
        assertEquals(ServerNotification.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Started|Activate|Settings|Stop", shown());
        assertEquals("S", state());
        assertTrue(start.isChecked());

        start.performClick();
        deliverNext();
        // A second click sends a stop. The service stops itself, but the controller must destroy
        // it before the notification goes away.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(Server.ready());
        controller.destroy();
        assertEquals("none", shown());
        assertEquals("", state());
        assertFalse(start.isChecked());
    }

    @Test
    public void eachActionAnswersItsReceiver() {
        enableAccessibility();
        App.setPro(true);
        // Each step is three entries: the action, the answer it must give (or null for none) and
        // the state after it. Settings and an unknown action send no answer.
        String[] steps = {
                ACTION_START, "1:true", "S",
                ACTION_ACTIVATE, "3:true", "SA",
                ACTION_PAUSE, "11:true", "SAP",
                ACTION_RESUME, "12:true", "SA",
                ACTION_DEACTIVATE, "4:true", "S",
                ACTION_REQUEST_ACTIVATION, "18:true", "SAG",
                ACTION_STOP_GLOBAL_ACTIVATION, "10:true", "S",
                ACTION_FORCE_ACTIVATE, "7:true", "SAG",
                ACTION_STOP_GLOBAL_ACTIVATION, "10:true", "S",
                ACTION_START_GLOBAL_ACTIVATION, "9:true", "SAG",
                ACTION_RECOVER, "19:true", "SAG",
                ACTION_SETTINGS, null, "SAG",
                "cursorcontrol.action.unknown", null, "SAG",
                ACTION_STOP, "16:true", ""};
        for (int i = 0; i < steps.length; i += 3) {
            answers.clear();
            deliver(action(steps[i]));
            // The action is the assertion message, so a failure names the step that broke.
            assertEquals(steps[i], steps[i + 1] == null ? Collections.emptyList() : Arrays.asList(steps[i + 1]), answers);
            assertEquals(steps[i], steps[i + 2], state());
            if (steps[i].equals(ACTION_START_GLOBAL_ACTIVATION)) {
                // Switching the language and then sending ACTION_UPDATE_NOTIFICATION redraws the
                // notification in French.
                App.settings().setLanguage("fr");
                deliver(action(ACTION_UPDATE_NOTIFICATION));
                assertEquals("Actif|Pause|Désactiver|Paramètres|Arrêter", shown());
            }
        }
        // The ACTION_SETTINGS step opened the general settings, since no app window was seen.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    /** A stop with a start queued behind it keeps the service for that start; other actions don't. */
    @Test
    public void stopKeepsTheServiceOnlyForAStartQueuedBehindIt() {
        enableAccessibility();
        deliver(action(ACTION_START));
        answers.clear();
        // Both intents are queued before the server thread runs, so a single idle handles the stop
        // and the start together.
        controller.withIntent(action(ACTION_STOP)).startCommand(0, 2);
        controller.withIntent(action(ACTION_START)).startCommand(0, 3);
        shadowOf(controller.get().mThread.getLooper()).idle();
        // The start queued right behind the stop keeps the service alive, and the stop's answer
        // still arrives first.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(Arrays.asList("16:true", "1:true"), answers);
        assertEquals("S", state());

        controller.withIntent(action(ACTION_STOP)).startCommand(0, 4);
        // A stop followed by any other action, here stop-global, still lets the service stop
        // itself.
        controller.withIntent(action(ACTION_STOP_GLOBAL_ACTIVATION)).startCommand(0, 5);
        shadowOf(controller.get().mThread.getLooper()).idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void notificationActionsReachTheServiceAfterClosingTheBar() throws Exception {
        enableAccessibility();
        MainAccessibilityService a11y = connectAccessibility();
        // ServerManager.start() only records a service intent, which deliverNext then hands over.
        ServerManager.start();
        deliverNext();
        String[] steps = {
                "Activate", "Active|Pause|Deactivate|Settings|Stop",
                "Pause", "Paused|Resume|Deactivate|Settings|Stop",
                "Resume", "Active|Pause|Deactivate|Settings|Stop",
                "Settings", "Active|Pause|Deactivate|Settings|Stop",
                "Deactivate", "Started|Activate|Settings|Stop",
                "Stop", "none"};
        for (int i = 0; i < steps.length; i += 2) {
            for (Notification.Action a : notification().actions) {
                // Firing a button's PendingIntent starts the service with that action, and
                // deliverNext passes it on.
                if (a.title.toString().equals(steps[i])) a.actionIntent.send();
            }
            deliverNext();
            // After Stop the server is no longer ready, and destroying the service removes the
            // notification.
            if (!Server.ready()) controller.destroy();
            assertEquals(steps[i], steps[i + 1], shown());
        }
        // Each of the six button taps also closed the notification shade through the accessibility
        // service.
        assertEquals(Collections.nCopies(6, AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE),
                shadowOf(a11y).getGlobalActionsPerformed());
    }

    @Test
    public void bootStartsTheServerOnlyWithAutostartAndAccessibility() {
        // Boot starts the server only when the autostart setting and accessibility are both on.
        // The first two tries each lack one of them.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        App.settings().setAutostartServerOnBoot(true);
        app.sendBroadcast(boot);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        enableAccessibility();
        App.settings().setAutostartServerOnBoot(false);
        app.sendBroadcast(boot);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        App.settings().setAutostartServerOnBoot(true);
        app.sendBroadcast(boot);
        shadowOf(getMainLooper()).idle();
        deliverNext();
        assertEquals("S", state());
    }

    @Test
    public void startNeedsTheAccessibilityServiceAndARestartClearsTheRest() {
        // Without accessibility each action still answers true, but the state stays empty and an
        // activation-failed toast is shown.
        for (String a : new String[]{ACTION_START, ACTION_ACTIVATE, ACTION_FORCE_ACTIVATE}) deliver(action(a));
        assertEquals(Arrays.asList("1:true", "3:true", "7:true"), answers);
        assertEquals("", state());
        assertEquals(app.getString(R.string.msg_error_activationFailed), ShadowToast.getTextOfLatestToast());

        enableAccessibility();
        for (String a : new String[]{ACTION_START, ACTION_FORCE_ACTIVATE, ACTION_PAUSE}) deliver(action(a));
        assertEquals("SAPG", state());
        // A new start while activated, paused and global resets the state to started only.
        deliver(action(ACTION_START));
        assertEquals("S", state());
    }

    /** The host's part when it restarts the sticky service: a null intent. */
    private ServerService restart() {
        controller = Robolectric.buildService(ServerService.class).create();
        controller.get().onStartCommand(null, 0, 1);
        shadowOf(controller.get().mThread.getLooper()).idle();
        return controller.get();
    }

    @Test
    public void recoverRestoresTheSavedStateOrUnloads() {
        // With nothing saved and no accessibility, recovering stops the service and unloads the
        // server.
        assertTrue(shadowOf(restart()).isStoppedBySelf());
        assertFalse(Server.ready());
        controller.destroy();

        enableAccessibility();
        // With accessibility on and a saved started, activated and global state, the restart keeps
        // running and restores "SAG".
        ServerState.i().setStarted(true);
        ServerState.i().setActivated(true);
        ServerState.i().setGlobalActivation(true);
        assertFalse(shadowOf(restart()).isStoppedBySelf());
        assertEquals("SAG", state());
    }

    @Test
    public void theAccessibilityServiceFollowsEachStateChange() throws Exception {
        enableAccessibility();
        MainAccessibilityService a11y = connectAccessibility();
        // Expected masks after each action: window changes only after start, four event types
        // after activate, window changes again after deactivate, and 0 after stop.
        int[] types = {AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                | AccessibilityEvent.TYPE_VIEW_FOCUSED | AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED
                | AccessibilityEvent.TYPE_VIEW_CLICKED, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, 0};
        String[] actions = {ACTION_START, ACTION_ACTIVATE, ACTION_DEACTIVATE, ACTION_STOP};
        for (int i = 0; i < actions.length; i++) {
            deliver(action(actions[i]));
            assertEquals(actions[i], types[i], a11y.getServiceInfo().eventTypes);
        }
    }
}
