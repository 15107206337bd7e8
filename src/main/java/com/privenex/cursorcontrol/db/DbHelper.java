package com.privenex.cursorcontrol.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
	
	public static String TAG = DbHelper.class.getSimpleName();
	
	 // Database Version
   public  static final int DATABASE_VERSION = 1;

   // Database Name
   public  static final String DATABASE_NAME = "cursorcontrol";

	//single instance of the class 
	private static DbHelper sInstance;	
	private Context mContext;
	
	/**
	 * Synchronized so that concurrent first calls create only one helper.
	 */
	public static synchronized DbHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DbHelper(context);
	    }
		return sInstance; 
	}

	private DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}
	

	@Override
	//execute 1 time only
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet.
		db.execSQL(TargetAppDB.getCreateQuery());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrade work goes to the table only when the version increases.
		if(newVersion > oldVersion){
			TargetAppDB.onUpgrade(db, oldVersion, newVersion);
		}	  
	}
	
	
}
