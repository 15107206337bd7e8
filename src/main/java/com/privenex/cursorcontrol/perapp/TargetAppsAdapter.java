/*
 * Backs a RecyclerView list of target apps: each row shows the app's label and icon and a state
 * icon. In global mode the state icon shows and toggles the exclusion flag; otherwise it shows and
 * toggles the enabled flag. Tapping the state icon flips that flag in TargetAppDB. Tapping the row
 * opens PerAppSettingsActivity for the package, and the context menu's remove action deletes the
 * DB row and the list entry. The adapter holds its activity weakly, and view holders reach the
 * adapter through weak references.
 */
package com.privenex.cursorcontrol.perapp;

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

import com.privenex.cursorcontrol.R;
import com.privenex.cursorcontrol.db.TargetAppDB;
import com.privenex.cursorcontrol.db.TargetAppEntity;
import com.privenex.cursorcontrol.model.TargetAppEntry;
import com.privenex.cursorcontrol.server.ServerManager;
import com.privenex.cursorcontrol.utils.UiUtil;
import com.privenex.taflib.helpers.ThemeHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

 public class TargetAppsAdapter extends RecyclerView.Adapter<TargetAppsAdapter.RecyclerViewHolder> {

     public static String TAG = TargetAppsAdapter.class.getSimpleName();

     private List<TargetAppEntry> mData;

    /**
     * Weak, so the adapter does not keep the activity alive; binding and the context menu skip
     * their work once it is gone.
     */
    private WeakReference<Activity> mActivityPtr;
    private Context mContext;

    public TargetAppsAdapter(Activity activity) {
        mActivityPtr = new WeakReference<>(activity);
        // Application context, so holders that start activities with it must add
        // FLAG_ACTIVITY_NEW_TASK.
        mContext = activity.getApplicationContext();
        this.mData = new ArrayList<>();
    }
    public TargetAppEntry getItem(int position) {

        TargetAppEntry item = null;

        // Out-of-range positions, including -1, return null instead of throwing.
        if (position >= 0 && position < getItemCount())
            item = mData.get(position);

        return item;
    }

    /**
     * Linear scan that returns the first matching index. Example: for packages [a, b], "b" gives 1
     * and "c" gives -1.
     */
    public int  getItemPosition(String pkg) {

        int position=0;
        while(position<mData.size()){
            if(mData.get(position).getEntity().getPackage().equals(pkg))
                return position;
            position++;

        }

        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {

        // If the activity is gone, the recycled row keeps its previous content.
        Activity activity = mActivityPtr.get();
        if (activity != null) {

            TargetAppEntry item = this.mData.get(position);

            // The bind-time position is read back by the state icon's click handler. Every change
            // below calls notifyDataSetChanged, which rebinds all rows and keeps these tags
            // current.
            holder.stateIcon.setTag(position);

            holder.appName.setText(item.getAppTitle());
            holder.appIcon.setImageDrawable(item.getAppIcon());

            int colorOn = ThemeHelper.getColor(activity, R.attr.tintAppEnabled );
            int colorOff = ThemeHelper.getColor(activity, R.attr.tintAppDisabled );
            int colorExcluded = ThemeHelper.getColor(activity, R.attr.tintAppExcluded );

            Drawable drawable;
            // global activation
            int listType;
            // The mode is read on each bind, so a mode change shows at the next rebind.
            if(ServerManager.isGloballyActivated())
                listType = TargetAppEntity.LIST_TYPE_EXCEPTION;
            else
                listType = TargetAppEntity.LIST_TYPE_ACTIVATION;


            if(listType == TargetAppEntity.LIST_TYPE_ACTIVATION){
                if(item.getEntity().getEnabled()) {
                    drawable = UiUtil.tintIcon(activity, R.drawable.ic_enable_app, colorOn);
                    holder.stateIcon.setImageDrawable(drawable);
                }
                else {
                    drawable = UiUtil.tintIcon(activity, R.drawable.ic_enable_app, colorOff);
                    holder.stateIcon.setImageDrawable(drawable);
                }
            }
            else if(listType == TargetAppEntity.LIST_TYPE_EXCEPTION){
                if(item.getEntity().getExcluded()) {
                    drawable = UiUtil.tintIcon(activity, R.drawable.ic_exclude_app, colorExcluded);
                    holder.stateIcon.setImageDrawable(drawable);
                }
                else {
                    drawable = UiUtil.tintIcon(activity, R.drawable.ic_exclude_app, colorOff);
                    holder.stateIcon.setImageDrawable(drawable);
                }
            }
        }

    }

    /**
     * Keeps the given list itself, not a copy. deleteItem later removes entries from that same
     * list object. The list it already shows keeps its rows; null empties it.
     */
    public void setData(List<TargetAppEntry> data) {

        // The reference check matters: clearing when data is the current list would empty the very
        // list being set.
        if (data != this.mData) this.mData.clear();

        if(data!=null) {
            this.mData = data;
        }
        notifyDataSetChanged();
    }

    @Override
    public TargetAppsAdapter.RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mActivityPtr.get()).inflate(R.layout.row_target_app, viewGroup, false);
        return new RecyclerViewHolder(view, this);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }


    static class RecyclerViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener, View.OnCreateContextMenuListener {

        private Context mContext;
        public static String TAG = RecyclerViewHolder.class.getSimpleName();

        public ImageView appIcon;
        public TextView appName;

        public ImageButton stateIcon;

        private WeakReference<TargetAppsAdapter> mAdapterPtr;

         public RecyclerViewHolder(View view, TargetAppsAdapter adapter)  {
            super(view);


            mAdapterPtr = new WeakReference<>(adapter);
            mContext = adapter.mContext.getApplicationContext();

            // selectableItemBackground gives the row the theme's press feedback.
            view.setBackgroundResource(ThemeHelper.getResourceId(adapter.mActivityPtr.get(), android.R.attr.selectableItemBackground));
            view.setClickable(true);

            view.setOnCreateContextMenuListener(this);
               view.setOnClickListener(this);

            appIcon = (ImageView) view.findViewById(R.id.app_icon);
            appName = (TextView) view.findViewById(R.id.app_name);

            stateIcon = (ImageButton) view.findViewById(R.id.state_icon);
               stateIcon.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       TargetAppsAdapter adapter =  mAdapterPtr.get();
                       if (adapter != null) {
                           // The tag is the Integer set in onBindViewHolder, unboxed by this cast.
                           adapter.toggleEnableItem((int) v.getTag());
                       }
                   }
               });

        }


        private final MenuItem.OnMenuItemClickListener mOnMyActionClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean res = false;

                TargetAppsAdapter adapter =  mAdapterPtr.get();
                if (adapter != null) {

                    res = true;
                    // getAdapterPosition can be -1 while the layout is changing; getItem then
                    // returns null and deleteItem does nothing.
                    int position = getAdapterPosition();

                    int id = item.getItemId();

                    switch (id) {
                        case R.id.action_remove:
                            adapter.deleteItem(position);
                            break;
                        default:
                            res = false;
                    }
                }
                return res;
            }

        };


        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            TargetAppsAdapter adapter =  mAdapterPtr.get();
            if (adapter != null) {
                if(adapter.mActivityPtr.get()==null)
                    return;
                adapter.mActivityPtr.get().getMenuInflater().inflate(R.menu.context_menu_target_apps, menu);
                // The listener goes on every inflated item. Only action_remove is handled; any
                // other item returns false.
                for (int i = 0, n = menu.size(); i < n; i++) {
                    menu.getItem(i).setOnMenuItemClickListener(mOnMyActionClickListener);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // A -1 position yields no item, so nothing opens.
            int position = getAdapterPosition();

            TargetAppsAdapter adapter =  mAdapterPtr.get();
            if (adapter != null) {
                TargetAppEntry item = adapter.getItem(position);
                if (item != null) {
                    // open the per-app settings screen
                      Intent intent = new Intent(mContext, PerAppSettingsActivity.class);
                    intent.putExtra(PerAppSettingsActivity.KEY_TARGET_APP, item.getEntity().getPackage());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    mContext.startActivity(intent);
                }
            }

        }
    }


    private void deleteItem(int position) {
        TargetAppEntry item = getItem(position);
        if(item!=null) {
            // Removes from mData, which may be the caller's own list because setData keeps the
            // list it is given.
            TargetAppDB.delete(TargetAppDB.getOne(item.getEntity().getId()));
            mData.remove(position);
            // A full refresh rebinds every row so the position tags behind the removed row are
            // renumbered.
            notifyDataSetChanged();
        }
    }

    private void toggleEnableItem(int position) {
        TargetAppEntry targetAppEntry = getItem(position);

        if(targetAppEntry!=null) {
            TargetAppEntity entity = targetAppEntry.getEntity();

            // The entity is changed in place, so the list entry shows the new state on rebind.
            // Example: in per-app mode an entry with enabled false becomes true and is written
            // back.
            if(ServerManager.isGloballyActivated()){
                entity.setExcluded( ! targetAppEntry.getEntity().getExcluded() );
            }
            else
                entity.setEnabled( ! targetAppEntry.getEntity().getEnabled() );

            TargetAppDB.update(entity);

            notifyDataSetChanged();

        }

    }

}
