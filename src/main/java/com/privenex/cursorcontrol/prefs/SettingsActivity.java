package com.privenex.cursorcontrol.prefs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.privenex.cursorcontrol.R;
import com.privenex.cursorcontrol.utils.UiUtil;
import com.privenex.taflib.helpers.LogHelper;

/**
 * Hosts SettingsFragment (a framework PreferenceFragment) under a support action bar with Up.
 */
public class SettingsActivity extends AppCompatActivity {

    public static String TAG = SettingsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and language are applied before super.onCreate so that the views take them.
        UiUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        LogHelper.log(TAG, "onCreate");

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enable the Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // A re-created activity (theme or language change) gets its fragment back from the saved
        // state.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
