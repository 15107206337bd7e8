package com.privenex.cursorcontrol;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.privenex.cursorcontrol.ad.AdHelper;
import com.privenex.cursorcontrol.events.RestartAppEvent;
import com.privenex.cursorcontrol.main.MainFragment;
import com.privenex.cursorcontrol.prefs.SettingsActivity;
import com.privenex.cursorcontrol.pro.Upgrader;
import com.privenex.cursorcontrol.utils.UiUtil;
import com.privenex.taflib.helpers.LogHelper;

import de.greenrobot.event.EventBus;

/**
 * Launcher screen. It hosts MainFragment under a support action bar and gives it the upgrader and
 * the ads. A RestartAppEvent (theme or language changed) recreates it.
 */
public class MainActivity extends AppCompatActivity implements AppController {

    public static String TAG = MainActivity.class.getSimpleName();

    private Upgrader mUpgrader;
    private AdHelper mAdHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and language are applied before super.onCreate so that the views take them.
        UiUtil.applyTheme(this);

        // Built before super.onCreate: a MainFragment restored there asks for them in its onCreate.
        mUpgrader = new Upgrader(this);
        mAdHelper = new AdHelper(this);

        super.onCreate(savedInstanceState);
        LogHelper.log(TAG, "onCreate");

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A re-created activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, new MainFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sticky, so a RestartAppEvent posted while this screen was hidden arrives now.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG, "onDestroy");
        if (mUpgrader != null)
            mUpgrader.release();
    }

    /**
     * The event is removed before recreate, so it restarts the screen once.
     */
    public void onEvent(RestartAppEvent event) {
        LogHelper.log(TAG, "onEvent RestartAppEvent");
        EventBus.getDefault().removeStickyEvent(event);
        recreate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu itself is inflated by MainFragment.
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Upgrader upgrader() {
        return mUpgrader;
    }

    @Override
    public AdHelper adHelper() {
        return mAdHelper;
    }
}
