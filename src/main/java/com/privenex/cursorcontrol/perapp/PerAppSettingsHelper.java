/*
 * Wraps the named SharedPreferences file that holds the three boolean flags of the app being
 * edited, using BasePrefsHelper's getters and setters. loadSettings copies an entity's flags into
 * the file and storeSettings copies them back. The file holds one app at a time, so an app must be
 * loaded before its flags are edited or stored. i() hands out one instance for the whole process.
 */
package com.privenex.cursorcontrol.perapp;

import android.content.Context;

import com.privenex.cursorcontrol.db.TargetAppEntity;
import com.privenex.taflib.helpers.BasePrefsHelper;

public class PerAppSettingsHelper extends BasePrefsHelper{

    private static PerAppSettingsHelper sInstance = null;
    public static String TAG = PerAppSettingsHelper.class.getSimpleName();
    public static String SHARED_PREFERENCES_NAME = "perAppPrefs";

    public static String KEY_PREF_ENABLED = "prefEnabled";

    public static String KEY_PREF_EXCLUDED = "prefExcluded";
    public static String KEY_PREF_USE_CUSTOM_SETTINGS = "prefUseCustomSettings";

    /**
     * Synchronized so concurrent first calls create one instance; only the first caller's context
     * reaches the constructor.
     */
    public static synchronized PerAppSettingsHelper i(Context context){
        if(sInstance==null)
            sInstance = new PerAppSettingsHelper(context);

        return sInstance;
    }

    @Override
    protected String getSharedPreferencesName() {
        // Must match the name the fragment passes to setSharedPreferencesName so both work on the
        // same file.
        return SHARED_PREFERENCES_NAME;
    }

    public PerAppSettingsHelper(Context context) {
        super(context);
    }

    public void loadSettings(TargetAppEntity app) {
        setEnabled(app.getEnabled());
        setExcluded(app.getExcluded());
        setUseCustomSettings(app.getUseCustomSettings());
    }

    public void storeSettings(TargetAppEntity app) {

        app.setEnabled(getEnabled());
        app.setExcluded(getExcluded());

        app.setUseCustomSettings(getUseCustomSettings());
    }

    public boolean getEnabled() {
        // Reads false when the key was never written.
        return getBoolean(KEY_PREF_ENABLED, false );
    }
    public void setEnabled(boolean val) {
        putBoolean(KEY_PREF_ENABLED, val );
    }

    public boolean getExcluded() {
        return getBoolean(KEY_PREF_EXCLUDED, false );
    }
    public void setExcluded(boolean val) {
        putBoolean(KEY_PREF_EXCLUDED, val );
    }


    public boolean getUseCustomSettings() {
        return getBoolean(KEY_PREF_USE_CUSTOM_SETTINGS, false );
    }

    public void setUseCustomSettings(boolean val) {
        putBoolean(KEY_PREF_USE_CUSTOM_SETTINGS, val );
    }



}
