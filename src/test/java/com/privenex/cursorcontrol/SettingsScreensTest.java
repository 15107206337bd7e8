/*
 * Opens the per-app settings and the settings screen the way the app does: a menu click or a row
 * tap queues an intent, the test reads it back, builds that activity from it and pauses the screen
 * it left. Preferences are then changed through the screen's PreferenceFragment and checked
 * against TargetAppDB, App.settings() and the theme or language of the screens. After a theme or
 * language change, resuming the main screen is expected to give a new activity instance, so those
 * tests compare the instance from before with the one after. The helpers reuse MainScreenTest's
 * install, store and row waits.
 */
package com.privenex.cursorcontrol;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;

import com.privenex.cursorcontrol.db.TargetAppDB;
import com.privenex.cursorcontrol.db.TargetAppEntity;
import com.privenex.cursorcontrol.perapp.PerAppSettingsActivity;
import com.privenex.cursorcontrol.prefs.SettingsActivity;
import com.privenex.cursorcontrol.server.ServerState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The per-app settings and the settings, opened as the app opens them.
 */
public class SettingsScreensTest extends AppTestCase {

    static Intent nextStarted(Class<?> expected) {
        // getNextStartedActivity removes the oldest queued start and returns null if there is
        // none, in which case getComponent throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Picks an item of the screen's action bar menu. */
    static void clickMenu(Activity a, int id) {
        // The assertion fails if the toolbar menu has no item with this id or the item's action is
        // not performed.
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
    }

    @SuppressWarnings("unchecked")
    static <T extends Preference> T pref(Activity a, String key) {
        // The cast is unchecked, so a preference of the wrong type surfaces as a
        // ClassCastException where the caller assigns the result.
        return (T) ((PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.content)).findPreference(key);
    }

    static boolean isDark(Activity a) {
        TypedValue value = new TypedValue();
        a.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, value, true);
        // isLightTheme resolves to a boolean, so data 0 means not light, which is read as dark.
        return value.data == 0;
    }

