package com.privenex.cursorcontrol.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privenex.cursorcontrol.App;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to per-app rows. Every static method locks on TargetAppDB.class, so calls from different
 * threads run one at a time.
 */
public class TargetAppDB {
    public static String TAG = TargetAppDB.class.getSimpleName();

    public static final String TABLE_NAME = "TargetApp";

    // Table columns
    private static final String COL_ID = "id";
    private static final String COL_PACKAGE = "package";
    private static final String COL_ENABLED = "enabled";
    private static final String COL_LIST_TYPE = "listType";
    private static final String COL_USE_CUSTOM_SETTINGS =  "useCustomSettings";
    private static final String COL_EXCLUDED =  "excluded";

    private SQLiteDatabase mDB;
    private Context mContext;


    /**
     * Holder class: the instance is built lazily and thread-safely on first access to Loader.
     */
    private static class Loader{
        private static final TargetAppDB INSTANCE = new TargetAppDB();
    }

    public static TargetAppDB getInstance(Context context) {
        // we ensure that all parameters are updated since the db is a singleton
        TargetAppDB db = Loader.INSTANCE;
        // There is one shared instance, so each call replaces the context seen by all earlier
        // callers.
        db.setContext(context);
        return db;
    }

    public void setContext(Context context){
        mContext = context;
    }
    
    //table name
    public static String getTableName(){
        return TABLE_NAME;
    }

    //table columns
    public static String[] getColumns(){
        // This order differs from the create statement. That is harmless because readCursor looks
        // columns up by name.
        return new String[]{ COL_ID, COL_PACKAGE, COL_ENABLED, COL_EXCLUDED, 
                            COL_LIST_TYPE, COL_USE_CUSTOM_SETTINGS
                             };
    }

   //creation query
    public static String getCreateQuery(){
        // id is INTEGER PRIMARY KEY, an alias of the rowid, so SQLite assigns it on insert.
        // Booleans are stored as 0/1 integers. package has no uniqueness constraint.
        return "CREATE TABLE " + TABLE_NAME + "("
            + COL_ID + " INTEGER PRIMARY KEY,"
            + COL_PACKAGE + " TEXT,"
            + COL_ENABLED + " INTEGER,"
            + COL_EXCLUDED + " INTEGER,"
            + COL_LIST_TYPE + " INTEGER,"
            + COL_USE_CUSTOM_SETTINGS + " INTEGER"
        + ")";
    }
    
    //called on table update
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    
    // Adding new record
    public static synchronized void add(TargetAppEntity obj) {
        try{
    		// insert returns -1 when it fails, and that value becomes the entity id. A thrown
    		// exception is only logged and leaves the id unchanged. The int cast truncates row ids
    		// above Integer.MAX_VALUE.
    		long id = App.getDbHelper().getWritableDatabase().insert(TABLE_NAME, null,
                    getContentValues(obj));
            obj.setId((int) id);
    	}catch(Exception e){
    		LogHelper.logx(e);
    	}
    }

    // Getting One record
    public static synchronized TargetAppEntity getOne(int id) {
        // Selection arguments are strings; the INTEGER affinity of id makes "5" match a stored 5.
        // Returns null when no row matches.
        Cursor cursor = App.getDbHelper().getReadableDatabase().query(TABLE_NAME,
                null, COL_ID + "=?",
                new String[]{id + ""}, null, null, null, null);

        TargetAppEntity obj = null;
        if (cursor.moveToFirst()) {
            obj = new TargetAppEntity();
            readCursor(cursor, obj);
        } 
        cursor.close();
        
        return obj;
    }
    
