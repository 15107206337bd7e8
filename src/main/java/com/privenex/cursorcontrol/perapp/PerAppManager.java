/*
 * Tracks which app is in the foreground and moves the cursor server into the state that app's
 * stored entry asks for. onRunningAppChanged looks up a newly seen package in TargetAppDB and
 * caches the entity and window bounds. It then pauses, resumes, activates or deactivates the
 * server, or has it refresh preferences, depending on whether global activation is on. The query
 * methods and getApp read that cached entity, so they reflect the last package handled. release
 * clears the cache so the next call is handled again even if the package repeats.
 */
package com.privenex.cursorcontrol.perapp;

import android.content.Context;
import android.graphics.Rect;

import com.privenex.cursorcontrol.db.TargetAppDB;
import com.privenex.cursorcontrol.db.TargetAppEntity;
import com.privenex.cursorcontrol.server.Server;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.types.Size;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PerAppManager  {

    private List<String> mLauncherPackages;
    /**
     * Prefixes matched by isPausingPackage; loadPackages seeds it with the system UI package.
     */
    private List<String> mPausingPackages;

    private TargetAppEntity mEntity;

    private Context mContext;
    private Server mServer;

    /**
     * Starts as an empty string rather than null so the equals call in onRunningAppChanged needs
     * no null check; release resets it the same way.
     */
    private String mLastPackageName = "";
    /**
     * Full-screen size until the first new package arrives, after which it holds whatever bounds
     * the caller passed with that package.
     */
    private Rect mWindowBounds;

    public static String TAG = PerAppManager.class.getSimpleName();

    public PerAppManager(Context context, Server server) {

        mContext = context;
        mServer = server;

        loadPackages();
        
        Size size = DisplayHelper.getScreenSize(mContext);
        mWindowBounds = new Rect(0, 0, size.width, size.height);

    }

    public boolean isAppContext(){
        // False both when the package has no DB row and after release, since either leaves mEntity
        // null.
        return (mEntity != null && mEntity.getUseCustomSettings());
    }

    public boolean isAppActivation(){
        return (mEntity != null && mEntity.getEnabled());
    }

    public boolean isAppAllowed(){
        return (mEntity != null);
    }

    public TargetAppEntity getApp(){
        return mEntity;
    }

    public void release(){
        mLastPackageName = "";
        mEntity = null;
    }

    public Rect getWindowBounds(){
        return mWindowBounds;
    }


  /**
   * Returns true only when the package differs from the last one handled; a repeated package
   * returns false and makes no server calls. Null and the system UI package are ignored, so the
   * cached entity still describes the app underneath.
   */
  public boolean onRunningAppChanged(String packageName, Rect bounds) {

      boolean res = false;
        LogHelper.log(TAG, "onRunningAppChanged "+packageName+" "+bounds);

      if(packageName==null || packageName.equals("com.android.systemui"))
          return res;

      LogHelper.log(TAG, "mLastPackageName "+mLastPackageName);
      if (!mLastPackageName.equals(packageName)) {
          res = true;
          mLastPackageName = packageName;
          mWindowBounds = bounds;

          // Null when the package has no row.
          TargetAppEntity entity = TargetAppDB.getOneByPackage(packageName);
          mEntity = entity;

          if(entity!=null)
             LogHelper.log(TAG, " entity enabled "+entity.getEnabled());

         // In global mode, listed apps are exceptions. An excluded entry pauses a cursor that is
         // currently resumed. Any other listed entry, including an excluded one while already
         // paused, only refreshes preferences.
         if(mServer.flags().isGlobalActivation()){
                if(entity!=null){
                    if(entity.getExcluded() && mServer.flags().isResumed())
                        mServer.pauseAction();
                    else
                        mServer.updatePrefs();
                }
                else{
                    // package not specified in the exception list, restore cursor from pause state.
                    if(mServer.flags().isPaused())
                        mServer.resumeAction();
                }
          }
          else{
            // Example: the entry is enabled and the server is activated but paused, so the first
            // test fails and resumeAction runs. A disabled entry also falls through to
            // updatePrefs.
            if(entity!=null) {
                if(entity.getEnabled() && !mServer.flags().isActivated())
                    mServer.activateAction();
                else if(entity.getEnabled() && !mServer.flags().isResumed())
                    mServer.resumeAction();
                else
                    mServer.updatePrefs();
            }
            else{
                // An unlisted app in per-app mode turns the cursor off if it was on.
                if(mServer.flags().isActivated())
                    mServer.deactivateAction();
            }
          }
      }
      return res;

  }

    private void loadPackages() {
        mPausingPackages = new ArrayList<>();
        mLauncherPackages = new ArrayList<>();
        for (String pkg : PackageHelper.getLauncherApps(mContext)) {
            mLauncherPackages.add(pkg);
        }

        mPausingPackages.add("com.android.systemui");
    }

    /**
     * Matches by prefix, so "com.android.systemui.x" counts as pausing. Null gives false, and the
     * loop stops at the first match.
     */
    private boolean isPausingPackage(String package_) {

        boolean res = false;
        if(package_ != null){
            boolean found = false;
            Iterator<String> iter = mPausingPackages.iterator();
            while(iter.hasNext() && !found){

                if(package_.startsWith(iter.next())){
                    found = true;
                    res = true;
                }
            }
        }
        return res;
    }

}
