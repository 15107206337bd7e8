/*
 * Edits the settings of one target app, named by the package in the KEY_TARGET_APP intent extra.
 * processIntent loads the app's entity from TargetAppDB and copies its flags into the shared
 * PerAppSettingsHelper preferences, which PerAppSettingsFragment shows and edits. On pause,
 * updateSettings copies the preferences back into the entity and writes it to the DB. onDestroy
 * posts PerAppListChangeddEvent so subscribers can reload the app list. onNewIntent repeats the
 * load for the new package and rebuilds the fragment.
 */
package com.privenex.cursorcontrol.perapp;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.privenex.cursorcontrol.App;
import com.privenex.cursorcontrol.AppController;
import com.privenex.cursorcontrol.R;
import com.privenex.cursorcontrol.ad.AdHelper;
import com.privenex.cursorcontrol.db.TargetAppDB;
import com.privenex.cursorcontrol.db.TargetAppEntity;
import com.privenex.cursorcontrol.events.PerAppListChangeddEvent;
import com.privenex.cursorcontrol.prefs.SettingsActivity;
import com.privenex.cursorcontrol.pro.ProHelper;
import com.privenex.cursorcontrol.pro.Upgrader;
import com.privenex.cursorcontrol.utils.UiUtil;
import com.privenex.taflib.helpers.BasePrefsHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class PerAppSettingsActivity extends  AppCompatActivity  implements AppController {
    
    public static String TAG = PerAppSettingsActivity.class.getSimpleName();

    /**
     * Intent extra holding the package name; TargetAppsAdapter fills it when a row is tapped.
     */
    public static String KEY_TARGET_APP = "keyTargetApp";

    PerAppSettingsHelper mSettingsHelper;

    private Context mContext;
    private TargetAppEntity mApp;

    private Upgrader mUpgrader;
    private PrefsListenerImpl mPrefsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        // The theme is applied before super.onCreate so it is in place before any view is
        // inflated.
        UiUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        boolean isUpgraded = App.settings().getIsAppUpgraded();
        ProHelper.applyProState(isUpgraded);

        mUpgrader = new Upgrader(this);

        setContentView(R.layout.activity_perapp_settings);


        mPrefsListener = new PrefsListenerImpl(this);
        // i returns the single process-wide helper, the same one the fragment uses, so values
        // loaded here are the ones it displays.
        mSettingsHelper = PerAppSettingsHelper.i(mContext);
        // The listener holds this activity only weakly, so registering with the long-lived shared
        // helper does not keep the activity reachable. onDestroy removes it.
        mSettingsHelper.addPrefsListener( mPrefsListener );

        Intent intent = getIntent();

        // setup actionbar
        setupActionbar();

        // Runs after setupActionbar because it sets a subtitle on the support action bar installed
        // there. It also runs before the fragment is created, so the preferences already hold this
        // app's values.
        processIntent(intent);


        Fragment fragment = new PerAppSettingsFragment();
        getFragmentManager()
            .beginTransaction()
            .replace(R.id.content, fragment)
            .commit();

    }

    /**
     * A null intent or a null package leaves mApp as it was. A package with no DB row sets mApp to
     * null, so updateSettings then saves nothing.
     */
    private void processIntent(Intent intent){
        if(intent != null){
            String  packageName = intent.getStringExtra(KEY_TARGET_APP);
            LogHelper.log(TAG, "processIntent pkg "+packageName);
            if(packageName!=null) {


                mApp = TargetAppDB.getOneByPackage(packageName);
                if(mApp!=null) {
                    getSupportActionBar().setSubtitle(PackageHelper.getAppLabel(mContext, mApp.getPackage()));
                    mSettingsHelper.loadSettings(mApp);
                }
                else{
                    LogHelper.logx(TAG, new Exception("Pakage not found in db"));

                }

            }
            else
                LogHelper.logx(TAG, new Exception("packageName is null"));
        }
    }

    private void setupActionbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enable the Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.uiPerappSettings_windowTitle));

    }

    /**
     * Dropping the old fragment and adding a fresh one makes the screen re-read the preferences
     * that processIntent just loaded.
     */
    public void refresh(){
        Fragment oldFragment = getFragmentManager().findFragmentById(R.id.content);
        getFragmentManager()
                .beginTransaction()
                .remove( oldFragment )
                .commit();

        Fragment fragment = new PerAppSettingsFragment();
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content, fragment)
                .commit();

    }


    @Override
    public Upgrader upgrader() {
        return mUpgrader;
    }

    @Override
    public AdHelper adHelper() {
        return null;
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mUpgrader!=null)
            mUpgrader.release();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Loads first, then rebuilds, so the new fragment shows the new app's values.
        processIntent(intent);
        refresh();
    }

    /**
     * Static, so it holds no implicit reference to the activity; it forwards changes only while
     * the activity is still reachable.
     */
    private static class PrefsListenerImpl extends BasePrefsHelper.PrefsListener {
        WeakReference<PerAppSettingsActivity> outerPtr;

        public PrefsListenerImpl(PerAppSettingsActivity outer) {
            outerPtr = new WeakReference<PerAppSettingsActivity>(outer);
        }

        public void onPrefChanged(String key) {
            PerAppSettingsActivity outer = outerPtr.get();
            if (outer != null) {
                outer.onPrefChanged(key);
            }
        }
    }

    private void setupListeners() {
    }


    private void onPrefChanged(String key) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps edits whether the user leaves by Up, Back, Home or another
        // app. It also runs before onDestroy posts the list-changed event.
        updateSettings();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSettingsHelper.removePrefsListener(mPrefsListener);
        // Posted after the listener is removed; subscribers use it to reload the list with the
        // stored values.
        EventBus.getDefault().post(new PerAppListChangeddEvent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.perapp_settings, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        boolean res = true;
        switch(id){
            // Up behaves like Back and finishes this screen.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_settings:
                openSettings();
                break;
            default:
                // Other items go to the framework, and its result is returned.
                res = super.onOptionsItemSelected(item);
        }
        return res;

    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);

    }

    /**
     * storeSettings copies the preference values into mApp, and update then persists them. Without
     * a loaded app this does nothing.
     */
    private void updateSettings() {
        if(mApp!=null){
            LogHelper.log(TAG, "package : "+mApp.getPackage());
            mSettingsHelper.storeSettings(mApp);
            TargetAppDB.update(mApp);
        }
    }

}
