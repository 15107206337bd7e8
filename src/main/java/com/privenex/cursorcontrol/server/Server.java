package com.privenex.cursorcontrol.server;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.privenex.cursorcontrol.App;
import com.privenex.cursorcontrol.R;
import com.privenex.cursorcontrol.perapp.PerAppManager;
import com.privenex.cursorcontrol.perapp.PerAppSettingsActivity;
import com.privenex.cursorcontrol.prefs.SettingsActivity;
import com.privenex.cursorcontrol.prefs.SettingsHelper;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.managers.RunningAppsManager;
import com.privenex.taflib.types.BreakException;

import java.lang.ref.WeakReference;

/**
 * Singleton that runs the start, activate and pause lifecycle. Every change that is reported goes
 * through updateState, so ServerFlags and MainAccessibilityService move together.
 */
public class Server implements BasePrefsHelperMultiProcess.PrefsListener {

    public static String TAG = Server.class.getSimpleName();

    protected  Context mContext;
    protected int mCurrentOrientationAngle;

    public static String EXTRA_ARGS = "extraArgs";
    public static String KEY_FROM_NOTIFICATION = "argFromNotification";
    public static String KEY_RECEIVER = "dataReceiver";
    public static String KEY_RESULT = "dataResult";
    public static String KEY_ERROR = "keyError";
    public static String KEY_STATE = "dataState";

    public static int STATE_ERROR = -1;
    public static int STATE_IDLE = 0;
    public static int STATE_STARTED = 2;
    public static int STATE_STOPPED = 3;
    public static int STATE_ACTIVATED = 4;
    public static int STATE_DEACTIVATED = 5;
    public static int STATE_PAUSED = 6;
    public static int STATE_RESUMED = 7;
    public static int STATE_SCROLL_STARTED = 8;
    public static int STATE_SCROLL_STOPPED = 9;

    protected  int mState;
    Handler mUiHandler ;
    protected  volatile Handler mAsyncHandler;
    protected volatile HandlerThread mThread;


    private ServerFlags mFlags;
    Intent mIntent;
    private static Server sInstance = null;
    private PerAppManager mPerappManager;


    RunningAppsListener mRunningAppsListener;
    private SettingsHelper mSettings;

    /**
     * Built on first use. After release() clears sInstance, the next call builds a new Server with
     * new threads, flags and listeners.
     */
    public static synchronized Server i() {
        if (sInstance == null){
            sInstance = new Server();
        }

       return sInstance;
    }

    /**
     * Tells whether the singleton exists, so callers that must never create it can check first.
     */
    public static synchronized boolean ready() {
        return sInstance != null;
    }

    public boolean isStarted() {
        return mFlags.isStarted();
    }

    public boolean isActivated() {
        return mFlags.isActivated();
    }

    public boolean isResumed() {
        return mFlags.isResumed();
    }

    public SettingsHelper settings() {
        return mSettings;
    }

    public  void updatePrefs(){
        updateEventorDynamicPrefs();
    }


    public ServerFlags flags(){
        return mFlags;
    }

