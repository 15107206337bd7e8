/*
 * Tests how the accessibility service reacts to window changes, focus changes and volume keys once
 * the server is running. Setup connects the service through TestUtil and then starts ServerService
 * with ACTION_START, in that order. The helpers fake each system event and then idle the looper of
 * the thread that handles it. Results are read back from the service info's event mask and
 * key-filter flag, from the Server state, and from the actions recorded on the shadowed nodes.
 */
package com.privenex.cursorcontrol.server;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.cursorcontrol.App;
import com.privenex.cursorcontrol.AppTestCase;
import com.privenex.cursorcontrol.R;
import com.privenex.cursorcontrol.TestUtil;
import com.privenex.cursorcontrol.db.TargetAppDB;
import com.privenex.cursorcontrol.db.TargetAppEntity;
import com.privenex.cursorcontrol.perapp.PerAppSettingsActivity;
import com.privenex.cursorcontrol.prefs.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static android.view.KeyEvent.KEYCODE_VOLUME_DOWN;
import static android.view.KeyEvent.KEYCODE_VOLUME_UP;
import static android.view.accessibility.AccessibilityEvent.*;
import static android.view.accessibility.AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY;
import static android.view.accessibility.AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host connects the accessibility service, the server starts from its intent,
 * then window events, focus events and volume keys go to the service.
 */
public class AccessibilityServiceTest extends AppTestCase {

    /**
     * Moving forward in the field is a NEXT action at movement granularity; PREV moves back.
     */
    private static final int NEXT = ACTION_NEXT_AT_MOVEMENT_GRANULARITY;
    private static final int PREV = ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY;
    /**
     * ACTIVE is the event mask the service asks for while activated. When started but not
     * activated it asks only for TYPE_WINDOW_STATE_CHANGED.
     */
    private static final int ACTIVE = TYPE_WINDOW_STATE_CHANGED | TYPE_VIEW_FOCUSED
            | TYPE_VIEW_TEXT_SELECTION_CHANGED | TYPE_VIEW_CLICKED;

    private Application ctx;
    private MainAccessibilityService a11y;
    private ServerService service;

