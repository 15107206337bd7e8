/*
 * Drives MainActivity end to end: apps are installed into the shadow package manager and
 * optionally stored in TargetAppDB, then the activity is built and the tests click the add button,
 * row icons, long-press menus and both switches. Each test checks both the database and the rows
 * the adapter shows. Robolectric does not run service starts itself, so deliver feeds each queued
 * start intent to a single ServerService controller. The static helpers are reused by the settings
 * tests, so their waiting and ordering rules apply there too.
 */
package com.privenex.cursorcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.cursorcontrol.db.TargetAppDB;
import com.privenex.cursorcontrol.db.TargetAppEntity;
import com.privenex.cursorcontrol.main.TargetAppsAdapter;
import com.privenex.cursorcontrol.perapp.PerAppSettingsActivity;
import com.privenex.cursorcontrol.pro.ProConfig;
import com.privenex.cursorcontrol.server.ServerManager;
import com.privenex.cursorcontrol.server.ServerService;
import com.privenex.cursorcontrol.server.ServerState;
import com.privenex.cursorcontrol.ui.listDialog.Entry;
import com.privenex.tafbilling.BillingClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen through MainActivity, apps installed in the package manager.
 */
public class MainScreenTest extends AppTestCase {

    /** Installs a launchable app. */
    static void install(String pkg, String label, boolean system) throws Exception {
        // A package with a MAIN/LAUNCHER activity is what a launcher query finds; FLAG_SYSTEM
        // makes it a system app, which the picker lists under its own heading, as the first test's
        // expected titles show.
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(pi);
        // The activity name is built from the package, e.g. p.zeta gives p.zeta.Main; only its
        // presence and its launcher filter matter.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Installs an app and lists it (activation list when type is 0, else exception list). */
    static void store(String label, int type, boolean flag) throws Exception {
        // The package is the label with a p. prefix, so store("Alpha", ...) is later read back
        // with getOneByPackage("p.Alpha").
        install("p." + label, label, false);
        TargetAppDB.add(new TargetAppEntity("p." + label, type, flag));
    }

    static MainActivity launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup returns before the list is guaranteed to be loaded; waiting for the adapter to
        // reach the database count lets each test start from a full list.
        TestUtil.idleUntil(() -> rows(a).size() == TargetAppDB.getCount());
        return a;
    }

    static TargetAppsAdapter adapter(Activity a) {
        return (TargetAppsAdapter) ((RecyclerView) a.findViewById(R.id.list)).getAdapter();
    }

