/*
 * Shows the settings screen from R.xml.settings over the "prefs" file that SettingsHelper also
 * uses, and keeps the App.settings() helper in step with that file. onCreate hands the file to
 * exportPrefs, inflates the screen, and fills in the summaries for the language, theme and cursor
 * direction entries. While the fragment is resumed, each change to the file is passed to
 * importPref and refreshes its summary; a language or theme change also posts a sticky
 * RestartAppEvent and recreates the activity. The accessibility permission dialog is built once in
 * onCreate, hidden on pause and dismissed on destroy.
 */
package com.privenex.cursorcontrol.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;

import com.privenex.cursorcontrol.App;
import com.privenex.cursorcontrol.R;
import com.privenex.cursorcontrol.events.RestartAppEvent;
import com.privenex.cursorcontrol.permission.PermissionManager;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    public static String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Keys whose summary is refreshed by onPrefChanged; it is filled in onCreate, before the
     * change listener is registered in onResume, so it is never null when changes arrive.
     */
    private ArrayList<String> mAutoSummaryPrefs;
    private SharedPreferences mSharedPrefs;
    private Context mContext;
    AppCompatDialog mRequestAccessibilityPermissionDialog;

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        mSharedPrefs = mContext.getSharedPreferences(SettingsHelper.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Runs before addPreferencesFromResource, so it acts on the file before the screen's
        // preferences are inflated over it.
        App.settings().exportPrefs(mSharedPrefs);

        // use the same preferences file as the settings helper
        getPreferenceManager().setSharedPreferencesName(SettingsHelper.SHARED_PREFERENCES_NAME);
        addPreferencesFromResource(R.xml.settings);

        mAutoSummaryPrefs = new ArrayList<>();
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_LANGUAGE);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_THEME);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_CURSOR_DIRECTION);

        // Fills each listed entry's summary once at startup; later updates come only through
        // onSharedPreferenceChanged.
        for (String s : mAutoSummaryPrefs)
            onPrefChanged(s);

        // These keys are not in mAutoSummaryPrefs, so onPrefChanged only logs them.
        onPrefChanged(SettingsHelper.KEY_PREF_AUTOSTART_SERVER_ONBOOT);
        onPrefChanged(SettingsHelper.KEY_PREF_DISABLE_BY_AUDIO);

        mRequestAccessibilityPermissionDialog = PermissionManager.createRequestAccessibilityPermissionDialog(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister the key change listener
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

        // The dialog is hidden, not dismissed, so the one instance built in onCreate is kept until
        // onDestroy.
        if (mRequestAccessibilityPermissionDialog.isShowing())
            mRequestAccessibilityPermissionDialog.hide();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the single dialog instance that onPause only hid.
        mRequestAccessibilityPermissionDialog.dismiss();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }

    public void onPrefChanged(String key) {
        LogHelper.log("onPrefChanged : " + key);
        // findPreference returns null if R.xml.settings has no entry for the key.
        Preference pref = findPreference(key);

        // auto update summary
        if (mAutoSummaryPrefs.contains(key)) {
            App.settings().updatePreferenceSummary(mContext, pref, key);
        }
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        LogHelper.log("onSharedPreferenceChanged : " + key);
        // Imports first, so App.settings() already holds the new value when the restart event and
        // the summary update run.
        App.settings().importPref(key, sharedPreferences);

        // language and theme changes restart the app and recreate the activity
        if (key.equals(SettingsHelper.KEY_PREF_LANGUAGE)) {
            // Being sticky, the event stays on the default EventBus and is delivered to
            // subscribers that register after the activity is recreated.
            EventBus.getDefault().postSticky(new RestartAppEvent());
            getActivity().recreate();
        } else if (key.equals(SettingsHelper.KEY_PREF_THEME)) {
            EventBus.getDefault().postSticky(new RestartAppEvent());
            getActivity().recreate();
        }

        onPrefChanged(key);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String title = getResources().getString(R.string.uiSettings_windowTitle);
        // The host must be an AppCompatActivity that has a support action bar, or the cast or the
        // setTitle call fails.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(title);

        ViewHelper.fixViewGroupRtl(mContext, getView());
    }
}