    @Before
    public void connectAndStart() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // The enabled-services setting must name this service before the server starts. Without
        // it, a start leaves every state flag off.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.privenex.cursorcontrol/.server.MainAccessibilityService");
        // The service is connected first so that the server's start can change its service info.
        a11y = TestUtil.connectAccessibilityService();
        service = Robolectric.buildService(ServerService.class,
                new Intent(ctx, ServerService.class).setAction(ServerService.ACTION_START)).create().startCommand(0, 1).get();
        // ServerService handles intents on its own mThread, so that looper is idled to finish the
        // start before the mask is checked.
        shadowOf(service.mThread.getLooper()).idle();
        assertEquals(TYPE_WINDOW_STATE_CHANGED, a11y.getServiceInfo().eventTypes);
    }

    private static void add(String pkg, int type, boolean flag) {
        // Stores one target-app entry, made of a package, a list type and an enabled flag, for the
        // window events to match against.
        TargetAppDB.add(new TargetAppEntity(pkg, type, flag));
    }

    /**
     * Fakes the app pkg coming to the front, then idles the service's mThread, where the window
     * event is handled.
     */
    private void window(String pkg) {
        AccessibilityEvent event = AccessibilityEvent.obtain(TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(pkg + ".Main");
        a11y.onAccessibilityEvent(event);
        shadowOf(a11y.mThread.getLooper()).idle();
    }

    /**
     * Delivers an action to the running server as startId 2. The server thread is idled first and
     * then the main looper, which shows toasts and starts activities.
     */
    private void send(String action) {
        service.onStartCommand(new Intent(ctx, ServerService.class).setAction(action), 0, 2);
        shadowOf(service.mThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int eventTypes() {
        return a11y.getServiceInfo().eventTypes;
    }

    /** Focuses a field; true when the service holds it and filters the keys. */
    private boolean focus(AccessibilityNodeInfo field) {
        AccessibilityEvent event = AccessibilityEvent.obtain(TYPE_VIEW_FOCUSED);
        shadowOf(event).setSourceNode(field);
        a11y.onAccessibilityEvent(event);
        return (a11y.getServiceInfo().flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) != 0;
    }

    /**
     * An editable node is what the service treats as a text field it can take.
     */
    private static AccessibilityNodeInfo field() {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setEditable(true);
        return node;
    }

    /**
     * The return value is whether the service consumed the key rather than letting it change the
     * volume.
     */
    private boolean key(int action, int code) {
        return a11y.onKeyEvent(new KeyEvent(action, code));
    }

    private boolean press(int code) {
        // The non-short-circuit & always sends the key-up as well; the press counts as consumed
        // only if both halves were.
        return key(KeyEvent.ACTION_DOWN, code) & key(KeyEvent.ACTION_UP, code);
    }

    private static List<Integer> moves(AccessibilityNodeInfo field) {
        // The ids of all actions performed on the node, in order, which shows each cursor move the
        // service made.
        return shadowOf(field).getPerformedActions();
    }

    /** A listed enabled app activates, an unlisted one deactivates, back activates again. */
    @Test
    public void windowOfListedAppActivatesAndUnlistedDeactivates() {
        // The entry is an enabled activation entry, so bringing com.a to the front activates the
        // server.
        add("com.a", TargetAppEntity.LIST_TYPE_ACTIVATION, true);
        window("com.a");
        assertEquals(ACTIVE, eventTypes());
        // com.b has no entry, so the service drops back to watching only window changes.
        window("com.b");
        assertEquals(TYPE_WINDOW_STATE_CHANGED, eventTypes());
        window("com.a");
        assertEquals(ACTIVE, eventTypes());
        assertTrue(Server.i().isResumed());
    }

    @Test
    public void globalModeExcludedAppPausesAndUnlistedResumes() {
        // Under global activation, com.x is an enabled exception and pauses the server. com.i is a
        // disabled exception and leaves it resumed.
        add("com.x", TargetAppEntity.LIST_TYPE_EXCEPTION, true);
        add("com.i", TargetAppEntity.LIST_TYPE_EXCEPTION, false);
        send(ServerService.ACTION_START_GLOBAL_ACTIVATION);
        assertTrue(Server.i().isResumed());
        window("com.i");
        assertTrue(Server.i().isResumed());
        window("com.x");
        assertTrue(Server.i().flags().isPaused());
        window("com.b");
        assertTrue(Server.i().isResumed());
    }

    @Test
    public void perAppBranches() {
        // com.d is listed but disabled, so its window doesn't activate the server.
        add("com.d", TargetAppEntity.LIST_TYPE_ACTIVATION, false);
        add("com.a", TargetAppEntity.LIST_TYPE_ACTIVATION, true);
        add("com.e", TargetAppEntity.LIST_TYPE_ACTIVATION, true);
        window("com.d");
        assertFalse(Server.i().isActivated());
        window("com.a");
        // A system UI window, such as the notification shade, leaves the state from com.a as it
        // is.
        window("com.android.systemui");
        assertTrue(Server.i().isResumed());
        // After a manual pause, another listed app coming to the front resumes the server.
        send(ServerService.ACTION_PAUSE);
        window("com.e");
        assertTrue(Server.i().isResumed());
    }

    @Test
    public void requestActivation() {
        add("com.a", TargetAppEntity.LIST_TYPE_ACTIVATION, true);
        // No pro and no listed window in front yet: the request shows the max-apps message and
        // doesn't activate.
        send(ServerService.ACTION_REQUEST_ACTIVATION);
        assertEquals(ctx.getString(R.string.pro_proFeatureDialog_maxAppsRestrictionMsg), ShadowToast.getTextOfLatestToast());
        assertFalse(Server.i().isActivated());
        window("com.a");
        send(ServerService.ACTION_DEACTIVATE);
        // With listed com.a in front, the request activates for that app only, not globally.
        send(ServerService.ACTION_REQUEST_ACTIVATION);
        assertTrue(Server.i().isResumed());
        assertFalse(Server.i().flags().isGlobalActivation());
        App.setPro(true);
        window("com.b");
        // With pro, a request made while unlisted com.b is in front turns on global activation.
        send(ServerService.ACTION_REQUEST_ACTIVATION);
        assertTrue(Server.i().flags().isGlobalActivation());
        assertTrue(Server.i().isResumed());
    }

    @Test
    public void showSettingsOpensPerAppSettingsOnlyForCustomSettings() {
        // com.c is stored with custom settings on, so Settings opens the per-app screen for that
        // package.
        TargetAppEntity custom = new TargetAppEntity("com.c", true);
        custom.setUseCustomSettings(true);
        TargetAppDB.add(custom);
        add("com.a", TargetAppEntity.LIST_TYPE_ACTIVATION, true);
        window("com.c");
        send(ServerService.ACTION_SETTINGS);
        Intent next = shadowOf(ctx).getNextStartedActivity();
        assertEquals(PerAppSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.c", next.getStringExtra(PerAppSettingsActivity.KEY_TARGET_APP));
        window("com.a");
        send(ServerService.ACTION_SETTINGS);
        // com.a has no custom settings, so Settings falls back to the general settings activity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(ctx).getNextStartedActivity().getComponent().getClassName());
    }

    /** Volume up moves one character forward, volume down one back. */
    @Test
    public void volumeKeysMoveTheCursorInTheFocusedField() {
        add("com.a", TargetAppEntity.LIST_TYPE_ACTIVATION, true);
        window("com.a");
        AccessibilityNodeInfo field = field();
        assertTrue(focus(field));
        assertTrue(press(KEYCODE_VOLUME_UP));
        assertTrue(press(KEYCODE_VOLUME_DOWN));
        assertEquals(Arrays.asList(NEXT, PREV), moves(field));
        // The first move's arguments ask for character granularity, so each press moves the cursor
        // by one character.
        assertEquals(AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER, shadowOf(field).getPerformedActionsWithArgs()
                .get(0).second.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT));
    }

    @Test
    public void directionLrSwapsTheKeysAlsoWhenRepeating() {
        // With "lr" the keys are swapped: up gives PREV and down gives NEXT, and a held key
        // repeats the swapped direction.
        App.settings().setCursorDirection("lr");
        add("com.a", TargetAppEntity.LIST_TYPE_ACTIVATION, true);
        window("com.a");
        AccessibilityNodeInfo field = field();
        focus(field);
        press(KEYCODE_VOLUME_UP);
        key(KeyEvent.ACTION_DOWN, KEYCODE_VOLUME_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        key(KeyEvent.ACTION_UP, KEYCODE_VOLUME_DOWN);
        // PREV comes from the press of up. Holding down gives a NEXT on key-down and one repeated
        // NEXT after the long-press timeout.
        assertEquals(Arrays.asList(PREV, NEXT, NEXT), moves(field));
    }

    @Test
    public void longPressRepeatsEvery50msUntilReleased() {
        add("com.a", TargetAppEntity.LIST_TYPE_ACTIVATION, true);
        window("com.a");
        AccessibilityNodeInfo field = field();
        focus(field);
        // Key-down moves once at once; the long-press timeout on the main looper adds the second
        // move.
        key(KeyEvent.ACTION_DOWN, KEYCODE_VOLUME_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        assertEquals(2, moves(field).size());
        for (int i = 3; i <= 5; i++) {
            // Each 50 ms of Robolectric clock, followed by idling the service thread, adds exactly
            // one repeat, so the count goes 3, 4, 5.
            SystemClock.sleep(50);
            shadowOf(a11y.mThread.getLooper()).idle();
            assertEquals(i, moves(field).size());
        }
        key(KeyEvent.ACTION_UP, KEYCODE_VOLUME_DOWN);
        // After key-up, a further 200 ms adds no moves: the repeat stopped at five PREV actions.
        SystemClock.sleep(200);
        shadowOf(a11y.mThread.getLooper()).idle();
        assertEquals(Arrays.asList(PREV, PREV, PREV, PREV, PREV), moves(field));

        // Focus leaving for a label while the key is held ends the repeat, as its key-up won't come.
        key(KeyEvent.ACTION_DOWN, KEYCODE_VOLUME_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        // A non-editable node drops the key filter, and that also ends the repeat still running
        // from the held key.
        assertFalse(focus(AccessibilityNodeInfo.obtain()));
        AccessibilityNodeInfo next = field();
        assertTrue(focus(next));
        SystemClock.sleep(200);
        shadowOf(a11y.mThread.getLooper()).idle();
        // The new field gets no moves during the 200 ms, which shows the old repeat didn't carry
        // over to it.
        assertEquals(0, moves(next).size());
    }

    @Test
    public void keysPassThroughWithoutFieldOrWhenNotResumed() {
        add("com.a", TargetAppEntity.LIST_TYPE_ACTIVATION, true);
        AccessibilityNodeInfo field = field();
        // Before any listed window the server isn't activated, so even an editable field isn't
        // taken.
        assertFalse(focus(field));
        window("com.a");
        // Activated, but no field was taken after the window event, so the press passes through.
        assertFalse(press(KEYCODE_VOLUME_UP));
        AccessibilityNodeInfo label = AccessibilityNodeInfo.obtain();
        assertFalse(focus(label));
        assertTrue(focus(field));
        send(ServerService.ACTION_PAUSE);
        // Paused with a field held, the keys pass through and the field isn't moved.
        assertFalse(press(KEYCODE_VOLUME_UP));
        assertEquals(0, moves(field).size());
    }

    @Test
    public void noFieldTakenDuringCallNorWhileAudioPlaysWhenThatIsOn() {
        add("com.a", TargetAppEntity.LIST_TYPE_ACTIVATION, true);
        window("com.a");
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // During a call no field is taken, so the volume keys stay with the call.
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertFalse(focus(field()));
        audio.setMode(AudioManager.MODE_NORMAL);
        shadowOf(audio).setIsMusicActive(true);
        // Music playing alone doesn't block a field while the disable-by-audio setting is off.
        assertTrue(focus(field()));
        App.settings().setDisableByAudio(true);
        // With that setting on, playing audio blocks the field and the volume keys pass through.
        assertFalse(focus(field()));
        assertFalse(press(KEYCODE_VOLUME_UP));
    }
}
