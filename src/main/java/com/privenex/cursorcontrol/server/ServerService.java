/*
 * Runs the cursor-control server as a foreground service that turns start intents into calls on
 * the Server singleton. onStartCommand reads an action, extras and an optional ResultReceiver from
 * each intent and posts a ProcessActionTask to a single HandlerThread, so actions run one at a
 * time, off the main thread, in the order they arrived. processAction matches the action string to
 * a synchronized action method, which calls the matching Server method and reports success or
 * failure to the receiver under that action's result code. A stop, or a recovery the server
 * refuses, releases the server and stops the service unless a newer start command has arrived,
 * which the two start-id fields track.
 */
package com.privenex.cursorcontrol.server;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;

import com.privenex.cursorcontrol.App;
import com.privenex.cursorcontrol.utils.UiUtil;
import com.privenex.taflib.helpers.LogHelper;

import java.lang.ref.WeakReference;

/**
 * Never bound: every request arrives as a start intent, and the service keeps running until
 * unloadAction calls stopSelf.
 */
public class ServerService extends Service {
    public static String TAG = ServerService.class.getSimpleName();
    
    public static String EXTRA_ARGS = "extraArgs";
    /**
     * If this key is present in the extras, with any value, the command came from the
     * notification, and processAction closes the notification bar before acting.
     */
    public static String KEY_FROM_NOTIFICATION = "argFromNotification";

    /**
     * Intent extra holding the caller's ResultReceiver; when it is absent, actions run without
     * reporting back.
     */
    public static String KEY_RECEIVER = "dataReceiver";
    /**
     * Keys of the Bundle sent to the receiver: KEY_RESULT tells whether the Server call returned
     * without throwing, and KEY_ERROR holds an error code.
     */
    public static String KEY_RESULT = "dataResult";
    public static String KEY_STATE  = "dataState";
    public static String KEY_ERROR = "keyError";


    /**
     * Intent actions matched by processAction; any other action string does nothing and makes
     * processAction return false.
     */
    public static String ACTION_DEACTIVATE            = "cursorcontrol.action.deactivate";
    public static String ACTION_ACTIVATE          = "cursorcontrol.action.activate";
    public static String ACTION_SETTINGS              = "cursorcontrol.action.settings";


    public static String ACTION_PAUSE                   = "cursorcontrol.action.pause";
    public static String ACTION_RESUME                = "cursorcontrol.action.resume";
    public static String ACTION_REQUEST_ACTIVATION    = "cursorcontrol.action.requestActivation";
    public static String ACTION_RECOVER               = "cursorcontrol.action.recover";

    public static String ACTION_START                 = "cursorcontrol.action.start";
    public static String ACTION_STOP                  = "cursorcontrol.action.stop";
    public static String ACTION_START_GLOBAL_ACTIVATION= "cursorcontrol.action.startGlobalActivation";
    public static String ACTION_STOP_GLOBAL_ACTIVATION = "cursorcontrol.action.stopGlobalActivation";
    public static String ACTION_RESTART_ACTIVATION    = "cursorcontrol.action.restartActivation";
    public static String ACTION_FORCE_ACTIVATE    = "cursorcontrol.action.forceActivate";
    public static String ACTION_UPDATE_NOTIFICATION    = "cursorcontrol.action.updateNotification";


    // Result codes sent back through the ResultReceiver
    public static int ACTION_CODE_STATE_CHANGED = 0;
    public static int ACTION_CODE_START     = 1;
    public static int ACTION_CODE_UNLOAD       = 2;
    public static int ACTION_CODE_ACTIVATE   = 3;
    public static int ACTION_CODE_DEACTIVATE = 4;
    public static int ACTION_CODE_FORCE_ACTIVATE = 7;
    public static int ACTION_CODE_RESTART_ACTIVATION = 8;
    public static int ACTION_CODE_START_GLOBAL_ACTIVATION = 9;
    public static int ACTION_CODE_STOP_GLOBAL_ACTIVATION = 10;
    public static int ACTION_CODE_PAUSE      = 11;
    public static int ACTION_CODE_RESUME     = 12;
    public static int ACTION_CODE_IS_STARTED = 13;
    public static int ACTION_CODE_IS_ACTIVATED = 14;
    public static int ACTION_CODE_IS_PAUSED= 15;
    public static int ACTION_CODE_STOP     = 16;
    public static int ACTION_CODE_SET_LISTENER     = 17;
    public static int ACTION_CODE_REQUEST_ACTIVATION     = 18;
    public static int ACTION_CODE_RECOVER     = 19;


