/*
 * Shows the saved target apps with two switches, one starting the server and one turning on global
 * activation. A TargetAppsLoader builds the list, and refreshList forces it to reload after the
 * app picker adds apps, after a sticky PerAppListChangeddEvent, or after a server-state preference
 * change. The picker is a DefaultListDialog fed by InstalledAppsFactory. Its selections go through
 * ItemSelectionListenerImp into addApp, which writes to TargetAppDB. The listener objects hold the
 * fragment through weak references; the server-state and ad listeners are registered in onCreate
 * and removed in onDestroy, and ads are wired only when the ads feature is on and the app is not
 * pro.
 */
package com.privenex.cursorcontrol.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.cursorcontrol.App;
import com.privenex.cursorcontrol.AppController;
import com.privenex.cursorcontrol.MainActivity;
import com.privenex.cursorcontrol.R;
import com.privenex.cursorcontrol.ad.AdHelper;
import com.privenex.cursorcontrol.db.TargetAppDB;
import com.privenex.cursorcontrol.db.TargetAppEntity;
import com.privenex.cursorcontrol.events.PerAppListChangeddEvent;
import com.privenex.cursorcontrol.model.TargetAppEntry;
import com.privenex.cursorcontrol.permission.PermissionManager;
import com.privenex.cursorcontrol.pro.ProConfig;
import com.privenex.cursorcontrol.pro.ProHelper;
import com.privenex.cursorcontrol.server.ServerManager;
import com.privenex.cursorcontrol.server.ServerState;
import com.privenex.cursorcontrol.ui.listDialog.DefaultListDialog;
import com.privenex.cursorcontrol.ui.listDialog.Entry;
import com.privenex.cursorcontrol.utils.FeatureUtil;
import com.privenex.cursorcontrol.utils.UiUtil;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.client.AdsClient;
import com.privenex.tafad.client.AdsViewer;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.taflib.helpers.ViewHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MainFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<TargetAppEntry>> {

    public static String TAG = MainFragment.class.getSimpleName();
    /**
     * The one loader id used by initLoader in onActivityCreated, getLoader in refreshList and
     * destroyLoader in onDestroy.
     */
    protected static final int LOADER_ID=1;

    /**
     * Sorts picker entries by title with the default-locale Collator rather than String.compareTo,
     * so "apple" sorts before "Banana" instead of every capitalised title coming first.
     */
    protected  static final Comparator<Entry> ALPHA_COMPARATOR = new Comparator<Entry>() {
        private Collator sCollator = Collator.getInstance();

        @Override
        public int compare(Entry object1, Entry object2) {
            return sCollator.compare(object1.getTitle(), object2.getTitle());
        }
    };

    protected TargetAppsAdapter mAdapter;
    /**
     * Built once in onCreate and reused for every show; onPause only hides it and onDestroy
     * dismisses it.
     */
    protected AppCompatDialog mRequestAccessibilityPermissionDialog;
    protected RecyclerView mListView;

    protected FloatingActionButton mAddBtn;
    protected SwitchCompat mStartBtn;
    protected SwitchCompat mGlobalActivationBtn;
    /**
     * Null until the add button is first tapped; selectApp replaces it with a fresh dialog each
     * time.
     */
    protected DefaultListDialog mInstalledAppsDialog;
    /**
     * These three helpers are created in onCreate and handed to dialogs and ServerState; each
     * keeps the fragment only through a WeakReference.
     */
    protected InstalledAppsFactory mInstalledAppsFactory;
    protected ItemSelectionListenerImp mItemSelectionListener;
    protected ServerStateListener mServerStateListener;

    /**
     * Hidden in initView for non-pro users with few apps; every refreshList call makes it visible
     * again.
     */
    View mGlobalActivationPanel;
    AppController mAppController;
    AdHelper mAdHelper;
    Context mContext;
    /**
     * Created during onCreate on the main thread, so runnables posted from listener callbacks run
     * on the UI thread.
     */
    protected Handler mUiHandler ;
    AdClientListener mAdClientListener ;
    AdsViewer mAdViewer;
    /**************************************************************************
     ******************************* Fragment interface ************************
     **************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Without this flag the fragment's onCreateOptionsMenu is not called.
        setHasOptionsMenu(true);
        // Must be set before the next two constructors, because InstalledAppsFactory and
        // ItemSelectionListenerImp copy outer.mContext when they are built.
        mContext = getActivity();
        mUiHandler = new Handler();

        mInstalledAppsFactory = new InstalledAppsFactory(this);
        mItemSelectionListener = new ItemSelectionListenerImp(this);
        mRequestAccessibilityPermissionDialog = PermissionManager.createRequestAccessibilityPermissionDialog(getActivity());

        mServerStateListener = new ServerStateListener(this);
        // While registered, any change in ServerState preferences reaches onServerStateChanged;
        // onDestroy removes the listener.
        ServerState.i().addPrefsListener(mServerStateListener);

        // The host activity must implement AppController, or this cast throws ClassCastException.
        mAppController = (AppController) getActivity();

        mAdClientListener = new AdClientListener(this);
        mAdHelper = mAppController.adHelper();
        // The viewer is built whatever the ads flag says, because setupAds and onDestroy use it
        // unconditionally.
        mAdViewer = new AdsViewer(mContext, mAdHelper.client());

        // The ad listener is added only for non-pro builds that have ads, while onDestroy removes
        // it in every case.
        if(FeatureUtil.hasAds() && !App.isPro()){
            mAdHelper.client().addListener(mAdClientListener) ;
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.log(TAG, "onCreateView");

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View root = inflater.inflate(R.layout.fragment_main, container, false);
        initView(root);
        return root;
    }

    protected void initView(View root){
        mListView = (RecyclerView) root.findViewById(R.id.list);
        mAddBtn = (FloatingActionButton) root.findViewById(R.id.add);
        mStartBtn = (SwitchCompat) root.findViewById(R.id.start_server);
        mGlobalActivationBtn = (SwitchCompat) root.findViewById(R.id.global_activation);
        mGlobalActivationPanel = root.findViewById(R.id.global_activation_panel);

        mAdapter = new TargetAppsAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setHasFixedSize(true);
        mListView.setLayoutManager(new LinearLayoutManager(mContext));
        mListView.addItemDecoration(new DividerItemDecoration(getActivity(),LinearLayoutManager.VERTICAL));
        registerForContextMenu(mListView);

        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectApp();
            }
        });


        // Both switches get their state before their listeners are attached below, so these calls
        // trigger no start or stop.
        mStartBtn.setChecked(ServerManager.isStarted());
        mGlobalActivationBtn.setChecked(ServerManager.isGloballyActivated());

        if(!App.isPro() )
        {
            // hide while only a few apps are added
            if( TargetAppDB.getCount() <= ProConfig.RESTRICTION_MAX_APPS / 2)
            {
                 mGlobalActivationPanel.setVisibility(View.GONE);
            }
        }


        mGlobalActivationBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Programmatic setChecked calls that already match the server state, including the
                // reverts below, return here with no side effect.
                if(isChecked == ServerManager.isGloballyActivated()) return;

                // A non-pro user gets the upgrade alert instead. The switch is turned back off,
                // and that re-enters this listener with false, which matches the unchanged state
                // and stops at the guard.
                if(isChecked && !App.isPro()){
                    ProHelper.alertMaxAppsRestriction(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            mAppController.upgrader().upgrade();
                        }
                    });

                    mGlobalActivationBtn.setChecked(false);
                }
                else if(isChecked && !ServerManager.isStarted()){
                    mGlobalActivationBtn.setChecked(false);
                }else{
                    if(isChecked != ServerManager.isGloballyActivated()){
                        // Starts or stops global activation so the server follows the switch.
                        if(isChecked){
                            ServerManager.startGlobalActivation();
                        }else{
                            ServerManager.stopGlobalActivation();
                        }
                    }

                }

            }
        });


        mStartBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This guard also absorbs the setChecked calls made from onResume,
                // onServerStateChanged and the revert in the permission branch.
                if(isChecked == ServerManager.isStarted()) return;

                if (isChecked) {
                    LogHelper.log(TAG, "mStartBtn  onCheckedChanged " + isChecked);

                    if(!ServerManager.isStarted())
                    {
                        // In case the accessibility permission is not enabled.
                        if(!FeatureUtil.isAccessibilityServiceEnabled())
                        {
                           mRequestAccessibilityPermissionDialog.show();
                            mStartBtn.setChecked(false);
                        }
                        else
                        {
                            ServerManager.start();
                        }
                    }

                } else {
                    // Unchecking the global switch fires its listener with false. If global
                    // activation was still on, that listener calls stopGlobalActivation, so
                    // stopping the server also ends global activation.
                    ServerManager.stop();
                    mGlobalActivationBtn.setChecked(false);
                }
            }
        });

        setupAds(root);
    }

    /**
     * Because the fragment outlives its view, onCreateView can run again with the same viewer. Any
     * earlier setup is released first, then the viewer is bound to the new container and kept
     * hidden until an ad arrives.
     */
    private void setupAds(View root){
        ViewGroup adContainer = (ViewGroup) root.findViewById(R.id.ad_container);

        if(mAdViewer.isSetup()){
            mAdViewer.release();
        }
        mAdViewer.setAdContainer(adContainer);
        mAdViewer.hide();
    }

    /**
     * Called from onResume and from AdClientListener.onAdsReady. The ad is requested on the
     * calling thread, and the views are built in a runnable posted to mUiHandler.
     */
    protected void showAds(){
        LogHelper.log(TAG, "showAds");

        if(!isUiAvailable()) return;

        final AdResource ad = mAdHelper.client().requestAd();
        // With no ad to show, the viewer keeps its current state.
        if(ad == null) return;

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may have left its activity since the post.
                if(!isUiAvailable()) return;

                mAdViewer.recycle();

                // Inflated with no parent; the viewer places it in the container given in
                // setupAds.
                View adView = getActivity().getLayoutInflater().inflate(R.layout.ads_layout, null);
                TextView adTitle = (TextView) adView.findViewById(R.id.ad_title);
                ImageView adIcon = (ImageView) adView.findViewById(R.id.ad_icon);
                final ImageView adAction = (ImageView) adView.findViewById(R.id.ad_call_to_action);

                mAdViewer.setAdView(adView);
                mAdViewer.setTitleView(adTitle);
                mAdViewer.setIconView(adIcon);
                mAdViewer.setActionButton(adAction);

                Drawable icon = UiUtil.tintIcon(getActivity(), R.drawable.ic_getapp);
                // The action button background comes from the theme attribute, so it follows the
                // current theme.
                ViewHelper.setBackground(mContext, adAction, ThemeHelper.getResourceId(getActivity(),R.attr.heighlightBackground));
                adAction.setImageDrawable( icon);
                mAdViewer.showAd(ad);
                mAdViewer.show();

            }
        });

    }

    public void onEvent(PerAppListChangeddEvent event)
    {
        // registerSticky in onResume would deliver the last sticky event again, so it is removed
        // here to keep one change from causing repeated reloads.
        EventBus.getDefault().removeStickyEvent(event);
        refreshList();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.log(TAG, "onActivityCreated");

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(ProHelper.getAppTitle(mContext));
        ViewHelper.fixViewGroupRtl(mContext, getView());

        // The loader must exist before refreshList, since refreshList only logs when getLoader
        // returns null.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.log(TAG, "onResume");

        if( mInstalledAppsDialog != null){
            // Puts the selection listener back on the last picker dialog, if one was ever created.
            mInstalledAppsDialog.addItemSelectionListener(mItemSelectionListener);
        }

        // Events arrive only between onResume and onPause; a sticky event posted while paused is
        // delivered on the next resume.
        EventBus.getDefault().registerSticky(this);


        // Shows an ad right away only if the client is ready and has ads; otherwise onAdsReady can
        // show one later.
        if(FeatureUtil.hasAds() && !App.isPro() && mAdHelper.client().isReady() && mAdHelper.client().areAdsAvailable()){
            showAds();
        }

        // Syncs the switches with server changes made while paused; matching values stop at the
        // listener guards.
        if(mStartBtn.isEnabled()) {
            mStartBtn.setChecked(ServerManager.isStarted());
            mGlobalActivationBtn.setChecked(ServerManager.isGloballyActivated());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.log(TAG, "onPause");
        // Pairs with registerSticky in onResume.
        EventBus.getDefault().unregister(this);

        // The permission dialog is only hidden, since the same instance is reused for every show;
        // onDestroy dismisses it. The app picker is dismissed and rebuilt by selectApp.
        if( mRequestAccessibilityPermissionDialog.isShowing()){
            mRequestAccessibilityPermissionDialog.hide();
         }
         if( mInstalledAppsDialog!= null && mInstalledAppsDialog.isShowing()){
             mInstalledAppsDialog.dismiss();
         }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogHelper.log(TAG, "onDestroy") ;


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG, "onDestroy") ;

        // Pairs with initLoader in onActivityCreated.
        getLoaderManager().destroyLoader(LOADER_ID);

        if(mAdViewer != null){
            mAdViewer.release();
        }

        // Undoes the registrations made in onCreate, and finally dismisses the reused permission
        // dialog.
        ServerState.i().removePrefsListener(mServerStateListener);
        mAdHelper.client().removeListener(mAdClientListener);
        mRequestAccessibilityPermissionDialog.dismiss();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_target_apps, menu);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }


    /**************************************************************************
     ******************************* Utility methods **************************
     **************************************************************************/

    boolean isUiAvailable(){
        // True only when the fragment is attached to a live, non-finishing activity and is neither
        // detached nor being removed; posted runnables check it before touching views.
        Activity activity = getActivity();
        return(activity != null &&
                !activity.isFinishing() &&
                !isDetached() &&
                !isRemoving() &&
                isAdded() );
    }

    /**
     * forceLoad reloads even when data is already loaded, and the result reaches the adapter
     * through onLoadFinished.
     */
    protected void refreshList(){
        if(getLoaderManager().getLoader(LOADER_ID) != null)
            getLoaderManager().getLoader(LOADER_ID).forceLoad();
        else
            LogHelper.log(TAG, "getLoader null" ) ;

        mGlobalActivationPanel.setVisibility(View.VISIBLE);
    }


    protected void selectApp(  ){
        int theme = ThemeHelper.getResourceId(getActivity(),R.attr.customDynamicDialog);
        String title =  mContext.getResources().getString(R.string.uiApps_dialogTitle);
        // A new dialog each time means buildEntries runs again and leaves out apps added since the
        // last pick.
        mInstalledAppsDialog = new DefaultListDialog(title, mInstalledAppsFactory);
        mInstalledAppsDialog.setTheme(theme);

        mInstalledAppsDialog.addItemSelectionListener(mItemSelectionListener);
        // Multiple selection sends the picked apps to onItemsSelected.
        mInstalledAppsDialog.setSelectionMode(DefaultListDialog.SELECTION_MODE_MULTIPLE);

        FragmentManager fragmentManager = getFragmentManager();

        // If the UI is gone, the dialog is still built and stored but never shown.
        if(isUiAvailable()){
            mInstalledAppsDialog.show(fragmentManager,null);
        }
    }




    /**
     * Returns false only when the app limit blocks the add, telling the caller to stop; duplicates
     * and a null name are skipped and still return true.
     */
    protected boolean addApp( String packageName )  {
        int listType;
        List<TargetAppEntity> list;
        boolean next = true;

         list = TargetAppDB.getAll();

        // The count covers every list type and is taken before adding. With a limit of 5, five
        // saved apps block the sixth for non-pro users.
        if(list.size() >= ProConfig.RESTRICTION_MAX_APPS && !App.isPro())
        {
            next = false;
            MainActivity activity =  ((MainActivity)getActivity());

            if(activity != null){
                ProHelper.alertMaxAppsRestriction(activity, new Runnable() {
                    @Override
                    public void run() {
                        mAppController.upgrader().upgrade();
                    }
                });
            }
        }else{
            // Under global activation a new app goes on the exception list, stored disabled;
            // otherwise it goes on the activation list, stored enabled.
            if(ServerManager.isGloballyActivated()) {
                listType = TargetAppEntity.LIST_TYPE_EXCEPTION;
            }else {
                listType = TargetAppEntity.LIST_TYPE_ACTIVATION;
            }

            if(packageName != null && !TargetAppDB.exists(listType, packageName)){
                boolean enabled = listType == TargetAppEntity.LIST_TYPE_ACTIVATION;

                TargetAppDB.add(new TargetAppEntity(packageName, listType, enabled));
            }
        }

        return  next;

    }


    /**************************************************************************
     ******************************* Loader Methods **************************
     **************************************************************************/
    @Override
    public Loader<List<TargetAppEntry>> onCreateLoader(int id, Bundle args) {
        LogHelper.log("onCreateLoader" );
        // The id is ignored because only LOADER_ID is ever requested.
        return new TargetAppsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<TargetAppEntry>> loader, List<TargetAppEntry> data) {
        LogHelper.log("onLoadFinished" );

        mAdapter.setData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<TargetAppEntry>> loader) {
        // Clears the adapter so it holds no rows from a reset loader.
        mAdapter.setData(null);
    }



    /**************************************************************************
     ******************************* Listeners  **********************
     **************************************************************************/
    static class ItemSelectionListenerImp implements  DefaultListDialog.ItemSelectionListener{

        WeakReference<MainFragment> mOuterPtr;
        Context mContext;

        public ItemSelectionListenerImp(MainFragment outer ) {
            this.mContext = outer.mContext;
            mOuterPtr = new WeakReference<MainFragment>(outer);
        }

        @Override
        public void onItemSelected(Entry item) {
            String itemId = item.getId();
            LogHelper.log("onItemSelected " + itemId);

            MainFragment outer = mOuterPtr.get();
            // Selections that arrive after the fragment is gone or detached are dropped.
            if(outer ==  null || !outer.isAdded()) return;

            outer.addApp(itemId);
            outer.refreshList();
        }

        @Override
        public void onItemsSelected(List<Entry> items) {
            LogHelper.log("onItemsSelected ");
            MainFragment outer = mOuterPtr.get();
            if(outer ==  null || !outer.isAdded()) return;


            boolean next;
            // Stops at the first app blocked by the limit, so the alert appears once. With a limit
            // of 5, three saved apps and four picked, the first two are added and the third is
            // blocked.
            for(Entry item : items){
                next = outer.addApp(item.getId()) ;
                if(!next) break;
            }

            // Runs even after a blocked add, so the apps added before the block appear.
            outer.refreshList();
        }
    };


    /**
     * Supplies the picker's rows and icons, reading the fragment through a weak reference.
     */
    static class InstalledAppsFactory implements  DefaultListDialog.EntryFactory{
        Context mContext;
        WeakReference<MainFragment> mOuterPtr;
        public InstalledAppsFactory(MainFragment outer ) {
            this.mContext = outer.mContext;
            mOuterPtr = new WeakReference<MainFragment>(outer);
        }

        @Override
        public  Drawable buildIcon(Entry item) {
            MainFragment outer = mOuterPtr.get();
            // Returns no icon when the fragment is gone or detached.
            if(outer == null || !outer.isAdded()) return null;

            String packageName = item.getId();
            return PackageHelper.getAppIcon(outer.mContext, packageName );
        }

        @Override
        public  Drawable buildEndIcon(Entry item) {
            return null;
        }


        /**
         * Returns null when the fragment is gone. Otherwise the list is a one-argument Entry built
         * from the user-category string, the sorted user apps, another such Entry for system apps,
         * then the sorted system apps. Packages already saved in TargetAppDB under any list type
         * are left out.
         */
        @Override
        public List<Entry> buildEntries() {
            MainFragment outer = mOuterPtr.get();
            if(outer == null || !outer.isAdded()) return null;

            List<String> userApps ;
            List<String> systemApps;
            List<TargetAppEntity> activatedApps ;


            List<Entry> entryList = null;
            List<Entry> userAppEntries ;
            List<Entry> systemAppEntries ;
            String packageName;

            userAppEntries = new ArrayList<Entry>();
            systemAppEntries = new ArrayList<Entry>();
            List<String> activatedPackages;
            entryList = new ArrayList<Entry>();


             userApps = PackageHelper.getUserApps(mContext, true);
            systemApps = PackageHelper.getLaunchableSystemApps(mContext, true);


            activatedApps = TargetAppDB.getAll();

            activatedPackages = new ArrayList<String>();
             // Build packages list
            for(TargetAppEntity activatedApp:activatedApps){
                activatedPackages.add(activatedApp.getPackage());
            }

            // userApps
            entryList.add(new Entry(mContext.getString(R.string.uiApps_cat_user)));
            for(int i=0; i<userApps.size(); i++){
                packageName = userApps.get(i);
                if(packageName == null || activatedPackages.contains(packageName)) continue;

                String appLabel = PackageHelper.getAppLabel(mContext, packageName);
                // Apps with an empty label are listed and sorted under their package name.
                if(appLabel.isEmpty()) appLabel = packageName;
                Entry item = new Entry(packageName, appLabel);
                userAppEntries.add(item);

            }
            // Each group is sorted on its own, so no user app is mixed into the system group.
            Collections.sort(userAppEntries, ALPHA_COMPARATOR);
            entryList.addAll(userAppEntries);

            // System apps
            entryList.add(new Entry(mContext.getString(R.string.uiApps_cat_system)));

            for(int i=0; i<systemApps.size(); i++){
                packageName = systemApps.get(i);
                if(packageName == null || activatedPackages.contains(packageName)) continue;

                String appLabel = PackageHelper.getAppLabel(mContext, packageName);
                if(appLabel.isEmpty()) appLabel = packageName;
                Entry item = new Entry(packageName, appLabel);
                systemAppEntries.add(item);
            }
            Collections.sort(systemAppEntries, ALPHA_COMPARATOR);
            entryList.addAll(systemAppEntries);

            return entryList;
        }
    };


    static class AdClientListener implements AdsClient.Listener
    {
        WeakReference<MainFragment> outerPtr;
        public AdClientListener(MainFragment outer){
            outerPtr = new WeakReference<>(outer);
        }

        @Override
        public void onClientReady()
        {

        }

        /**
         * Shows an ad only when the batch holds at least one; showAds then checks on its own
         * whether the UI is available.
         */
        @Override
        public void onAdsReady(List<AdResource> ads){
            MainFragment outer = outerPtr.get();
            if(outer == null) return;

            LogHelper.log(TAG, "onAdsReady " + ads.size());
            if( ads.size() > 0){
                outer.showAds();
            }
        }
    }

    /**
     * Every preference key change triggers a resync, whatever the key.
     */
    protected static class ServerStateListener implements BasePrefsHelperMultiProcess.PrefsListener{
        WeakReference<MainFragment> outerPtr;
        public ServerStateListener(MainFragment outer){
            outerPtr = new WeakReference<>(outer);
        }

        @Override
        public void onPrefChanged(String key) {
            LogHelper.log(TAG, "onPrefChanged " + " " + key);

            MainFragment outer = outerPtr.get();
            if(outer!= null){
                outer.onServerStateChanged();
            }
        }
    }

    /**
     * Posts to mUiHandler so the switches and the list are touched on the main thread, whatever
     * thread reported the change.
     */
    public void onServerStateChanged(){
        LogHelper.log(TAG, "onServerStateChanged");
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(!isUiAvailable()) return;

                // These values match the server, so the switch listeners return at their guards
                // and start or stop nothing.
                mStartBtn.setChecked(ServerManager.isStarted());
                mGlobalActivationBtn.setChecked(ServerManager.isGloballyActivated());
                refreshList();
            }
        });
    }
}
