/*
 * Stand-in for the taflib library, which can't be had: RunningAppsManager, written from its
 * callers. Keeps the foreground app that the accessibility service reports and tells listeners
 * when it changes.
 */
package com.privenex.taflib.managers;

import android.graphics.Rect;

import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton. While started, each update whose package differs from the current app is reported
 * to the listeners, on the calling thread; an update of the same app with other window bounds is
 * reported as a bounds change.
 */
public class RunningAppsManager {

    public static String TAG = RunningAppsManager.class.getSimpleName();

    /**
     * Told of foreground app and window bounds changes.
     */
    public interface RunningAppsListener {
        void onRunningAppChanged(String pkg, Rect bounds);

        void onRunningAppChanged(String pkg);

        void onWindowBoundsChanged(Rect bounds);
    }

    private static RunningAppsManager sInstance = null;

    private final Object mLock = new Object();
    private final List<RunningAppsListener> mListeners = new ArrayList<>();
    private boolean mStarted = false;
    private String mCurrentPackage = null;
    private Rect mCurrentBounds = null;

    public static synchronized RunningAppsManager i() {
        if (sInstance == null) {
            sInstance = new RunningAppsManager();
        }
        return sInstance;
    }

    /**
     * Adds the listener once.
     */
    public void addListener(RunningAppsListener listener) {
        if (listener == null) return;
        synchronized (mLock) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void removeListener(RunningAppsListener listener) {
        synchronized (mLock) {
            mListeners.remove(listener);
        }
    }

    /**
     * Updates are handled from now on.
     */
    public void start() {
        synchronized (mLock) {
            mStarted = true;
        }
    }

    /**
     * Updates are ignored, and nothing is dispatched, until start().
     */
    public void stop() {
        synchronized (mLock) {
            mStarted = false;
        }
    }

    /**
     * Forgets the current app, so the next update is reported as a change.
     */
    public void reset() {
        synchronized (mLock) {
            mCurrentPackage = null;
            mCurrentBounds = null;
        }
    }

    /**
     * Reports the app now in the foreground and the bounds of its window (may be null).
     */
    public void updateCurrentRunningApp(String pkg, String className, Rect bounds) {
        if (pkg == null) return;

        boolean appChanged;
        List<RunningAppsListener> listeners;
        synchronized (mLock) {
            if (!mStarted) return;

            if (!pkg.equals(mCurrentPackage)) {
                appChanged = true;
            } else if (!sameBounds(bounds, mCurrentBounds)) {
                appChanged = false;
            } else {
                return;
            }

            mCurrentPackage = pkg;
            mCurrentBounds = (bounds != null) ? new Rect(bounds) : null;
            listeners = new ArrayList<>(mListeners);
        }

        if (appChanged) {
            LogHelper.log(TAG, "running app " + pkg + " " + className);
            for (RunningAppsListener listener : listeners) {
                listener.onRunningAppChanged(pkg, bounds);
                listener.onRunningAppChanged(pkg);
            }
        } else {
            for (RunningAppsListener listener : listeners) {
                listener.onWindowBoundsChanged(bounds);
            }
        }
    }

    private static boolean sameBounds(Rect a, Rect b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
