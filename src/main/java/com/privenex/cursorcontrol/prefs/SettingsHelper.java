/*
 * Typed access to the app's settings in the "prefs" file, built on the multi-process preferences
 * base class. One lazily created instance is reached through i(); the constructor registers a
 * value type for every key it uses. Each getter supplies its own default when the key is absent,
 * mostly taken from DefaultPrefs, and loadDefaultPrefs writes the defaults and the current version
 * code as first-run setup.
 */
package com.privenex.cursorcontrol.prefs;

import android.content.Context;

import com.privenex.cursorcontrol.App;
import com.privenex.cursorcontrol.R;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LocaleHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.util.Arrays;

public class SettingsHelper extends BasePrefsHelperMultiProcess {
    public static String TAG = SettingsHelper.class.getSimpleName();

    private static SettingsHelper sInstance = null;

    /**
     * Synchronized so concurrent first calls build only one instance; it is bound to the
     * application context from App.getContext().
     */
    public static synchronized SettingsHelper i() {
        if (sInstance == null)
            sInstance = new SettingsHelper(App.getContext());

        return sInstance;
    }

    /**
     * SettingsFragment opens this same file name, so the screen and this helper read and write one
     * store.
     */
    public static String SHARED_PREFERENCES_NAME = "prefs";

    public static String KEY_PREF_FIRST_TIME = "prefFirstTime";
    public static String KEY_PREF_APP_UPGRADED = "prefAppUpgraded";
    public static String KEY_PREF_UI_FIRST_TIME = "prefUiFirstTime";
    public static String KEY_PREF_VERSION_CODE = "prefVersionCode";
    public static String KEY_PREF_ACTION_CONSUMED = "prefActionConsumed";
    public static String KEY_PREF_FIRST_TIME_START_SERVER = "prefFirstTimeStartServer";
    public static String KEY_PREF_LANGUAGE = "prefLanguage";
    public static String KEY_PREF_AUTOSTART_SERVER_ONBOOT = "prefAutostartServerOnBoot";
    public static String KEY_PREF_THEME = "prefTheme";
    public static String KEY_PREF_CURSOR_DIRECTION = "prefCursorDirection";
    public static String KEY_PREF_DISABLE_BY_AUDIO = "prefDisableByAudio";

    // value stored under KEY_PREF_FIRST_TIME once the first run is over
    int NOT_FIRST_TIME_SIGNATURE = 777;

    public SettingsHelper(Context context) {
        super(context);

        setPrefType(KEY_PREF_FIRST_TIME, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_APP_UPGRADED, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_UI_FIRST_TIME, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_VERSION_CODE, TYPE_INT);
        setPrefType(KEY_PREF_ACTION_CONSUMED, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_LANGUAGE, TYPE_STRING);
        setPrefType(KEY_PREF_AUTOSTART_SERVER_ONBOOT, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_THEME, TYPE_STRING);
        setPrefType(KEY_PREF_FIRST_TIME_START_SERVER, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_CURSOR_DIRECTION, TYPE_STRING);
        setPrefType(KEY_PREF_DISABLE_BY_AUDIO, TYPE_BOOLEAN);
    }

    @Override
    protected String getSharedPreferencesName() {
        return SHARED_PREFERENCES_NAME;
    }

    public void loadDefaultPrefs() {
        LogHelper.log(TAG, "loadDefaultPrefs");

        DisplayHelper.getScreenSize(mContext);


        // Marks the first run as over, so getFirstTime returns false from here on.
        setFirstTime(false);

        setVersionCode(AppHelper.getVersionCode(mContext));

        // Stores the filtered language from getDefaultLanguage, whereas getLanguage falls back to
        // the raw device language when the key is absent.
        setLanguage(getDefaultLanguage());
        setTheme(DefaultPrefs.THEME);
        setAutostartServerOnBoot(DefaultPrefs.AUTOSTART_SERVER_ONBOOT);

        setCursorDirection(DefaultPrefs.CURSOR_DIRECTION);
        setDisableByAudio(DefaultPrefs.DISABLE_BY_AUDIO);
    }


