/*
 * Stand-in for the taflib library, which can't be had: BasePrefsHelperMultiProcess, written from
 * its callers. The app runs in one process, so its parts share the file through the one
 * in-memory SharedPreferences; Context.MODE_MULTI_PROCESS (deprecated) is not used: its reloads
 * from disk can drop a value written meanwhile by another thread.
 */
package com.privenex.taflib.helpers;

import android.content.Context;

/**
 * A BasePrefsHelper whose file is shared by the app's parts. Its listeners implement the nested
 * PrefsListener interface (which hides the inherited PrefsListener class).
 */
public abstract class BasePrefsHelperMultiProcess extends BasePrefsHelper {

    public static String TAG = BasePrefsHelperMultiProcess.class.getSimpleName();

    /**
     * Told of every changed key of the helper it is added to.
     */
    public interface PrefsListener {
        void onPrefChanged(String key);
    }

    public BasePrefsHelperMultiProcess(Context context) {
        super(context);
    }

    /**
     * Adds the listener once; from then on it is told of each changed key, on the main thread.
     */
    public void addPrefsListener(PrefsListener listener) {
        if (listener == null) return;
        addPrefsListener(new ListenerAdapter(listener));
    }

    public void removePrefsListener(PrefsListener listener) {
        if (listener == null) return;
        removePrefsListener(new ListenerAdapter(listener));
    }

    /**
     * Carries an interface listener in the base class's list. Two adapters of the same listener
     * are equal, so adding twice keeps one and removing finds it.
     */
    private static class ListenerAdapter extends BasePrefsHelper.PrefsListener {
        private final PrefsListener mListener;

        ListenerAdapter(PrefsListener listener) {
            mListener = listener;
        }

        @Override
        public void onPrefChanged(String key) {
            mListener.onPrefChanged(key);
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof ListenerAdapter) && ((ListenerAdapter) o).mListener == mListener;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(mListener);
        }
    }
}
