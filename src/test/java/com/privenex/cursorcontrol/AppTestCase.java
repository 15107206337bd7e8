package com.privenex.cursorcontrol;

import com.privenex.cursorcontrol.db.DbHelper;
import com.privenex.cursorcontrol.perapp.PerAppSettingsHelper;
import com.privenex.cursorcontrol.prefs.SettingsHelper;
import com.privenex.cursorcontrol.server.MainAccessibilityService;
import com.privenex.cursorcontrol.server.SavedFlags;
import com.privenex.cursorcontrol.server.Server;
import com.privenex.cursorcontrol.server.ServerState;
import com.privenex.tafbilling.BillingClient;
import com.privenex.taflib.managers.RunningAppsManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;

/**
 * Base of the app's tests. Robolectric gives each test a new Application but keeps the classes'
 * static fields, so the app's singletons, built on the previous test's context, are dropped after
 * each test, as a new process would start without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @After
    public void dropSingletons() throws Exception {
        if (Server.ready()) {
            Server.i().release();
        }
        Class<?>[] singletons = {Server.class, ServerState.class, SettingsHelper.class, DbHelper.class,
                PerAppSettingsHelper.class, SavedFlags.class, MainAccessibilityService.class,
                RunningAppsManager.class};
        for (Class<?> type : singletons) {
            clear(type, "sInstance");
        }
        clear(EventBus.class, "defaultInstance");
        BillingClient.setPaidForTest(false);
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
