/*
 * Checks the first launch. The stored settings already hold their defaults before any screen
 * exists. The main activity then opens with its title, two unchecked switches, a list that has an
 * adapter and a visible add button.
 */
package com.privenex.cursorcontrol;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;

import com.privenex.cursorcontrol.prefs.SettingsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {

    @Test
    public void firstStartWritesDefaultsAndShowsTheMainScreen() {
        SettingsHelper settings = App.settings();
        // The first-time flag is already cleared here, so the defaults are written when the app
        // starts, not by the activity.
        assertFalse(settings.getFirstTime());
        assertEquals("light", settings.getTheme());
        assertEquals("rl", settings.getCursorDirection());

        // setup() takes the activity through create, start and resume, so its views are laid out
        // and visible to isShown().
        AppCompatActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Cursor Control", activity.getSupportActionBar().getTitle());
        SwitchCompat start = activity.findViewById(R.id.start_server);
        SwitchCompat global = activity.findViewById(R.id.global_activation);
        assertTrue(start.isShown());
        // Neither the start switch nor the global switch is checked, because no server has been
        // started in this test.
        assertFalse(start.isChecked());
        assertTrue(global.isShown());
        assertFalse(global.isChecked());
        RecyclerView list = activity.findViewById(R.id.list);
        assertNotNull(list.getAdapter());
        assertTrue(activity.findViewById(R.id.add).isShown());
    }
}
