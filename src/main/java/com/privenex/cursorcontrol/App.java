package com.privenex.cursorcontrol;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.privenex.cursorcontrol.db.DbHelper;
import com.privenex.cursorcontrol.pro.ProHelper;
import com.privenex.cursorcontrol.prefs.SettingsHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.util.Locale;

/**
 * Holds the application context, the settings, the database and the pro state. Everything runs in
 * one process, so the static accessors are valid once onCreate has run.
 */
public class App extends Application {

    public static String TAG = App.class.getSimpleName();

    private static App sInstance;

    /**
     * Volatile because the service's worker thread reads it while the UI may change it.
     */
    private static volatile boolean sIsPro = false;

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.log(TAG, "onCreate");

        sInstance = this;

        // The first run writes the default settings and marks the first run as over.
        if (settings().getFirstTime()) {
            settings().loadDefaultPrefs();
        }

        ProHelper.applyProState(settings().getIsAppUpgraded());
    }

    public static Context getContext() {
        return sInstance.getApplicationContext();
    }

    public static SettingsHelper settings() {
        return SettingsHelper.i();
    }

    public static boolean isPro() {
        return sIsPro;
    }

    public static void setPro(boolean value) {
        sIsPro = value;
    }

    public static DbHelper getDbHelper() {
        return DbHelper.getInstance(getContext());
    }

    /**
     * A context whose resources follow the language chosen in the settings, for text shown outside
     * the activities (the notification).
     */
    public static Context getLocalizedContext() {
        Context context = getContext();
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(settings().getLanguage()));
        return context.createConfigurationContext(config);
    }
}