    static ActivityController<MainActivity> launchMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Uses the same wait as MainScreenTest.launch, but keeps the controller so tests can later
        // pause and resume the main screen.
        TestUtil.idleUntil(() -> MainScreenTest.rows(main.get()).size() == TargetAppDB.getCount());
        return main;
    }

    /** Opens Settings from the main screen's menu, as the host would. */
    static ActivityController<SettingsActivity> openSettings(ActivityController<MainActivity> main) {
        clickMenu(main.get(), R.id.action_settings);
        Intent intent = nextStarted(SettingsActivity.class);
        // Pausing the main screen matches leaving it for the new screen, so a later main.resume
        // replays coming back to it.
        main.pause();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    @Test
    public void perAppSettingsEditTheAppOfTheTappedRow() throws Exception {
        // Beta is enabled and Alpha disabled, so Beta is row 0.
        MainScreenTest.store("Alpha", 0, false);
        MainScreenTest.store("Beta", 0, true);
        ActivityController<MainActivity> main = launchMain();
        MainScreenTest.rows(main.get(), "Beta", "Alpha");

        MainScreenTest.row(main.get(), 0).performClick();
        Intent intent = nextStarted(PerAppSettingsActivity.class);
        main.pause();
        ActivityController<PerAppSettingsActivity> perApp = Robolectric.buildActivity(PerAppSettingsActivity.class, intent).setup();
        PerAppSettingsActivity a = perApp.get();
        assertEquals("Beta", a.getSupportActionBar().getSubtitle());
        // Outside global mode the screen offers an enabled switch and no excluded switch.
        assertNull(pref(a, "prefExcluded"));
        SwitchPreference enabled = pref(a, "prefEnabled");
        SwitchPreference custom = pref(a, "prefUseCustomSettings");
        assertTrue(enabled.isChecked());
        assertFalse(custom.isChecked());

        enabled.setChecked(false);
        custom.setChecked(true);
        // Leaving through the settings menu item starts SettingsActivity; the values are checked
        // after the per-app screen pauses, so they must be stored by then.
        clickMenu(a, R.id.action_settings);
        nextStarted(SettingsActivity.class);
        perApp.pause();
        TargetAppEntity beta = TargetAppDB.getOneByPackage("p.Beta");
        assertFalse(beta.getEnabled());
        assertTrue(beta.getUseCustomSettings());

        main.resume();
        perApp.stop().destroy();
        // Beta is now disabled, so on return to main it sorts after Alpha.
        MainScreenTest.rows(main.get(), "Alpha", "Beta");
    }

    @Test
    public void perAppSettingsShowExcludedInGlobalMode() throws Exception {
        ServerState.i().setStarted(true);
        ServerState.i().setActivated(true);
        ServerState.i().setGlobalActivation(true);
        // Gamma is stored on the exception list (type 1) and disabled, and the screen is opened
        // directly by intent with its package.
        MainScreenTest.store("Gamma", 1, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PerAppSettingsActivity.class)
                .putExtra(PerAppSettingsActivity.KEY_TARGET_APP, "p.Gamma");
        ActivityController<PerAppSettingsActivity> perApp = Robolectric.buildActivity(PerAppSettingsActivity.class, intent).setup();

        // In global mode the roles swap: excluded is shown and enabled is not.
        assertNull(pref(perApp.get(), "prefEnabled"));
        SwitchPreference excluded = pref(perApp.get(), "prefExcluded");
        assertFalse(excluded.isChecked());
        excluded.setChecked(true);
        perApp.pause();
        assertTrue(TargetAppDB.getOneByPackage("p.Gamma").getExcluded());
    }

    @Test
    public void darkThemeRecreatesSettingsAndTheMainScreen() {
        ActivityController<MainActivity> main = launchMain();
        ActivityController<SettingsActivity> settings = openSettings(main);
        // The summaries show the first-run defaults: English, Light and right-to-left cursor
        // direction.
        assertEquals("English", pref(settings.get(), "prefLanguage").getSummary());
        assertEquals("Light", pref(settings.get(), "prefTheme").getSummary());
        assertEquals(settings.get().getString(R.string.prefCursorDirection_rl),
                pref(settings.get(), "prefCursorDirection").getSummary());
        assertFalse(isDark(settings.get()));

        ((ListPreference) pref(settings.get(), "prefTheme")).setValue("dark");
        // The wait lets the screen be rebuilt; the test expects the settings screen to turn dark
        // without being reopened.
        TestUtil.idleUntil(() -> isDark(settings.get()));
        assertEquals("Dark", pref(settings.get(), "prefTheme").getSummary());

        Activity before = main.get();
        main.resume();
        // Resuming main must replace its instance with a new one that uses the dark theme.
        TestUtil.idleUntil(() -> main.get() != before && isDark(main.get()));
    }

    @Test
    public void frenchShowsTheScreensAndTheNotificationInFrench() {
        ActivityController<MainActivity> main = launchMain();
        ActivityController<SettingsActivity> settings = openSettings(main);

        ((ListPreference) pref(settings.get(), "prefLanguage")).setValue("fr");
        // The wait ends once the title is in French, and the theme summary must follow in the same
        // language.
        TestUtil.idleUntil(() -> "Paramètres".equals(settings.get().getSupportActionBar().getTitle()));
        assertEquals("Clair", pref(settings.get(), "prefTheme").getSummary());

        Activity before = main.get();
        main.resume();
        // As with the theme, resuming main must give a new instance, whose start switch text is
        // then checked in French.
        TestUtil.idleUntil(() -> main.get() != before);
        assertEquals("Démarrer le contrôle du curseur",
                ((SwitchCompat) main.get().findViewById(R.id.start_server)).getText().toString());
        // The server is started from the new main screen, so the service's foreground notification
        // must also carry French text.
        Notification notification = shadowOf(MainScreenTest.startServer(main.get()).get()).getLastForegroundNotification();
        assertEquals("Démarré", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void firstRunWritesDefaultsAndTheScreenWritesTheAppSettings() {
        // The defaults are read before any screen is built, so the application's start alone must
        // have written them and cleared the first-time flag.
        Map<String, ?> stored = App.settings().getSharedPreferences().getAll();
        assertEquals("en", stored.get("prefLanguage"));
        assertEquals("light", stored.get("prefTheme"));
        assertEquals("rl", stored.get("prefCursorDirection"));
        assertEquals(false, stored.get("prefAutostartServerOnBoot"));
        assertEquals(false, stored.get("prefDisableByAudio"));
        assertFalse(App.settings().getFirstTime());

        AppCompatActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListPreference) pref(a, "prefCursorDirection")).setValue("lr");
        ((CheckBoxPreference) pref(a, "prefAutostartServerOnBoot")).setChecked(true);
        ((CheckBoxPreference) pref(a, "prefDisableByAudio")).setChecked(true);
        assertEquals(a.getString(R.string.prefCursorDirection_lr), pref(a, "prefCursorDirection").getSummary());
        assertEquals("lr", App.settings().getCursorDirection());
        assertTrue(App.settings().getAutostartServerOnBoot());
        assertTrue(App.settings().getDisableByAudio());
    }
}