    /**
     * Worker thread and its handler are created in onCreate and shut down in onDestroy; every
     * queued ProcessActionTask runs on this one thread.
     */
    protected volatile HandlerThread mThread;
    protected volatile Handler mAsyncHandler;

    
    Notification mNotification;
    /**
     * Localized application context from App, used to build the notification and to close the
     * notification bar.
     */
    Context mContext;
    // Start id of the command whose action runs on the worker thread, and of the latest start.
    int mStartId;
    volatile int mStartActionId;




    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.log(TAG, "onCreate");
        
        mContext = App.getLocalizedContext();
        mNotification = ServerNotification.buildNotification(mContext);
        this.startForeground(ServerNotification.NOTIFICATION_ID, mNotification);
        // Creates the worker handler that onStartCommand posts to; the system always calls
        // onCreate before the first onStartCommand, so the handler exists by then.
        init();
    }
    
    /**
     * Does nothing unless the server flags report it as started, so a stopped server leaves the
     * current notification as it is. It is reached through ACTION_UPDATE_NOTIFICATION on the
     * worker thread.
     */
    public void updateNotification(){
        LogHelper.log(TAG, "updateNotification");
        if(Server.i().flags().isStarted()){
            mContext = App.getLocalizedContext();
            mNotification = ServerNotification.buildNotification(mContext);
            ServerNotification.updateNotification(mContext, mNotification);
        }
    }
    
    private void init(){
        // The return value is discarded; the call runs whatever Server.i() does on first use, here
        // on the main thread before any worker task runs.
        Server.i();


        startThreads();
        
    }

     @Override
    public void onDestroy() {
        LogHelper.log(TAG, "onDestroy");

        super.onDestroy();
        

        // Runs after super.onDestroy and drops every queued action, so commands that were posted
        // but have not run yet are lost.
        stopThreads();

     }


    @Override
    public @Nullable
    IBinder onBind(Intent intent) {
        // Null refuses binding; clients reach the service only through start intents and the
        // ResultReceiver.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Called on every start command as well as in onCreate, so each start request is paired
        // with a foreground call. The notification is rebuilt first: the one from onCreate would
        // show a state the server has left since.
        mNotification = ServerNotification.buildNotification(mContext);
        this.startForeground(ServerNotification.NOTIFICATION_ID, mNotification);

        String action = null;
        Bundle extras = null;
        ResultReceiver receiver = null;


        // A null intent means the system restarted the service after its process was killed, as
        // START_STICKY allows; that case is handled as a recovery with no extras and no receiver.
        if(intent == null){
            LogHelper.log(TAG, "onStartCommand" + "   intent is null");
            action = ACTION_RECOVER;
        }
        else {
            LogHelper.log(TAG, "onStartCommand" + "   action : " + intent.getAction());
            action  = intent.getAction();
            extras  = intent.getExtras();

            // May be null; each action method then skips sendResult.
            receiver = intent.getParcelableExtra(KEY_RECEIVER);
        }
        // Written here on the main thread before the task is queued, so a stop that is already
        // running on the worker sees this newer start in unloadAction and keeps the service alive.
        if (ACTION_START.equals(action)) mStartActionId = startId;


        try {
            // Null only when the intent carried no action; such a command is dropped after the
            // foreground call.
            if (action != null) {
                // The startId travels with the task, so unloadAction can compare it with
                // mStartActionId when the task runs.
                mAsyncHandler.post(new ProcessActionTask(this, action, extras, receiver, startId));
            }
        } catch(Exception ex){
            LogHelper.logx(ex);
        }


        // Asks the system to recreate the service after its process is killed, which leads to the
        // null-intent branch above.
        return Service.START_STICKY;
    }


    /**
     * Same pattern as the action methods below: synchronized, the result is true only if the
     * Server calls return without throwing, and the receiver, if present, gets the outcome from
     * finally even after an exception. Here the result is also true when the server is unloaded. A
     * false from server.recoverAction() skips the isStarted check.
     */
    public synchronized boolean recoverAction(ResultReceiver receiver){
        boolean result = false;


        try {
            Server server = Server.i();

            // if the flow is not started, then no recovery, just unload.
            if(!server.recoverAction() || !server.isStarted())
                unloadAction();

            result = true;

        }catch(Exception ex){
            LogHelper.logx(ex);
        }finally {
            if(receiver != null)
                sendResult(receiver, ACTION_CODE_RECOVER, result);
        }

        return result;
    }

    public synchronized boolean startAction(ResultReceiver receiver){
        boolean result = false;


        try {
            Server server = Server.i();

            server.startAction();
            
            result = true;

        }catch(Exception ex){
            LogHelper.logx(ex);
        }finally {
            if(receiver != null)
                sendResult(receiver, ACTION_CODE_START, result);
        }

        return result;
    }



    public synchronized boolean stopAction(ResultReceiver receiver){
        boolean result = false;


        try {
            Server server = Server.i();
            
            server.stopAction();

            result = true;

        }catch(Exception ex){
            LogHelper.logx(ex);
        }finally {
            if(receiver != null)
                sendResult(receiver, ACTION_CODE_STOP, result);
            
            // Runs after the result has been sent and even when the stop failed, so a stop request
            // tears the service down unless a later start command is queued.
            unloadAction();
        }

        return result;
    }



    public synchronized boolean activateAction(ResultReceiver receiver){
        boolean result = false;


        try {
            Server server = Server.i();

             server.activateAction();
            
             result = true;

        }catch(Exception ex){
            LogHelper.logx(ex);
        }finally {
            if(receiver != null)
                sendResult(receiver, ACTION_CODE_ACTIVATE, result);
        }

        return result;
    }


    public synchronized boolean deactivateAction(ResultReceiver receiver){
        boolean result = false;


        try {
            Server server = Server.i();
            server.deactivateAction();
            result = true;
        }catch(Exception ex){
            LogHelper.logx(ex);
        }finally {
            if(receiver != null)
                sendResult(receiver, ACTION_CODE_DEACTIVATE, result);
        }

        return result;
    }




    public synchronized boolean startGlobalActivationAction(ResultReceiver receiver){
        boolean result = false;


        try {
            Server server = Server.i();
            server.startGlobalActivationAction();
            result = true;

        }catch(Exception ex){
            LogHelper.logx(ex);
        }finally {
            if(receiver != null)
                sendResult(receiver, ACTION_CODE_START_GLOBAL_ACTIVATION, result);
        }

        return result;
    }


    public synchronized boolean stopGlobalActivationAction(ResultReceiver receiver){
        boolean result = false;


        try {
            Server server = Server.i();
            server.stopGlobalActivation();
            result = true;

        }catch(Exception ex){
            LogHelper.logx(ex);
        }finally {
            if(receiver != null)
                sendResult(receiver, ACTION_CODE_STOP_GLOBAL_ACTIVATION, result);
        }

        return result;
    }


    public synchronized boolean requestActivationAction(ResultReceiver receiver){
        boolean result = false;

        LogHelper.log("requestActivationAction");

        try {
            Server server = Server.i();

            server.requestActivationAction();
            result = true;

        }catch(Exception ex){
            LogHelper.logx(ex);
        }finally {
            if(receiver != null)
                sendResult(receiver, ACTION_CODE_REQUEST_ACTIVATION, result);
        }

        return result;
    }
    
    
    /**
     * Releases the server before stopSelf. stopSelf leads to onDestroy, which shuts down the
     * worker thread. A start command newer than the running action keeps the service instead; it
     * then runs on a fresh server.
     */
    public void unloadAction(){
        Server.i().release();
        // Example: a stop queued with startId 4 runs after a start with startId 5 has arrived, so
        // mStartActionId is 5 and 5 <= 4 fails, which skips stopSelf. With no newer start,
        // mStartActionId is at most 4 and the service stops. Before any start, mStartActionId is 0
        // and the check always passes.
        if (mStartActionId <= mStartId)
            stopSelf();
    }



    public synchronized boolean resumeAction(ResultReceiver receiver){
        boolean result = false;


        try {
            Server server = Server.i();
            server.resumeAction();
            result = true;

        }catch(Exception ex){
            LogHelper.logx(ex);
        }finally {
            if(receiver != null)
                sendResult(receiver, ACTION_CODE_RESUME, result);
        }

        return result;
    }

    public synchronized boolean pauseAction(ResultReceiver receiver){
        boolean result = false;


        try {
            Server server = Server.i();
            server.pauseAction();
            result = true;

        }catch(Exception ex){
            LogHelper.logx(ex);
        }finally {
            if(receiver != null)
                sendResult(receiver, ACTION_CODE_PAUSE, result);
        }

        return result;
    }

    
    public synchronized boolean forceActivateAction(ResultReceiver receiver){
        boolean result = false;


        try {
            Server server = Server.i();
            server.forceActivateAction();
            result = true;

        }catch(Exception ex){
            LogHelper.logx(ex);
        }finally {
            if(receiver != null)
                sendResult(receiver, ACTION_CODE_FORCE_ACTIVATE, result);
        }

        return result;
    }


    /**
     * Has no receiver parameter, so ACTION_SETTINGS never reports back, even when the intent
     * carried a ResultReceiver.
     */
    public synchronized void showSettingsAction(){
        try {
            Server server = Server.i();
            server.showSettingsAction();
        }catch(Exception ex){
            LogHelper.logx(ex);
        }

    }



    /**
     * Every action method uses this overload, so KEY_ERROR is 0 in all of their results.
     */
    protected void sendResult( ResultReceiver receiver, int actionCode, boolean retValue){
        sendResult(receiver, actionCode, retValue, 0);
    }


    protected void sendResult( ResultReceiver receiver, int actionCode, boolean retValue, int error){
        Bundle resultData = new Bundle();
        resultData.putBoolean(KEY_RESULT, retValue);
        resultData.putInt(KEY_ERROR, error);

        // The action code doubles as the ResultReceiver result code, so callers tell replies apart
        // by that code, not by a field in the Bundle.
        receiver.send(actionCode, resultData);
    }

    private void startThreads(){
        // start() must come before getLooper, which waits until the thread's looper is ready.
        mThread  = new HandlerThread("");
        mThread.start();
        mAsyncHandler = new Handler(mThread.getLooper());
    }

    private void stopThreads(){
        // A null token removes every pending callback and message.
        mAsyncHandler.removeCallbacksAndMessages(null);

        // Messages that have not been delivered are discarded; a task that is already running
        // finishes first.
        mThread.getLooper().quit();
    }
    
    protected Context getContext(){
        return mContext;
    }


    /**
     * Runs on the worker thread. The action is never null here, because onStartCommand only posts
     * non-null actions. The method returns false only for an action string that matches no branch;
     * a matched action returns true even when its Server call failed.
     */
    protected boolean processAction(String action, Bundle extras, ResultReceiver receiver){
        boolean result = true;
        boolean fromNotification = extras != null && extras.containsKey(KEY_FROM_NOTIFICATION);

        if(fromNotification){
            // The notification bar is closed before the action runs, whichever action it is.
            UiUtil.closeNotificationBar(getContext());
        }

        
        if (action.equals(ACTION_RECOVER)) {
            recoverAction(receiver);
        } else
        if (action.equals(ACTION_REQUEST_ACTIVATION)) {
            requestActivationAction(receiver);
        } else
        if (action.equals(ACTION_SETTINGS)) {
            showSettingsAction();
        } else
        if (action.equals(ACTION_PAUSE)) {
            pauseAction(receiver);
        } else
        if (action.equals(ACTION_RESUME)) {
            resumeAction(receiver);
        } else

        if (action.equals(ACTION_START_GLOBAL_ACTIVATION)) {
            startGlobalActivationAction(receiver);
        } else
        if (action.equals(ACTION_STOP_GLOBAL_ACTIVATION)) {
            stopGlobalActivationAction(receiver);
        } else
        if (action.equals(ACTION_START)) {
            startAction(receiver);
        }  else
        if (action.equals(ACTION_ACTIVATE)) {
             activateAction(receiver);
        } else
        if (action.equals(ACTION_DEACTIVATE)) {
            deactivateAction(receiver);
        } else
        if (action.equals(ACTION_STOP)) {
            stopAction(receiver);
        }
        else
        if (action.equals(ACTION_FORCE_ACTIVATE)) {
            forceActivateAction(receiver);
        }   
        else
        if (action.equals(ACTION_UPDATE_NOTIFICATION)) {
            updateNotification();
        }   
        else {
            result = false;
        }

        return result;
    }



    /**
     * Static and holding the service through a weak reference, so a queued task does not keep a
     * destroyed service reachable; if the service has been collected, the task does nothing.
     */
    protected static class ProcessActionTask implements Runnable {
        WeakReference<ServerService> outerPtr;
        String action;
        ResultReceiver receiver;
        Bundle extras;
        int startId;

        public ProcessActionTask(ServerService p, String action, Bundle extras, ResultReceiver receiver, int startId) {
            outerPtr = new WeakReference<>(p);
            this.action = action;
            this.receiver = receiver;
            this.extras = extras;
            this.startId = startId;
        }

        @Override
        public void run() {
            ServerService p = outerPtr.get();
            if(p == null)
                return;

            // Set just before dispatch, so unloadAction, which runs on this same thread inside
            // processAction, compares against this command's startId.
            p.mStartId = startId;
            p.processAction(action, extras, receiver);
        }
    }




    
}
