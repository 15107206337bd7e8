/*
 * Persists the server's started, activated, paused and global-activation flags in a named
 * preferences store, with one lazily created shared instance. The flags form a hierarchy: each
 * getter other than isStarted returns false unless its parent flag is also true, and setters clear
 * dependent flags. importFromFlags copies a ServerFlags snapshot in parent-first order, so those
 * cascades do not erase the values it copies.
 */
package com.privenex.cursorcontrol.server;

import android.content.Context;

import com.privenex.cursorcontrol.App;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;

public class ServerState extends BasePrefsHelperMultiProcess{

    public static String TAG = ServerState.class.getSimpleName();

    public static String SHARED_PREFERENCES_NAME = "serverState";

    public static String KEY_FLAG_SERVER_GLOBAL_ACTIVATION = "flagServerGlobalActivation";

    public static String KEY_FLAG_SERVER_STARTED = "flagServerStarted";
    public static String KEY_FLAG_SERVER_ACTIVATED = "flagServerActivated";
    public static String KEY_FLAG_SERVER_PAUSED = "flagServerPaused";


    private static ServerState sInstance;
    /**
     * Synchronized so that concurrent first calls create only one instance, built from App's
     * application context.
     */
    public static synchronized ServerState i() {
        if (sInstance == null) {
            sInstance = new ServerState(App.getContext());
        }
        return sInstance;
    }


    public ServerState(Context context) {
        super(context);
    }


    @Override
    protected String getSharedPreferencesName() {
        return SHARED_PREFERENCES_NAME;
    }



    public void reset(){
        this.setStarted(false);
        this.setActivated(false);
        this.setGlobalActivation(false);
        this.setPaused(false);
    }

    /**
     * The order matters: setStarted clears activated and paused, so it must run first, and
     * setPaused runs last so that the copied pause value survives setActivated.
     */
    public void importFromFlags(ServerFlags flags){
        this.setStarted(flags.isStarted());
        this.setActivated(flags.isActivated());
        this.setGlobalActivation(flags.isGlobalActivation());
        this.setPaused(flags.isPaused());
    }

    public boolean isGlobalActivation(){
        // The stored global flag is not cleared by setStarted or setActivated; the isActivated
        // check only hides it, and it shows again once activation is set.
        return isActivated() && getBoolean(KEY_FLAG_SERVER_GLOBAL_ACTIVATION, false);
    }

    public void setGlobalActivation(boolean value){
        put(KEY_FLAG_SERVER_GLOBAL_ACTIVATION, value);
    }


    /* **************      PERSISTENT STATES                 *************** */

    public boolean isActivated(){
        return isStarted() && getBoolean(KEY_FLAG_SERVER_ACTIVATED, false);
    }

    public void setActivated(boolean value){
        put(KEY_FLAG_SERVER_ACTIVATED, value);
        if(!value)
            setPaused(false);
    }

    public boolean isStarted(){
        return getBoolean(KEY_FLAG_SERVER_STARTED, false);
    }

    public void setStarted(boolean value){
        put(KEY_FLAG_SERVER_STARTED, value);
        // Cleared for either value, true included, so a server that is started begins unactivated
        // and unpaused.
        setPaused(false);
        setActivated(false);
    }


    public boolean isResumed(){
        return isActivated() && !getBoolean(KEY_FLAG_SERVER_PAUSED, false);
    }

    public boolean isPaused(){
        return isActivated() && getBoolean(KEY_FLAG_SERVER_PAUSED, false);
    }

    public void setPaused(boolean value){
        put(KEY_FLAG_SERVER_PAUSED, value);
    }

}
