/*
 * Stand-in for the taflib library, which can't be had: BasePrefsHelper, written from its callers.
 * Typed access to one SharedPreferences file, with change listeners.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the preference helpers. A subclass names its file in getSharedPreferencesName() and
 * may register the type of its keys with setPrefType, for exportPrefs and importPref.
 */
public abstract class BasePrefsHelper {

    public static String TAG = BasePrefsHelper.class.getSimpleName();

    public static final int TYPE_BOOLEAN = 1;
    public static final int TYPE_INT = 2;
    public static final int TYPE_STRING = 3;

    protected Context mContext;

    // key -> TYPE_*, in registration order
    private final Map<String, Integer> mPrefTypes = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());

    private final CopyOnWriteArrayList<PrefsListener> mPrefsListeners = new CopyOnWriteArrayList<>();

    // SharedPreferences holds its listeners weakly, so this helper keeps the one it registers.
    private final SharedPreferences.OnSharedPreferenceChangeListener mChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    for (PrefsListener listener : mPrefsListeners) {
                        listener.onPrefChanged(key);
                    }
                }
            };
    private boolean mChangeListenerRegistered = false;

    /**
     * Told of every changed key of the helper it is added to. Extend it and override onPrefChanged.
     */
    public static class PrefsListener {
        public void onPrefChanged(String key) {
        }
    }

    /**
     * Keeps the application context, so a long-lived helper holds no activity.
     */
    public BasePrefsHelper(Context context) {
        Context appContext = context.getApplicationContext();
        mContext = (appContext != null) ? appContext : context;
    }

    /**
     * The name of the SharedPreferences file.
     */
    protected abstract String getSharedPreferencesName();

    public SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
    }

    /* **************      LISTENERS                 *************** */

    /**
     * Adds the listener once; from then on it is told of each changed key, on the main thread.
     */
    public void addPrefsListener(PrefsListener listener) {
        if (listener == null) return;
        synchronized (this) {
            if (!mChangeListenerRegistered) {
                getSharedPreferences().registerOnSharedPreferenceChangeListener(mChangeListener);
                mChangeListenerRegistered = true;
            }
        }
        mPrefsListeners.addIfAbsent(listener);
    }

    public void removePrefsListener(PrefsListener listener) {
        mPrefsListeners.remove(listener);
    }

    /* **************      READ                 *************** */

    public boolean getBoolean(String key, boolean defValue) {
        return getSharedPreferences().getBoolean(key, defValue);
    }

    /**
     * Reads the boolean stored under prefix + key.
     */
    public boolean getBoolean(String prefix, String key, boolean defValue) {
        return getBoolean(prefix + key, defValue);
    }

    public int getInt(String key, int defValue) {
        return getSharedPreferences().getInt(key, defValue);
    }

    public String getString(String key, String defValue) {
        return getSharedPreferences().getString(key, defValue);
    }

    /* **************      WRITE                 *************** */

    public void putBoolean(String key, boolean value) {
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    public void put(String key, boolean value) {
        putBoolean(key, value);
    }

    /**
     * Stores the boolean under prefix + key.
     */
    public void put(String prefix, String key, boolean value) {
        putBoolean(prefix + key, value);
    }

    public void put(String key, int value) {
        getSharedPreferences().edit().putInt(key, value).apply();
    }

    public void put(String key, String value) {
        getSharedPreferences().edit().putString(key, value).apply();
    }

    /* **************      TYPED KEYS                 *************** */

    /**
     * Registers the type (TYPE_BOOLEAN, TYPE_INT or TYPE_STRING) of a key.
     */
    public void setPrefType(String key, int type) {
        mPrefTypes.put(key, type);
    }

    /**
     * Writes every typed key that this helper holds into target, with its stored value.
     */
    public void exportPrefs(SharedPreferences target) {
        Map<String, ?> values = getSharedPreferences().getAll();
        SharedPreferences.Editor editor = target.edit();

        synchronized (mPrefTypes) {
            for (String key : mPrefTypes.keySet()) {
                Object value = values.get(key);
                if (value != null) {
                    putValue(editor, key, value);
                }
            }
        }
        editor.apply();
    }

    /**
     * Reads key from source with its registered type and stores it here; a key absent from source
     * is removed here. Untyped keys and values of another type are logged and left alone.
     */
    public void importPref(String key, SharedPreferences source) {
        if (key == null) return;
        Integer type = mPrefTypes.get(key);
        if (type == null) {
            LogHelper.log(TAG, "importPref: no type for " + key);
            return;
        }

        if (!source.contains(key)) {
            getSharedPreferences().edit().remove(key).apply();
            return;
        }

        try {
            switch (type) {
                case TYPE_BOOLEAN:
                    put(key, source.getBoolean(key, false));
                    break;
                case TYPE_INT:
                    put(key, source.getInt(key, 0));
                    break;
                case TYPE_STRING:
                    put(key, source.getString(key, null));
                    break;
                default:
                    LogHelper.log(TAG, "importPref: unknown type " + type + " for " + key);
                    break;
            }
        } catch (ClassCastException e) {
            LogHelper.logx(TAG, e);
        }
    }

    /**
     * Shows the chosen entry of a ListPreference as its summary. A null pref is ignored.
     */
    public void updatePreferenceSummary(Context context, Preference pref, String key) {
        if (pref == null) return;

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            listPref.setSummary(listPref.getEntry());
        }
    }

    @SuppressWarnings("unchecked")
    private static void putValue(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        }
    }
}
