package com.privenex.cursorcontrol.prefs;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Holds the dismiss listeners. Add, remove, clear and count are synchronized on this object.
 */
public class ActionParamsDialog {
    public static class Listener {
        /**
         * Implement this method to receive events when the dialog has been closed.
         *
         * @param dialogInterface The interface of the dialog which invoked the event
         */
        public void onDismiss(DialogInterface dialogInterface) {
        }
    }

    private ArrayList<Listener> mListeners;

    public ActionParamsDialog() {
        mListeners = new ArrayList<ActionParamsDialog.Listener>();
    }

    /**
     * remove all listeners.
     */
    public synchronized void clearListeners() {
        mListeners.clear();
    }

    /**
     * get listeners count.
     *
     * @return listeners count
     */
    public synchronized int count() {
        return mListeners.size();
    }

    /**
     * Add a listener to receive dismiss callbacks. A listener is added only once.
     *
     * @param listener the listener to add
     */
    public synchronized void addListener(Listener listener) {
        // A listener already in the list by equals() is not added again, so each one is called
        // once per dismiss.
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Calls each listener's onDismiss in the order the listeners were added. It walks a copy taken
     * under the lock, so a listener may add or remove listeners from its onDismiss.
     */
    public void notifyOnDismissListenerListeners(DialogInterface dialogInterface) {
        ArrayList<Listener> listeners;
        synchronized (this) {
            listeners = new ArrayList<Listener>(mListeners);
        }
        for (Listener listener : listeners)
            listener.onDismiss(dialogInterface);
    }
}
