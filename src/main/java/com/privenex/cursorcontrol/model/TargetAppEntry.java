/*
 * Wraps a stored TargetAppEntity with its app label, which is looked up once when the entry is
 * built, and its icon, which is fetched from PackageHelper on each request. A selection flag is
 * kept in memory only.
 */
package com.privenex.cursorcontrol.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.privenex.cursorcontrol.db.TargetAppEntity;
import com.privenex.taflib.helpers.PackageHelper;

public class TargetAppEntry {
    private boolean mSelected;
    private String mAppTitle;
    TargetAppEntity mTargetAppEntity;
    private Context mContext;

    /**
     * Leaves the title as an empty string and sets no entity or context.
     */
    public TargetAppEntry() {
        init();
    }


    public TargetAppEntry(Context context, TargetAppEntity entity) {
        init();
        mContext = context;
        mTargetAppEntity = entity;
        // The label is captured here only, and setEntity does not update it.
        mAppTitle = PackageHelper.getAppLabel(context, entity.getPackage());
    }

    private void init() {
        mSelected = false;
        mAppTitle= "";
    }

    public void setEntity(TargetAppEntity entity){
        mTargetAppEntity  = entity;
    }

    public TargetAppEntity getEntity(){
        return mTargetAppEntity;
    }

    public String getAppTitle(){
        return mAppTitle;
    }

    /**
     * Not cached, so the icon is looked up again on each call, for example each time the adapter
     * binds the row.
     */
    public Drawable getAppIcon(){
        return PackageHelper.getAppIcon(mContext, mTargetAppEntity.getPackage());
    }






    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean getSelected() {
        return mSelected;
    }


}
