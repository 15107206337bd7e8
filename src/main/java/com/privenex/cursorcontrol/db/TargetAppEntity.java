package com.privenex.cursorcontrol.db;

import com.privenex.taflib.helpers.LogHelper;

/**
 * Holds one TargetApp row; id stays 0 until add assigns it.
 */
public class TargetAppEntity implements Cloneable {
	
    public static String TAG = TargetAppEntity.class.getSimpleName();

    public static int LIST_TYPE_ACTIVATION = 0;
    public static int LIST_TYPE_EXCEPTION = 1;

    public static boolean DEFAULT_ENABLED = false;
    public static boolean DEFAULT_EXCLUDED = false;
    public static int DEFAULT_LIST_TYPE = LIST_TYPE_ACTIVATION;
    public static boolean DEFAULT_USE_CUSTOM_SETTINGS = false;

    private int mId;
    private String mPackage;
    private boolean mEnabled;
    private int mListType;
    private boolean mUseCustomSettings;
    private boolean mExcluded;

    public TargetAppEntity() {
        init();
    }

    public TargetAppEntity(String pckg){
        init();
        mPackage = pckg;
    }

    public TargetAppEntity(String pckg, boolean enabled){
        init();
        mPackage = pckg;
        mEnabled = enabled;
    }

    public TargetAppEntity(String pckg, int type, boolean enabled){
        init();
        mPackage = pckg;
        mListType = type;
        // The flag goes to mEnabled for activation lists and to mExcluded for exception lists. For
        // example, (pkg, 1, true) gives excluded true and enabled false. Other types keep both
        // defaults.
        if(type == LIST_TYPE_ACTIVATION) {
            mEnabled = enabled;
        }else if(type == LIST_TYPE_EXCEPTION) {
            mExcluded = enabled;
        }
    }


    
    private void init(){
        // Package starts as an empty string rather than null.
        mPackage = "";
        mEnabled = DEFAULT_ENABLED;
        mExcluded = DEFAULT_EXCLUDED;
        mListType = DEFAULT_LIST_TYPE;
        mUseCustomSettings = DEFAULT_USE_CUSTOM_SETTINGS;
    }

    public void setId(int id){
        mId = id;
    }

    public int getId(){
        return mId;
    }
    public void setPackage(String pckg){
        mPackage = pckg;
    }

    public String getPackage(){
        return mPackage;
    }
    public void setEnabled(boolean enabled){
        mEnabled = enabled;
    }

    public boolean getEnabled(){
        return mEnabled;
    }

    public void setExcluded(boolean excluded){
        mExcluded = excluded;
    }

    public boolean getExcluded(){
        return mExcluded;
    }

    public void setListType(int type){
        mListType = type;
    }

    public int getListType(){
        return mListType;
    }

    public boolean getUseCustomSettings(){
        return mUseCustomSettings;
    }

    public void setUseCustomSettings(boolean useCustomSettings){
        mUseCustomSettings = useCustomSettings;
    }

    @Override
    public TargetAppEntity clone(){
    	// Shallow copy; if cloning throws, the same instance is returned instead.
    	TargetAppEntity copy = this;
		try
		{
			copy = (TargetAppEntity)super.clone();
		}
		catch (Exception e)
		{
			LogHelper.logx(e);
		}
		return copy;    	
    }
}