    // Getting One record
    public static synchronized TargetAppEntity getOneByPackage(String packageName) {
        // package is not unique, so this returns the first matching row, or null.
        return getOne(COL_PACKAGE, packageName);
    }
    
    
    // Getting One record
    public static synchronized TargetAppEntity getOne(String col, String value) {
        // col is concatenated into the SQL, so it must be a column name; only value is bound.
        Cursor cursor = App.getDbHelper().getReadableDatabase().query(TABLE_NAME,
                null, col + "=?",
                new String[]{value}, null, null, null, null);

        TargetAppEntity obj = null;
        if (cursor.moveToFirst()) {
            obj = new TargetAppEntity();
            readCursor(cursor, obj);
        } 
        cursor.close();
        
        return obj;
    }
    
    
    // Getting All enabled apps
    public static synchronized List<TargetAppEntity> getEnabledApps() {
        // Returns an empty list, never null, when no row matches; the other list getters behave
        // the same.
        List<TargetAppEntity> objList = new ArrayList<TargetAppEntity>();
        Cursor cursor = App.getDbHelper().getReadableDatabase().query(TABLE_NAME,
                null, COL_ENABLED + "=?",
                new String[]{ LangHelper.boolToInt(true)+""}, null, null, null, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                TargetAppEntity obj = new TargetAppEntity();
                readCursor(cursor, obj);
                objList.add(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return objList;        
    }
    
    // Getting All disabled items
    public static synchronized List<TargetAppEntity> getDisabledApps() {
        List<TargetAppEntity> objList = new ArrayList<TargetAppEntity>();
        
        Cursor cursor = App.getDbHelper().getReadableDatabase().query(TABLE_NAME,
                null, COL_ENABLED + "=?",
                new String[]{ LangHelper.boolToInt(false)+""}, null, null, null, null);

        
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                TargetAppEntity obj = new TargetAppEntity();
                readCursor(cursor, obj);
                objList.add(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return objList;
    }    
    
    // Getting All Excluded apps
    public static synchronized List<TargetAppEntity> getExcludedApps() {
        List<TargetAppEntity> objList = new ArrayList<TargetAppEntity>();
        
        Cursor cursor = App.getDbHelper().getReadableDatabase().query(TABLE_NAME,
                null, COL_EXCLUDED + "=?",
                new String[]{ LangHelper.boolToInt(true)+""}, null, null, null, null);

        
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                TargetAppEntity obj = new TargetAppEntity();
                readCursor(cursor, obj);
                objList.add(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return objList;
    }    
    
    // Getting All included apps
    public static synchronized List<TargetAppEntity> getIncludedApps() {
        List<TargetAppEntity> objList = new ArrayList<TargetAppEntity>();
        
        // Matches rows with excluded 0. Rows written by add always carry 0 or 1 here.
        Cursor cursor = App.getDbHelper().getReadableDatabase().query(TABLE_NAME,
                null, COL_EXCLUDED + "=?",
                new String[]{ LangHelper.boolToInt(false)+""}, null, null, null, null);
        
        
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                TargetAppEntity obj = new TargetAppEntity();
                readCursor(cursor, obj);
                objList.add(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return objList;
    }
    
    
    // Getting All of a list type
    public static synchronized List<TargetAppEntity> getByListType(int type) {
        List<TargetAppEntity> objList = new ArrayList<TargetAppEntity>();
        
        // type is compared as given; the entity defines 0 for activation lists and 1 for exception
        // lists.
        Cursor cursor = App.getDbHelper().getReadableDatabase().query(TABLE_NAME,
                null, COL_LIST_TYPE + "=?",
                new String[]{ type+""}, null, null, null, null);
        
        
        // looping through all rows and adding to dbList
        if (cursor.moveToFirst()) {
            do {
                TargetAppEntity obj = new TargetAppEntity();
                readCursor(cursor, obj);
                objList.add(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return objList;
    }
    
    
    // Getting All Items
    public static synchronized List<TargetAppEntity> getAll() {
        List<TargetAppEntity> objList = new ArrayList<TargetAppEntity>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_NAME;

        Cursor cursor = App.getDbHelper().getReadableDatabase().rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                TargetAppEntity obj = new TargetAppEntity();
                readCursor(cursor, obj);
                objList.add(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return objList;
    }
    
    // Getting items Count
    public static synchronized int getCount() {
        // Gives 0 for an empty table.
        String countQuery = "SELECT  * FROM " + TABLE_NAME;
        Cursor cursor = App.getDbHelper().getReadableDatabase().rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
    
    
    // Updating
    public static synchronized void update(TargetAppEntity obj) {
    	try{
	        
            // Matches by id only. An entity that was never added keeps id 0, and auto-assigned ids
            // start at 1, so nothing changes. Exceptions are logged, not thrown.
            App.getDbHelper().getWritableDatabase().update(TABLE_NAME, getContentValues(obj),
		            COL_ID + " = ?",
		            new String[]{String.valueOf(obj.getId())});
    	}catch (Exception e){
            LogHelper.logx(e);
    	}
    }
    
    // Deleting
    public static synchronized void delete(TargetAppEntity obj) {
        
        // Unlike add and update, delete lets database exceptions reach the caller.
        App.getDbHelper().getWritableDatabase().delete(TABLE_NAME, COL_ID + " = ?",
            new String[]{String.valueOf(obj.getId())});
    }
    
    // Deleting by Id
    public static synchronized void delete(int id) {
        
        App.getDbHelper().getWritableDatabase().delete(TABLE_NAME, COL_ID + " = ?",
            new String[]{String.valueOf(id)});
    }    

    public static synchronized void deleteAll() {
        // A null where clause removes every row.
        App.getDbHelper().getWritableDatabase().delete(TABLE_NAME,null,null);

    }
    
    // Verify if an item is exist 
    public static synchronized boolean exists(String packageName) {
    	
        // True if the package appears under any list type.
        return colExists(COL_PACKAGE, packageName);
        
    }
    
    // Verify if an item is exist 
    public static synchronized boolean colExists(String col, String value) {
        Cursor cursor = App.getDbHelper().getReadableDatabase().query(TABLE_NAME,
                null, col + "=?",
                new String[]{value}, null, null, null);
        
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
        
    }
    
    // Verify if an item is exist 
    public static synchronized boolean exists(int listType, String pckg) {
        // Both list type and package must match, so the same package can sit in each list.
        Cursor cursor = App.getDbHelper().getReadableDatabase().query(TABLE_NAME,
                null, COL_LIST_TYPE + "=? and " +  COL_PACKAGE + "=?",
                new String[]{listType+"", pckg}, null, null, null);
        
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
        
    }
    
    //Read a cursor
    private static void readCursor( Cursor cursor, TargetAppEntity obj ){
        // Columns are found by name, so queries must return every column, as the null projections
        // here do.
        obj.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
        obj.setPackage(cursor.getString(cursor.getColumnIndex(COL_PACKAGE)));
        obj.setEnabled(LangHelper.intToBool(cursor.getInt(cursor.getColumnIndex(COL_ENABLED))));
        obj.setExcluded(LangHelper.intToBool(cursor.getInt(cursor.getColumnIndex(COL_EXCLUDED))));
        obj.setListType(cursor.getInt(cursor.getColumnIndex(COL_LIST_TYPE)));
        obj.setUseCustomSettings(LangHelper.intToBool(cursor.getInt(cursor.getColumnIndex(COL_USE_CUSTOM_SETTINGS))));
    }
    
    //Build the contentValues object from the received data
    private static ContentValues getContentValues(TargetAppEntity anItem){
        // id is left out, so insert gets a fresh rowid and update never changes the key.
        ContentValues values = new ContentValues();
        values.put(COL_PACKAGE, anItem.getPackage());
        values.put(COL_ENABLED, LangHelper.boolToInt(anItem.getEnabled()));
        values.put(COL_EXCLUDED, LangHelper.boolToInt(anItem.getExcluded()));
        values.put(COL_LIST_TYPE, anItem.getListType());
        values.put(COL_USE_CUSTOM_SETTINGS, LangHelper.boolToInt(anItem.getUseCustomSettings()));
        
        return values;
    }
    
    
    
    
}
