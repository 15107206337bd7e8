/*
 * Checks small rules of classes used directly, outside any screen flow: flag parcelables keep each
 * field through a Parcel, a change of started clears activated and paused, SavedFlags writes its
 * flags to shared preferences and reset clears them. It also checks that ActionParamsDialog calls
 * each dismiss listener once in order, and that both TargetAppsAdapter classes notify on every
 * setData. Each test states one rule as assertions over a small table of cases or a fixed sequence
 * of calls.
 */
package com.privenex.cursorcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;

import com.privenex.cursorcontrol.model.TargetAppEntry;
import com.privenex.cursorcontrol.prefs.ActionParamsDialog;
import com.privenex.cursorcontrol.server.Flags;
import com.privenex.cursorcontrol.server.SavedFlags;
import com.privenex.cursorcontrol.server.ServerFlags;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Classes from other versions that nothing calls: the rules they state.
 */
public class OtherVersionsTest extends AppTestCase {

    private static Parcel parcel(Parcelable flags) {
        // Writes the object and rewinds to position 0 so the CREATOR reads from the start; without
        // the rewind the read would begin after the written data.
        Parcel parcel = Parcel.obtain();
        flags.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void flagsKeepEachFlagInItsPlaceThroughAParcel() {
        // started, activated, global activation, paused
        boolean[][] cases = {{true, false, false, false}, {false, true, false, false},
                {false, false, true, false}, {false, true, false, true}};
        // Each case sets a different pattern, mostly a single true flag, so swapping two fields in
        // the write or read order shows up as a mismatch.
        for (boolean[] c : cases) {
            Flags flags = new Flags();
            flags.setStarted(c[0]);
            flags.setActivated(c[1]);
            flags.setGlobalActivation(c[2]);
            flags.setPaused(c[3]);
            // As the platform unmarshals it: by the class's public CREATOR.
            Parcel parcel = Parcel.obtain();
            // writeParcelable stores the class name ahead of the fields, so readParcelable needs a
            // class loader to find the class and its CREATOR again.
            parcel.writeParcelable(flags, 0);
            parcel.setDataPosition(0);
            Flags copy = parcel.readParcelable(Flags.class.getClassLoader());
            assertArrayEquals(c, new boolean[]{copy.isStarted(), copy.isActivated(), copy.globalActivation(),
                    copy.isPaused()});

            ServerFlags serverFlags = new ServerFlags();
            serverFlags.setStarted(c[0]);
            serverFlags.setActivated(c[1]);
            serverFlags.setGlobalActivation(c[2]);
            serverFlags.setPaused(c[3]);
            // ServerFlags is read back through its CREATOR directly from a parcel that holds only
            // the fields, with no class name.
            ServerFlags serverCopy = ServerFlags.CREATOR.createFromParcel(parcel(serverFlags));
            assertArrayEquals(c, new boolean[]{serverCopy.isStarted(), serverCopy.isActivated(),
                    serverCopy.isGlobalActivation(), serverCopy.isPaused()});
        }
    }

    @Test
    public void aChangeOfStartedClearsActivatedAndPaused() {
        Flags flags = new Flags();
        // The same Flags object is reused across both passes, so the second pass is a real change
        // from true to false and not just an initial setting.
        for (boolean started : new boolean[]{true, false}) {
            flags.setActivated(true);
            flags.setPaused(true);
            flags.setStarted(started);
            assertFalse(flags.isActivated());
            // Activated is set again before paused is checked, so the check shows that paused
            // stays cleared even with the object re-activated.
            flags.setActivated(true);
            assertFalse(flags.isPaused());
        }
    }

    @Test
    public void savedFlagsKeepTheirPreferencesUntilReset() {
        Context context = RuntimeEnvironment.getApplication();
        // Flags are set through the instance from i, then read back both raw from the preferences
        // and through a new SavedFlags after reset; the new instance shows that reset reached the
        // stored values, not just one object.
        SavedFlags saved = SavedFlags.i(context);
        saved.setServerStarted(true);
        saved.setGlobalActivation(true);
        SharedPreferences prefs = context.getSharedPreferences(SavedFlags.SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean(SavedFlags.KEY_FLAG_SERVER_STARTED, false));
        assertTrue(prefs.getBoolean(SavedFlags.KEY_FLAG_SERVER_GLOBAL_ACTIVATION, false));

        saved.reset();
        SavedFlags reread = new SavedFlags(context);
        assertFalse(reread.serverStarted());
        assertFalse(reread.globalActivation());
    }

    @Test
    public void dismissListenersAreAddedOnceAndCalledInOrder() {
        final List<String> calls = new ArrayList<>();
        final ActionParamsDialog dialog = new ActionParamsDialog();
        ActionParamsDialog.Listener first = new ActionParamsDialog.Listener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                calls.add("first");
                // The first listener removes itself during the first notification, so the second
                // round calls only the second listener.
                dialog.removeListener(this);
            }
        };
        ActionParamsDialog.Listener second = new ActionParamsDialog.Listener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                calls.add("second");
            }
        };
        dialog.addListener(first);
        dialog.addListener(second);
        // Adding the first listener a second time must not add a second entry: the expected calls
        // show it running once, then second, then second alone.
        dialog.addListener(first);
        dialog.notifyOnDismissListenerListeners(null);
        dialog.notifyOnDismissListenerListeners(null);
        assertEquals(Arrays.asList("first", "second", "second"), calls);
    }

    /** Handed the list it shows, an adapter keeps its rows; handed null, it empties and says so. */
    @Test
    public void adaptersKeepTheListTheyShowAndTellTheViewWhenEmptied() {
        // A bare Activity serves only as the adapters' context.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        final List<String> changes = new ArrayList<>();
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes.add("changed");
            }
        };
        com.privenex.cursorcontrol.perapp.TargetAppsAdapter adapter =
                new com.privenex.cursorcontrol.perapp.TargetAppsAdapter(activity);
        adapter.registerAdapterDataObserver(observer);
        List<TargetAppEntry> rows = new ArrayList<>(Arrays.asList(new TargetAppEntry(), new TargetAppEntry()));
        // Passing the same list twice still counts two changes, and null adds a third while
        // emptying the adapter: three notifications in all.
        adapter.setData(rows);
        adapter.setData(rows);
        assertEquals(2, adapter.getItemCount());
        adapter.setData(null);
        assertEquals(0, adapter.getItemCount());
        assertEquals(3, changes.size());

        com.privenex.cursorcontrol.main.TargetAppsAdapter main =
                new com.privenex.cursorcontrol.main.TargetAppsAdapter(activity);
        main.registerAdapterDataObserver(observer);
        // The main adapter adds two more, one per setData call, bringing the total from 3 to 5.
        main.setData(rows);
        main.setData(null);
        assertEquals(0, main.getItemCount());
        assertEquals(5, changes.size());
    }
}
