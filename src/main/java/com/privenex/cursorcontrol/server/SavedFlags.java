/*
 * Stores two booleans, global activation and server started, in the preferences file named by
 * getSharedPreferencesName, through BasePrefsHelper's getBoolean and put; each reads false when
 * never written. i(ctx) returns one lazily created instance and is synchronized so that concurrent
 * first calls create only one; the ctx passed to later calls is ignored.
 */
package com.privenex.cursorcontrol.server;

import android.content.Context;

import com.privenex.taflib.helpers.BasePrefsHelper;

public class SavedFlags extends BasePrefsHelper{

	
	private static SavedFlags sInstance = null;
	
	public static String TAG = SavedFlags.class.getSimpleName();

	
	public static String SHARED_PREFERENCES_NAME = "SavedFlags";

	public static String KEY_FLAG_SERVER_GLOBAL_ACTIVATION = "flagServerGlobalActivation";
	public static String KEY_FLAG_SERVER_STARTED = "flagServerStarted";
	
	
	 public static synchronized SavedFlags i(Context ctx){
		 if (sInstance ==  null){
			 sInstance = new SavedFlags(ctx);
		 }
		 return sInstance;
	 }

	 
	public SavedFlags(Context ctx){
		super(ctx);
	}
	
	@Override
	protected String getSharedPreferencesName() {
		return SHARED_PREFERENCES_NAME;
	}

	
	 /**
	  * Writes false under both keys rather than removing them.
	  */
	 public void reset(){
		 setGlobalActivation(false);
		 setServerStarted(false);
	 }

	 
	public boolean globalActivation(){
		return getBoolean(KEY_FLAG_SERVER_GLOBAL_ACTIVATION, false);
	}
	
	public void setGlobalActivation(boolean activation){
		put(KEY_FLAG_SERVER_GLOBAL_ACTIVATION, activation);
	}	
	
	public boolean serverStarted(){
		return getBoolean(KEY_FLAG_SERVER_STARTED, false);
	}
	
	public void setServerStarted(boolean started){
		put(KEY_FLAG_SERVER_STARTED, started);
	}
	
}
