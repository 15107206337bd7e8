package com.privenex.cursorcontrol.main;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.privenex.cursorcontrol.App;
import com.privenex.cursorcontrol.AppController;
import com.privenex.cursorcontrol.db.TargetAppDB;
import com.privenex.cursorcontrol.db.TargetAppEntity;
import com.privenex.cursorcontrol.model.TargetAppEntry;
import com.privenex.cursorcontrol.server.ServerManager;
import com.privenex.taflib.helpers.PackageHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads the target apps off the UI thread. It returns one group, then the other, each sorted by
 * app label.
 */
public class TargetAppsLoader extends AsyncTaskLoader<List<TargetAppEntry>> {
    private final static String TAG = TargetAppsLoader.class.getSimpleName();


    private List<TargetAppEntry> mEntries;
    AppController mAppController;

    Context mContext;
    /**
     * Labels are looked up on every comparison, so sorting n apps costs roughly 2·n·log n label
     * lookups. Order follows the default locale's collation.
     */
    private static final Comparator<TargetAppEntity> ALPHA_COMPARATOR  = new Comparator<TargetAppEntity>() {
        private final Collator sCollator = Collator.getInstance();
        @Override
        public int compare(TargetAppEntity o1, TargetAppEntity o2) {
            String s1 = PackageHelper.getAppLabel(App.getContext(), o1.getPackage());
            String s2 = PackageHelper.getAppLabel(App.getContext(), o2.getPackage());
            return sCollator.compare(s1, s2);
        }
    };

    public TargetAppsLoader(Context context) {
        super(context);
        mContext  = context.getApplicationContext();
    }

    /* Runs on a worker thread */
    @Override
    public List<TargetAppEntry> loadInBackground() {
        List<TargetAppEntity> leftApps;
        List<TargetAppEntity> rightApps;


        // When globally activated, excluded apps come first, then included ones. Otherwise enabled
        // apps come first, then disabled ones. The groups are sorted separately, so the first group
        // always stays on top whatever the names.
        if(!ServerManager.isGloballyActivated()){
            leftApps = TargetAppDB.getEnabledApps();
            rightApps = TargetAppDB.getDisabledApps();
        }else{
            leftApps = TargetAppDB.getExcludedApps();
            rightApps = TargetAppDB.getIncludedApps();
        }



        List<TargetAppEntry> entries = new ArrayList<>();
        Collections.sort(leftApps, ALPHA_COMPARATOR);
        Collections.sort(rightApps, ALPHA_COMPARATOR);

        for(TargetAppEntity entity : leftApps){
            entries.add(new TargetAppEntry(mContext, entity));
        }

        for(TargetAppEntity entity : rightApps){
            entries.add(new TargetAppEntry(mContext, entity));
        }

        return entries;
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(List<TargetAppEntry> entries) {
        if (isReset() && entries != null) {
            // An async query came in while the loader is reset
            releaseResources(entries);
            return;
        }
        // The previous list is released only after the new one is delivered. It is not released
        // when onStartLoading re-delivers the same list.
        List<TargetAppEntry> oldApps = mEntries;
        mEntries = entries;

        if (isStarted()) {
            super.deliverResult(entries);
        }

        if (oldApps != null && oldApps != entries) {
            releaseResources(oldApps);
        }
    }

    /**
     * Starts an asynchronous load of the list data. When the result is ready the callbacks
     * will be called on the UI thread. If a previous load has been completed and is still
     * valid the result may be passed to the callbacks immediately.
     *
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        // A cached list is shown at once. A fresh load runs only when content changed or nothing
        // is cached yet.
        if (mEntries != null) {
            deliverResult(mEntries);
        }

        if (takeContentChanged() || mEntries == null) {
            forceLoad();
        }


    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        if (mEntries != null) {
            releaseResources(mEntries);
            mEntries = null;
        }

    }

    @Override
    public void onCanceled(List<TargetAppEntry> entries) {
        super.onCanceled(entries);
        releaseResources(entries);
    }

    private void releaseResources(List<TargetAppEntry> data) {

    }

    @Override
    public void forceLoad() {
        super.forceLoad();
    }
}