    /**
     * Rows are read from the adapter, not from the views, so this also counts rows that are not
     * laid out on screen.
     */
    static List<String> rows(Activity a) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter(a).getItemCount(); i++) rows.add(adapter(a).getItem(i).getAppTitle());
        return rows;
    }

    /** Waits until the list shows these labels in this order. */
    static void rows(Activity a, String... expected) {
        try {
            TestUtil.idleUntil(() -> rows(a).equals(Arrays.asList(expected)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(expected), rows(a));
        }
    }

    static View row(Activity a, int index) {
        // Idling lets the RecyclerView lay out after a data change;
        // findViewHolderForAdapterPosition returns null for a row that is not yet bound, and the
        // next step would then throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((RecyclerView) a.findViewById(R.id.list)).findViewHolderForAdapterPosition(index).itemView;
    }

    static ListView findList(View view) {
        // Depth-first search that returns the first ListView found, or null when the tree has
        // none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the picker with the add button, checks these labels and confirms; returns its titles. */
    static List<String> pick(Activity a, String... labels) {
        a.findViewById(R.id.add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker must be the most recent dialog shown, so nothing else may open a dialog
        // between the click and this read.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = findList(dialog.getWindow().getDecorView());
        List<String> titles = new ArrayList<>();
        // Titles are collected before any click so each label maps to its position; a label not in
        // the picker gives indexOf -1.
        for (int i = 0; i < list.getCount(); i++) titles.add(((Entry) list.getItemAtPosition(i)).getTitle());
        for (String label : labels) list.performItemClick(null, titles.indexOf(label), 0);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return titles;
    }

    /** The host's part: starts the service with each intent the app sent it. */
    static ServiceController<ServerService> deliver(ServiceController<ServerService> service) {
        Intent intent;
        // getNextStartedService removes each intent it returns from the queue, so the loop drains
        // every start sent since the previous call and later calls see only newer ones.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The service is created once, on the first intent, and reused afterwards, so every
            // start reaches the same instance; callers pass the returned controller back in on
            // later calls.
            if (service == null) service = Robolectric.buildService(ServerService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        return service;
    }

    /** Enables the accessibility service and starts the server with the start switch. */
    static ServiceController<ServerService> startServer(Activity a) {
        // The app's accessibility service is listed as enabled in secure settings before the
        // switch is clicked.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.privenex.cursorcontrol/.server.MainAccessibilityService");
        a.findViewById(R.id.start_server).performClick();
        ServiceController<ServerService> service = deliver(null);
        // The server may reach its started state on a later looper turn after the intents are
        // handled, so the wait polls ServerManager instead of asserting at once.
        TestUtil.idleUntil(ServerManager::isStarted);
        return service;
    }

    static void upgradeToPro(MainActivity a) {
        // Billing is marked paid before upgrade is called; AppTestCase sets it back to unpaid
        // after each test.
        BillingClient.setPaidForTest(true);
        a.upgrader().upgrade();
    }

    /** Asserts the pro alert is up and presses its upgrade button (the stand-in answers unpaid). */
    static void upgradeFromProAlert() {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The alert is matched by its message, so only the max-apps restriction alert passes, not
        // any other latest dialog.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pro_proFeatureDialog_maxAppsRestrictionMsg),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // With billing unpaid, pressing upgrade must show the not-purchased toast and leave the
        // app free.
        alert.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pro_msg_notPurchased),
                ShadowToast.getTextOfLatestToast());
        assertFalse(App.isPro());
    }

    @Test
    public void addButtonPicksAppsIntoTheList() throws Exception {
        // Labels are installed out of order and split into user and system apps. The expected
        // titles show each group sorted by label and headed by its own entry, the app itself
        // (Cursor Control) among the user apps, and Listed absent because it is already stored.
        install("p.zeta", "Zeta", false);
        install("p.alpha", "Alpha", false);
        install("p.sysb", "Sys B", true);
        install("p.sysa", "Sys A", true);
        store("Listed", 0, true);
        MainActivity a = launch();

        assertEquals(Arrays.asList("User apps", "Alpha", "Cursor Control", "Zeta", "System apps", "Sys A", "Sys B"),
                pick(a, "Alpha", "Sys A"));

        // Both picks, one user app and one system app, must be stored on the activation list and
        // enabled.
        for (String pkg : new String[]{"p.alpha", "p.sysa"}) {
            TargetAppEntity app = TargetAppDB.getOneByPackage(pkg);
            assertEquals(TargetAppEntity.LIST_TYPE_ACTIVATION, app.getListType());
            assertTrue(app.getEnabled());
        }
        // The picked apps join the stored one, and the rows come out in label order.
        rows(a, "Alpha", "Listed", "Sys A");
    }

    @Test
    public void listKeepsItsRowsAcrossHomeAndBack() throws Exception {
        // Nothing is stored in advance, so all three rows come from the picker.
        for (String label : new String[]{"Alpha", "Beta", "Gamma"}) install("p." + label, label, false);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        pick(screen.get(), "Alpha", "Beta", "Gamma");
        rows(screen.get(), "Alpha", "Beta", "Gamma");

        // The full pause, stop, restart, start and resume cycle matches leaving with Home and
        // coming back; the rows must keep their count and order.
        screen.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), rows(screen.get()));
    }

    @Test
    public void freeVersionStopsAtTheLimitProDoesNot() throws Exception {
        // Storing one app fewer than the limit leaves room for exactly one more: with a limit of
        // N, X becomes app N and Y is refused.
        for (int i = 1; i < ProConfig.RESTRICTION_MAX_APPS; i++) store("S" + i, 0, true);
        install("p.x", "X", false);
        install("p.y", "Y", false);
        MainActivity a = launch();

        pick(a, "X", "Y");
        assertEquals(ProConfig.RESTRICTION_MAX_APPS, TargetAppDB.getCount());
        assertNull(TargetAppDB.getOneByPackage("p.y"));
        upgradeFromProAlert();

        // After the upgrade the same pick succeeds, so the count rises to N + 1.
        upgradeToPro(a);
        pick(a, "Y");
        assertEquals(ProConfig.RESTRICTION_MAX_APPS + 1, TargetAppDB.getCount());
    }

    @Test
    public void listOrdersAppsAndItsRowsToggleRemoveAndOpen() throws Exception {
        // Enabled apps sort before disabled ones, each group by label: Beta and Delta (enabled)
        // come before Alpha and Gamma (disabled).
        store("Delta", 0, true);
        store("Gamma", 0, false);
        store("Beta", 0, true);
        store("Alpha", 0, false);
        Activity a = launch();
        rows(a, "Beta", "Delta", "Alpha", "Gamma");

        // Tapping the state icon writes the new enabled value to the database at once.
        row(a, 0).findViewById(R.id.state_icon).performClick();
        assertFalse(TargetAppDB.getOneByPackage("p.Beta").getEnabled());

        // A handled long click returns true; row 1 is Delta, and the first item of the alert that
        // opens removes it.
        assertTrue(row(a, 1).performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(TargetAppDB.getOneByPackage("p.Delta"));
        rows(a, "Beta", "Alpha", "Gamma");

        // After Delta is removed, row 1 is Alpha; tapping it must start per-app settings with
        // Alpha's package as the extra.
        row(a, 1).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PerAppSettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("p.Alpha", started.getStringExtra(PerAppSettingsActivity.KEY_TARGET_APP));
    }

    /** Each lookup closes its cursor: none that it opened is left open. */
    @Test
    public void databaseLookupsCloseTheirCursors() throws Exception {
        store("Alpha", 0, true);
        TargetAppDB.getOne(1);
        TargetAppDB.getOneByPackage("p.Alpha");
        TargetAppDB.getEnabledApps();
        TargetAppDB.getDisabledApps();
        TargetAppDB.getExcludedApps();
        TargetAppDB.getIncludedApps();
        TargetAppDB.getByListType(0);
        TargetAppDB.getAll();
        // ShadowCloseGuard records resources that were released without being closed; only cursor
        // errors whose trace passes through TargetAppDB fail the test, so cursors leaked elsewhere
        // are ignored.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            String trace = Log.getStackTraceString(open);
            assertFalse(trace, open.getMessage().contains("Cursor") && trace.contains("TargetAppDB"));
        }
    }

    @Test
    public void globalModeStoresAndTogglesTheExclusion() throws Exception {
        // With the server started, activated and in global mode, a picked app must be stored on
        // the exception list and not excluded; tapping its icon must then set excluded and clear
        // enabled.
        ServerState.i().setStarted(true);
        ServerState.i().setActivated(true);
        ServerState.i().setGlobalActivation(true);
        install("p.new", "New", false);
        Activity a = launch();

        pick(a, "New");
        rows(a, "New");
        TargetAppEntity app = TargetAppDB.getOneByPackage("p.new");
        assertEquals(TargetAppEntity.LIST_TYPE_EXCEPTION, app.getListType());
        assertFalse(app.getExcluded());

        row(a, 0).findViewById(R.id.state_icon).performClick();
        app = TargetAppDB.getOneByPackage("p.new");
        assertTrue(app.getExcluded());
        assertFalse(app.getEnabled());
    }

    @Test
    public void globalSwitchStartsAndStopsGlobalActivation() {
        MainActivity a = launch();
        // Pro comes first, since for a free user the global switch turns itself back off, as the
        // next test shows.
        upgradeToPro(a);
        ServiceController<ServerService> service = startServer(a);
        SwitchCompat global = a.findViewById(R.id.global_activation);

        // Each click queues a start intent; deliver hands it to the running service, and the wait
        // requires both the manager's state and the switch to agree.
        global.performClick();
        deliver(service);
        TestUtil.idleUntil(() -> ServerManager.isGloballyActivated() && global.isChecked());

        global.performClick();
        deliver(service);
        // Turning global mode off must leave the server itself running.
        TestUtil.idleUntil(() -> !ServerManager.isGloballyActivated() && ServerManager.isStarted());
        assertFalse(global.isChecked());
    }

    @Test
    public void globalSwitchGoesBackOffWhenFreeOrStopped() {
        MainActivity a = launch();
        SwitchCompat global = a.findViewById(R.id.global_activation);

        // As a free user the click is undone at once and the pro alert opens.
        global.performClick();
        assertFalse(global.isChecked());
        upgradeFromProAlert();

        upgradeToPro(a);
        // As a pro user with the server stopped, the click is undone again and no service start is
        // queued.
        global.performClick();
        assertFalse(global.isChecked());
        assertNull(shadowOf(a.getApplication()).getNextStartedService());
    }

    @Test
    public void switchesAndListFollowTheServerState() throws Exception {
        store("Alpha", 0, true);
        store("Beta", 1, true);
        Activity a = launch();
        rows(a, "Alpha", "Beta");
        SwitchCompat start = a.findViewById(R.id.start_server);
        SwitchCompat global = a.findViewById(R.id.global_activation);

        // Only ServerState changes here, with no clicks: the switches must follow, and in global
        // mode Beta, the exception-list app (type 1), moves to the top.
        ServerState.i().setStarted(true);
        ServerState.i().setActivated(true);
        ServerState.i().setGlobalActivation(true);
        rows(a, "Beta", "Alpha");
        assertTrue(start.isChecked());
        assertTrue(global.isChecked());

        ServerState.i().setGlobalActivation(false);
        // Back in normal mode, Alpha, the activation-list app, leads again.
        rows(a, "Alpha", "Beta");

        // Stopping also clears the global switch, and no service start may be queued as a result.
        ServerState.i().setStarted(false);
        rows(a, "Alpha", "Beta");
        assertFalse(start.isChecked());
        assertFalse(global.isChecked());
        assertNull(shadowOf(a.getApplication()).getNextStartedService());
    }
}