    public PerAppManager getPerappManager(){
        return mPerappManager;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the first i() call must come from a
     * thread that has one.
     */
    public  Server() {
        mUiHandler = new Handler();
        mContext = App.getContext();
        init();
    }


    private void init(){

        loadDefaults();
        startThreads();

        mSettings = App.settings();

        mSettings.addPrefsListener(this);

        mFlags = new ServerFlags();

        mPerappManager = new PerAppManager(mContext, this);


        mCurrentOrientationAngle = DisplayHelper.getScreenOrientationAngle(mContext);

        mRunningAppsListener = new RunningAppsListener(this);

    }


    void loadDefaults(){
    }



    public synchronized void release(){
        LogHelper.log(TAG, "release");
        // Order matters: deactivate and stop while flags still show the real state, then reset,
        // and quit the threads last.
        if (mFlags.isActivated())
            deactivate();

        if (mFlags.isStarted())
            stop();

        mFlags.reset();

        ServerState.i().reset();

        stopThreads();

        mSettings.removePrefsListener(this);

        // allowing garbage collection
        synchronized (Server.class) {
            sInstance = null;
        }

    }

    /**
     * Rebuilds the running state from ServerState when this instance's flags say not started, such
     * as after a new instance is created. Each ServerState flag is cleared before its action runs,
     * and the action sets it again on success. A BreakException counts as success.
     */
    public synchronized boolean recoverAction(){
        boolean res = true;
        try {
            if (!mFlags.isStarted() && ServerState.i().isStarted()){
                // Read first: setStarted(false) clears activated, and with it global activation.
                boolean globalActivation = ServerState.i().isGlobalActivation();
                ServerState.i().setStarted(false);
                startAction();
                if (globalActivation) {
                    ServerState.i().setGlobalActivation(false);
                    startGlobalActivationAction();
                }
            }

        }catch (BreakException e){
            LogHelper.logx(e);
        }catch (Exception e){
            res = false;
            LogHelper.logx(e);
        }
        return res;
    }



    /**
     * Restarts if already started. Unmet start conditions raise a BreakException, which is logged
     * and returns true without starting. Any other failure returns false, and finally calls stop()
     * to undo the listener registration.
     */
    public synchronized boolean startAction(){
        boolean res = true;
        try {

            if (mFlags.isStarted())
                stopAction();

            if ((!ServerManager.hasStartConditions()))
                throw new BreakException("Server start conditions not satisfied");

            start();

            updateState(STATE_STARTED);


        }catch (BreakException e){
            LogHelper.logx(e);
        }catch (Exception e){
            res = false;
            LogHelper.logx(e);
        }finally {

            if (!res){
                stop();
            }
        }
        return res;
    }


    private void start(){
        RunningAppsManager.i().addListener(mRunningAppsListener);
        RunningAppsManager.i().start();
        RunningAppsManager.i().reset();
    }


    public synchronized boolean stopAction(){
        boolean res = true;
        LogHelper.log("start stopAction ");
        try {
            if (mFlags.isGlobalActivation()){
                stopGlobalActivation();
            }

            stop();

            updateState(STATE_STOPPED);

        }catch (BreakException e){
            LogHelper.logx(e);
        }catch (Exception e){
            res = false;
            LogHelper.logx(e);
        }
        LogHelper.log("end stopAction ");

        return  res;
    }

    /**
     * mFlags.reset() only replaces the flag objects and leaves ServerState alone. stopAction's
     * updateState(STATE_STOPPED) is what writes ServerState and notifies the service.
     */
    private void stop(){
        mPerappManager.release();
        RunningAppsManager.i().removeListener(mRunningAppsListener);
        RunningAppsManager.i().stop();

        mFlags.reset();
    }


    /**
     * Requires a started server. If already activated, it only resumes a paused server and returns
     * true without sending STATE_ACTIVATED again.
     */
    public synchronized boolean activateAction(){
        boolean res = true;
        LogHelper.log( TAG , "activateAction");
        try {
            if (!mFlags.isStarted()) {
                res = false;
                throw new Exception("Server not started");
            }

            if (!mFlags.isActivated()){
                // res is false while these calls run, so an exception from them makes the method
                // return false.
                res = false;
                updateEventorDynamicPrefs();
                resumeAction();
                res = true;
            }
            else{
                if (!mFlags.isResumed())
                    resumeAction();

                throw new Exception("Server already activated");
            }

            updateState(STATE_ACTIVATED);
        }catch (BreakException e){
            LogHelper.logx(e);
        }catch (Exception e){
            LogHelper.logx(e);
            MsgHelper.toastSlow(mContext,
                    ResHelper.getResString(mContext,R.string.msg_error_activationFailed));

        }finally {
            ServerManager.updateNotification();
        }
        return res;
    }




    /**
     * The result reflects only global activation. If the start fails, activateAction refuses,
     * global activation is rolled back, and false is returned.
     */
    public synchronized boolean forceActivateAction(){
        boolean res = false;
        LogHelper.log("forceActivateAction" );
        try {
            if (!mFlags.isStarted()){
                startAction();
            }

            res = startGlobalActivationAction();

        }catch (Exception e){
            LogHelper.logx(e);
        }
        return res;
    }





    /**
     * deactivate() only resets RunningAppsManager. The flags change through
     * updateState(STATE_DEACTIVATED), whose setActivated(false) also clears paused.
     */
    public synchronized void deactivateAction(){
        LogHelper.log( TAG, "deactivateAction");
        try {

            if (!mFlags.isStarted())
                throw new Exception("Server not started");


            if (!mFlags.isActivated())
                throw new Exception("Server not activated");
            deactivate();
            LogHelper.log("end deactivateAction ");

            updateState(STATE_DEACTIVATED);

        }catch (Exception e){
            LogHelper.logx(e);
        }finally {
            ServerManager.updateNotification();
        }

    }

   public synchronized  void deactivate(){
       try{
           RunningAppsManager.i().reset();
       }catch (Exception e) {
           LogHelper.logx(e);
       }
    }


    /**
     * Pro users get global activation. Others get plain activation only when the per-app manager
     * allows it for the current app, and otherwise a toast and false.
     */
    public synchronized boolean requestActivationAction(){
        boolean res = false;
        LogHelper.log("requestActivationAction");
        try {
            if (App.isPro()){
                res = startGlobalActivationAction();
            }else if (mPerappManager.isAppActivation()){
                res = activateAction();
            }else{
                MsgHelper.toastLong(mContext, mContext.getString(R.string.pro_proFeatureDialog_maxAppsRestrictionMsg));
            }

        }catch (Exception e){
            LogHelper.logx(e);
        }
        return res;
    }

    /**
     * Always returns true. Only a resumed server moves to paused, and any other state is just
     * logged.
     */
    public synchronized boolean pauseAction(){
        boolean res = true;
        try {
            LogHelper.log(TAG, "pauseAction");
            if (!mFlags.isResumed())
                throw new Exception("Server not resumed");

            updateState(STATE_PAUSED);

        }catch (BreakException e){
            LogHelper.logx(e);
        }catch (Exception e){
            LogHelper.logx(e);
        }finally {
            ServerManager.updateNotification();
        }

        return res;
    }

    /**
     * activateAction calls this before the activated flag is set. isResumed() is false then
     * because it needs activation, so the check passes. Always returns true.
     */
    public synchronized boolean resumeAction(){
        boolean res = true;
        LogHelper.log( TAG, "resumeAction");
        try {
            if (mFlags.isResumed())
                throw new Exception("Server already resumed");

            updateEventorDynamicPrefs();
            updateState(STATE_RESUMED);


        }catch (Exception e){
            LogHelper.logx(e);
        }finally {
            ServerManager.updateNotification();
        }
        return res;
    }

    public synchronized boolean startGlobalActivationAction(){
        boolean res = true;
        LogHelper.log( TAG, "startGlobalActivationAction");
        try {
            // The flag is set first, and ServerState with it, so it holds during activation. It is
            // cleared again if activation or resume fails.
            mFlags.setGlobalActivation(true);

            if (!mFlags.isActivated()){
                res = activateAction();
            }else if (!mFlags.isResumed()){
                res = resumeAction();
            }

            if (!res)
                mFlags.setGlobalActivation(false);


        }catch (Exception e){
            res = false;
            LogHelper.logx(e);
        }

        return res;
    }

    /**
     * Always returns true, because deactivateAction catches its own errors.
     */
    public synchronized boolean stopGlobalActivation(){
        try {
            deactivateAction();
            mFlags.setGlobalActivation(false);
        }catch (Exception e){
            LogHelper.logx(e);
        }
        return true;
    }



    public synchronized void showSettingsAction(){
        try {

            Intent i = null;
            if (mPerappManager.isAppContext()) {
                i = new Intent(mContext, PerAppSettingsActivity.class);
                i.putExtra(PerAppSettingsActivity.KEY_TARGET_APP,
                        mPerappManager.getApp().getPackage());
            }else{
                i = new Intent(mContext, SettingsActivity.class);
            }
            // NEW_TASK is needed to start an activity from a non-activity Context. With
            // CLEAR_TASK, the existing task is cleared first.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            mContext.startActivity(i);
        } catch (Exception e) {
            LogHelper.logx(e);
        }

    }

    protected  void onRunningAppChanged(String packageName, Rect appBounds){

        try {
            // Events are dropped while not started. The system UI package is skipped so it does
            // not replace the app being tracked.
            if (!mFlags.isStarted()){
                return;
            }

            if (packageName.equals("com.android.systemui"))
                return;


            // The accessibility service is reset before the per-app manager sees the new app.
            MainAccessibilityService service = MainAccessibilityService.i();
            if (service != null)
                service.reset();
            mPerappManager.onRunningAppChanged(packageName, appBounds);

            ServerManager.updateNotification();

        }catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    protected void onWindowBoundsChanged(Rect appBounds){
    }


    @Override
    public void onPrefChanged(String key) {
        LogHelper.log(TAG," key : " + key );

    }

    public void onOrientationChanged() {
        LogHelper.log(TAG, "onOrientationChanged");
        if (mFlags.isStarted()){
            updateEventorDynamicPrefs();
        }
    }

    // ------- Thread & Handler
    private void startThreads(){

        // The thread has an empty name. stopThreads quits its looper.
        mThread = new HandlerThread("");
        mThread.start();

        mAsyncHandler = new Handler(mThread.getLooper());
        // Recreated, bound to the caller's looper.
        mUiHandler = new Handler();
    }

    private void stopThreads(){
        // Pending messages on both handlers are dropped before the background looper quits.
        mUiHandler.removeCallbacksAndMessages(null);
        mAsyncHandler.removeCallbacksAndMessages(null);
        mThread.getLooper().quit();
    }

    private void updateEventorDynamicPrefs(){
        LogHelper.log(TAG, " updateEventorDynamicPrefs : ");
    }


    public   void checkServerIsActivated(boolean showToast) throws  Exception{
        if (!mFlags.isActivated()){
            if (showToast)
                MsgHelper.toast(mContext, ResHelper.getResString(mContext,R.string.msg_error_activationFailed));

            throw new Exception("Server is not activated");
        }
    }

    public   void checkServerStart() throws  Exception{
        if (!mFlags.isStarted()){
            MsgHelper.toast(mContext, ResHelper.getResString(mContext, R.string.msg_error_serverIsNotStarted));
            throw new Exception("Server is not started");
        }
    }

    /**
     * Each pair of states maps to one flag. STARTED and STOPPED go through setStarted, which also
     * clears activated and paused. IDLE, ERROR and the SCROLL states only set mState. The service
     * is notified on every call.
     */
    synchronized private void updateState(int state){
        mState = state;
        LogHelper.log( TAG ,"updateState " + mState);

        if ( (mState == STATE_PAUSED) || (mState == STATE_RESUMED)){
            mFlags.setPaused((mState == STATE_PAUSED));
        }
        else
        if ( (mState == STATE_ACTIVATED) || (mState == STATE_DEACTIVATED)) {
            mFlags.setActivated((mState == STATE_ACTIVATED));

        }
        else
        if ( (mState == STATE_STARTED) || (mState == STATE_STOPPED)){
            mFlags.setStarted(mState == STATE_STARTED);
        }

        MainAccessibilityService service = MainAccessibilityService.i();
        if (service != null)
            service.onServerStateChanged();
    }


    public  boolean isScreenLocked(){
        boolean locked = false;

        // isKeyguardLocked needs API 16. Below that the screen is reported as unlocked.
        if (Build.VERSION.SDK_INT >= 16){
            KeyguardManager kmgr = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            locked = kmgr.isKeyguardLocked();
        }
        return locked;
    }

    /**
     * Holds the Server weakly, so the RunningAppsManager registration alone does not keep it
     * reachable after release.
     */
    private static class RunningAppsListener implements RunningAppsManager.RunningAppsListener {
        WeakReference<Server> serverRef;

        public RunningAppsListener(Server server){
            this.serverRef = new WeakReference<>(server);
        }

        @Override
        public void onRunningAppChanged(String pkg, Rect appBounds) {
            Server server = serverRef.get();
            if (server != null) {
                server.onRunningAppChanged(pkg, appBounds);
            }
        }

        @Override
        public void onRunningAppChanged(String packageName) {
        }

        @Override
        public void onWindowBoundsChanged(Rect bounds) {
            Server server = serverRef.get();
            if (server == null) {
                return;
            }
        }
    }


}