    public String getDefaultLanguage() {
        String deviceLang = LocaleHelper.getLanguage();
        // Keeps the device language only if it is among the selectable values; for example, a
        // device language absent from R.array.prefLanguageValues gives "en".
        if (Arrays.asList(mContext.getResources().getStringArray(R.array.prefLanguageValues)).contains(deviceLang))
            return deviceLang;
        else
            return "en";
    }

    public boolean getDisableByAudio() {
        return getBoolean(KEY_PREF_DISABLE_BY_AUDIO, DefaultPrefs.DISABLE_BY_AUDIO);
    }

    public void setDisableByAudio(boolean enabled) {
        put(KEY_PREF_DISABLE_BY_AUDIO, enabled);
    }

    public String getCursorDirection() {
        return getString(KEY_PREF_CURSOR_DIRECTION, DefaultPrefs.CURSOR_DIRECTION);
    }

    public void setCursorDirection(String direction) {
        put(KEY_PREF_CURSOR_DIRECTION, direction);
    }

    public boolean getFirstTimeStart() {
        // Defaults to true, so a fresh install reports a first server start until
        // setFirstTimeStart(false) is called.
        return getBoolean(KEY_PREF_FIRST_TIME_START_SERVER, true);
    }

    public void setFirstTimeStart(boolean value) {
        put(KEY_PREF_FIRST_TIME_START_SERVER, value);
    }

    public boolean getAutostartServerOnBoot() {
        return getBoolean(KEY_PREF_AUTOSTART_SERVER_ONBOOT, DefaultPrefs.AUTOSTART_SERVER_ONBOOT);
    }

    public void setAutostartServerOnBoot(boolean value) {
        put(KEY_PREF_AUTOSTART_SERVER_ONBOOT, value);
    }

    public int getVersionCode() {
        // Returns 0 until loadDefaultPrefs or another caller stores a version code, which lets a
        // stored code be compared with the running one.
        return getInt(KEY_PREF_VERSION_CODE, 0);
    }

    public void setVersionCode(int value) {
        put(KEY_PREF_VERSION_CODE, value);
    }

    public boolean getUiFirstTime() {
        return getBoolean(KEY_PREF_UI_FIRST_TIME, true);
    }

    public void setUiFirstTime(boolean value) {
        put(KEY_PREF_UI_FIRST_TIME, value);
    }

    public boolean getIsAppUpgraded() {
        return getBoolean(KEY_PREF_APP_UPGRADED, false);
    }

    public void setIsAppUpgraded(boolean value) {
        put(KEY_PREF_APP_UPGRADED, value);
    }

    public boolean getFirstTime() {
        // Any stored value other than 777 counts as first time; a missing key reads as 0 and gives
        // true, and after setFirstTime(false) stores 777 it gives false.
        return getInt(KEY_PREF_FIRST_TIME, 0) != NOT_FIRST_TIME_SIGNATURE;
    }

    public void setFirstTime(boolean value) {
        // Stores an int rather than a boolean: true writes 0 and false writes 777.
        put(KEY_PREF_FIRST_TIME, value ? 0 : NOT_FIRST_TIME_SIGNATURE);
    }

    public boolean getActionConsumed(int buttonId) {
        // The button id is turned into text, so id 5 becomes "5", and is passed with the key to
        // the base class's two-part getBoolean, giving each button id its own flag.
        return getBoolean(buttonId + "", KEY_PREF_ACTION_CONSUMED, false);
    }

    public void setActionConsumed(int buttonId, boolean value) {
        put(buttonId + "", KEY_PREF_ACTION_CONSUMED, value);
    }

    public String getTheme() {
        return getString(KEY_PREF_THEME, DefaultPrefs.THEME);
    }

    public void setTheme(String value) {
        put(KEY_PREF_THEME, value);
    }

    public String getLanguage() {
        // Without a stored value this returns the device language as is, even when it is not one
        // of the selectable values.
        return getString(KEY_PREF_LANGUAGE, LocaleHelper.getLanguage());
    }

    public void setLanguage(String value) {
        put(KEY_PREF_LANGUAGE, value);
    }
}
