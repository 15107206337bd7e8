/*
 * Shows the stored target apps as rows in a RecyclerView and writes row actions back to
 * TargetAppDB. Each row shows the app's label and icon plus a state button, whose icon and tint
 * depend on whether ServerManager reports global activation. Tapping the state button flips the
 * entity's enabled or excluded flag, saves it and redraws the list. Long-pressing a row opens a
 * context menu whose remove action deletes the entity from the database and from the list. Tapping
 * the row opens PerAppSettingsActivity for that app's package. The adapter holds its activity
 * through a weak reference, and each holder holds the adapter the same way.
 */
package com.privenex.cursorcontrol.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.cursorcontrol.AppController;
import com.privenex.cursorcontrol.R;
import com.privenex.cursorcontrol.db.TargetAppDB;
import com.privenex.cursorcontrol.db.TargetAppEntity;
import com.privenex.cursorcontrol.model.TargetAppEntry;
import com.privenex.cursorcontrol.perapp.PerAppSettingsActivity;
import com.privenex.cursorcontrol.server.ServerManager;
import com.privenex.cursorcontrol.utils.UiUtil;
import com.privenex.taflib.helpers.ThemeHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TargetAppsAdapter extends RecyclerView.Adapter< TargetAppsAdapter.RecyclerViewHolder> {
    AppController mAppController;
    public static String TAG = TargetAppsAdapter.class.getSimpleName();
    private List<TargetAppEntry> mData;

    /**
     * Held weakly so the adapter does not keep the activity alive; binding and context menu
     * creation return early once it has been collected.
     */
    private WeakReference<Activity> mActivityPtr;
    /**
     * Application context taken once at construction; holders copy it and use it to start the
     * per-app settings screen.
     */
    private Context mContext;

    public TargetAppsAdapter(Activity activity) {
        mActivityPtr = new WeakReference<Activity>(activity);
        mContext = activity.getApplicationContext();
        mData = new ArrayList<>();
    }

    /**
     * Returns null instead of throwing for an out-of-range index, so a stale position such as -1
     * (RecyclerView.NO_POSITION) from a holder's click yields null.
     */
    public TargetAppEntry getItem(int index) {
        if (index >= 0 && index < mData.size()) {
            return mData.get(index);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int index) {

        // With the activity gone, the row is left showing whatever it held before, since the theme
        // colours cannot be resolved.
        Activity activity = mActivityPtr.get();
        if (activity == null) {
            return;
        }
        TargetAppEntry item = mData.get(index);

        // The row index is stored on the state button so its click listener can tell which entry
        // to toggle without holding the entry itself.
        holder.stateIcon.setTag(index);
        holder.appName.setText(item.getAppTitle());
        holder.appIcon.setImageDrawable(item.getAppIcon());

        // The three tints are read from the activity theme on every bind, so rows follow the
        // current theme.
        int colorEnabled = ThemeHelper.getColor(activity, R.attr.tintAppEnabled);
        int colorDisabled = ThemeHelper.getColor(activity, R.attr.tintAppDisabled);
        int colorExcluded = ThemeHelper.getColor(activity, R.attr.tintAppExcluded);
        int globalListType;

        // The flag shown follows the global mode. When activated, rows show the exclusion icon
        // tinted by getExcluded; otherwise they show the enable icon tinted by getEnabled.
        if(ServerManager.isGloballyActivated()) {
            globalListType = TargetAppEntity.LIST_TYPE_EXCEPTION;
        }else{
            globalListType = TargetAppEntity.LIST_TYPE_ACTIVATION;
        }

        // The same drawable is used for both states, and only the tint tells them apart, e.g. an
        // enabled app gets tintAppEnabled and a disabled one tintAppDisabled.
        if(globalListType == TargetAppEntity.LIST_TYPE_ACTIVATION) {
            if (item.getEntity().getEnabled()) {
                Drawable drawable = UiUtil.tintIcon(activity, R.drawable.ic_enable_app, colorEnabled);
                holder.stateIcon.setImageDrawable(drawable);
            } else {
                Drawable drawable = UiUtil.tintIcon(activity, R.drawable.ic_enable_app, colorDisabled);
                holder.stateIcon.setImageDrawable(drawable);
            }
        } else if(globalListType == TargetAppEntity.LIST_TYPE_EXCEPTION) {
            if (item.getEntity().getExcluded()) {
                Drawable drawable = UiUtil.tintIcon(activity, R.drawable.ic_exclude_app, colorExcluded);
                holder.stateIcon.setImageDrawable(drawable);
            } else {
                Drawable drawable = UiUtil.tintIcon(activity, R.drawable.ic_exclude_app, colorDisabled);
                holder.stateIcon.setImageDrawable(drawable);
            }
        }

    }


    /**
     * The list it already shows keeps its rows. Otherwise the current list is cleared first, so a
     * null argument leaves the adapter empty, and the view is told. Any other list is kept by
     * reference, and later removals change it.
     */
    public void setData(final List<TargetAppEntry> data){
        if (data != mData) mData.clear();
        if (data == null){
            notifyDataSetChanged();
            return;
        }

        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Activity activity = mActivityPtr.get();
        // Inflated against the parent for its layout params but not attached, because RecyclerView
        // attaches the row itself.
        View v = LayoutInflater.from(activity)
                .inflate(R.layout.row_target_app,
                        viewGroup,
                        false);

        return new RecyclerViewHolder(v, this);
    }


    @Override
    public int getItemCount() {
        return mData.size();
    }



    /**
     * Deletes the database row before removing the list element, and does nothing for an index
     * getItem rejects.
     */
    private void deleteItem(int index){
        TargetAppEntry item = getItem(index);
        if(item != null){
            TargetAppDB.delete(item.getEntity());
            mData.remove(index);
            notifyDataSetChanged();
        }
    }

    /**
     * Uses the same global-mode test as onBindViewHolder, so the flag that is flipped is the one
     * the tapped icon shows. The change is saved through TargetAppDB.update, then every row is
     * rebound.
     */
    private void toggleEnableItem(int index){
        TargetAppEntity entity = getItem(index).getEntity();

        if(ServerManager.isGloballyActivated()){
            entity.setExcluded(!entity.getExcluded());
        }else{
            entity.setEnabled(!entity.getEnabled());
        }

        TargetAppDB.update(entity);
        notifyDataSetChanged();
    }





    static class RecyclerViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        public static String TAG = RecyclerViewHolder.class.getSimpleName();

        private Context mContext;
        /**
         * Weak reference to the adapter, so each listener below checks for null before acting.
         */
        private WeakReference<TargetAppsAdapter> mAdapterPtr;
        public ImageView appIcon;
        public TextView appName;
        public ImageButton stateIcon;



        public RecyclerViewHolder(View v, TargetAppsAdapter adapter) {
            super(v);
            mAdapterPtr = new WeakReference<TargetAppsAdapter>(adapter);
            mContext = adapter.mContext.getApplicationContext();

            // Theme attribute resolved against the activity so the row gets the platform's press
            // feedback background.
            int resId = ThemeHelper.getResourceId(adapter.mActivityPtr.get(), android.R.attr.selectableItemBackground);
            v.setBackgroundResource(resId);
            v.setClickable(true);


            v.setOnCreateContextMenuListener(this);
            v.setOnClickListener(this);

            appIcon = (ImageView) v.findViewById(R.id.app_icon);
            appName = (TextView) v.findViewById(R.id.app_name);
            stateIcon = (ImageButton) v.findViewById(R.id.state_icon);


            stateIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TargetAppsAdapter adapter = mAdapterPtr.get();
                    if(adapter != null) {
                        // Reads the index stored by onBindViewHolder from the button's tag.
                        adapter.toggleEnableItem((Integer) view.getTag());
                    }
                }
            });
        }


        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            TargetAppsAdapter adapter = mAdapterPtr.get();
            if(adapter == null){
                return;
            }

            if(adapter.mActivityPtr.get() == null){
                return;
            }

            // Each menu item gets its own listener, so selections are handled here by the holder
            // and not by the activity.
            adapter.mActivityPtr.get().getMenuInflater().inflate(R.menu.context_menu_target_apps, menu);

            for (int i = 0; i < menu.size(); ++i) {
                MenuItem item = menu.getItem(i);
                item.setOnMenuItemClickListener(mOnMyActionClickListener);
            }
        }


        private final MenuItem.OnMenuItemClickListener mOnMyActionClickListener = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                TargetAppsAdapter adapter = mAdapterPtr.get();
                if(adapter == null){
                    return false;
                }

                boolean result = false;
                // The position is read when the item is clicked, so it reflects the row's place in
                // the list at that moment.
                int index = getAdapterPosition();
                switch (item.getItemId()) {

                    // Only the remove action is handled. Any other item returns false, which lets
                    // normal menu handling continue.
                    case R.id.action_remove:
                        adapter.deleteItem(index);
                        result = true;
                        break;
                }
                return result;
            }
        };

        @Override
        public void onClick(View v) {
            TargetAppsAdapter adapter = mAdapterPtr.get();
            if(adapter == null){
                return;
            }

            // getItem returns null for a stale or unknown position, in which case nothing is
            // launched.
            TargetAppEntry targetApp = adapter.getItem(getAdapterPosition());
            Intent intent;
            if (targetApp != null) {
                intent = new Intent(mContext, PerAppSettingsActivity.class);
                intent.putExtra(PerAppSettingsActivity.KEY_TARGET_APP, targetApp.getEntity().getPackage());
                // NEW_TASK is needed because the activity is started from an application context,
                // not from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }


    }

}
