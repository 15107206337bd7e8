/*
 * Preference screen for a target app's flags, bound to the same named SharedPreferences file that
 * PerAppSettingsHelper uses. Toggles therefore write straight into the values the activity later
 * stores to the DB. Depending on global activation it hides either the exclusion toggle or the
 * enabled toggle. While resumed it listens for preference changes and refreshes the summaries of
 * keys listed in mAutoSummaryPrefs.
 */
package com.privenex.cursorcontrol.perapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.privenex.cursorcontrol.AppController;
import com.privenex.cursorcontrol.R;
import com.privenex.cursorcontrol.server.ServerManager;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;

import java.util.ArrayList;

public class PerAppSettingsFragment extends PreferenceFragment
        implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    public static String TAG = PerAppSettingsFragment.class.getSimpleName();

    private Preference mEnabledPref;
    private Preference mExcludedPref;

    private PreferenceCategory mPagingcat;
    private PreferenceCategory mScrollCat;

    private ArrayList<String> mAutoSummaryPrefs;

    PerAppSettingsHelper mSettingsHelper;

    AppController mAppController;

    private AppController mController;

    private Context mContext;


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        mContext = getActivity();
        // Must be set before addPreferencesFromResource so the inflated preferences read and write
        // this file instead of the default one.
        getPreferenceManager().setSharedPreferencesName(PerAppSettingsHelper.SHARED_PREFERENCES_NAME);
        addPreferencesFromResource(R.xml.perapp_settings);

        // The hosting activity must implement AppController, or this cast throws
        // ClassCastException.
        mController = (AppController)getActivity();

        mSettingsHelper = PerAppSettingsHelper.i(mContext);
        mEnabledPref = findPreference(PerAppSettingsHelper.KEY_PREF_ENABLED);
        mExcludedPref = findPreference(PerAppSettingsHelper.KEY_PREF_EXCLUDED);

        // The list is empty here, so the loop below runs zero times. onPrefChanged refreshes a
        // summary only for keys in this list.
        mAutoSummaryPrefs = new ArrayList<>();

        for (String key : mAutoSummaryPrefs) {
            onPrefChanged(key);
        }

        onPrefChanged(PerAppSettingsHelper.KEY_PREF_USE_CUSTOM_SETTINGS);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        mSettingsHelper.getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSettingsHelper.getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }
    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ViewHelper.fixViewGroupRtl(mContext, getView());

        // In global mode the list holds exceptions, so only the exclusion toggle applies;
        // otherwise only the enabled toggle applies. This matches the flag the adapter's state
        // icon toggles.
        if(ServerManager.isGloballyActivated()){

            getPreferenceScreen().removePreference(mEnabledPref);

        }
        else{
            getPreferenceScreen().removePreference(mExcludedPref);
        }


    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }

    /**
     * findPreference may return null for a key that has no preference on this screen. It is passed
     * on only for keys in mAutoSummaryPrefs.
     */
    public void onPrefChanged(String key) {
        LogHelper.log("onPrefChanged : " + key);
        Preference pref = this.findPreference(key);
        if (mAutoSummaryPrefs.contains(key)) {
            LogHelper.log("mAutoSummaryPrefs.contains : " + key);
            mSettingsHelper.updatePreferenceSummary(mContext, pref, key);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        LogHelper.log("onSharedPreferenceChanged : " + key);
        onPrefChanged(key);
    }

}
