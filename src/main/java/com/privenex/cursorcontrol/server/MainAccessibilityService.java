/*
 * Lets the volume keys move the text cursor one character at a time in an editable field of
 * another app, and reports window changes to RunningAppsManager on a background thread.
 * onAccessibilityEvent keeps the current editable node in mSource. updateServiceInfo then widens
 * or narrows the subscribed events, and asks for key filtering only while a node is held.
 * onKeyEvent turns volume presses into synthetic MotionEvents for a GestureDetector: its onDown
 * moves the cursor once, and its onLongPress starts CursorMover repeating on the HandlerThread
 * until key-up. init, run from onServiceConnected, must come before anything uses the handlers,
 * the mover or the detector.
 */
package com.privenex.cursorcontrol.server;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.cursorcontrol.App;
import com.privenex.cursorcontrol.prefs.CursorDirectionValues;
import com.privenex.cursorcontrol.utils.Util;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.managers.RunningAppsManager;

public class MainAccessibilityService extends AccessibilityService {

	public static String TAG = MainAccessibilityService.class.getSimpleName();
	
	/**
	 * Set on connect and cleared in release, so i() returns null before connect and after release.
	 */
	private static MainAccessibilityService sInstance = null;
	
	
	protected volatile Handler mAsyncHandler;
	protected volatile Handler mUiHandler;

	private Context mContext;
	private CursorMover mCursorMover;
	
	private GestureDetector mGestureDetector;
	
	
	
	/**
	 * The editable node that cursor moves act on. This service owns it and recycles it when it is
	 * replaced or dropped. While it is non-null, updateServiceInfo requests key filtering.
	 */
	AccessibilityNodeInfo mSource;
	protected volatile HandlerThread mThread;

	
	/**
	 * Down time of the last synthetic press, reused as the down time of the matching up event so
	 * the detector sees one gesture.
	 */
	private long mLastKeyDownTime=0;
	
	@Override
	public void onCreate() {
		LogHelper.log(TAG, "onCreate");
		mContext = this.getApplicationContext();
	}

	private void init()
	{

		// mAsyncHandler and CursorMover's handler share this thread's looper. The thread must be
		// started before CursorMover is built, because its constructor reads the looper.
		mThread = new HandlerThread("");
		mThread.start();
		mAsyncHandler = new Handler(mThread.getLooper());
		// With no looper given, this handler binds to the looper of the thread that runs init.
		mUiHandler = new Handler(); 
		
		mCursorMover = new CursorMover(this);
		mGestureDetector = new GestureDetector(mContext, new Gesture());
		
		updateServiceInfo();
	}

	public static MainAccessibilityService i(){
		return sInstance;
	}

	/**
	 * Stops any repeat and drops the node, so the recomputed service info no longer filters keys.
	 */
	public void reset(){
		if (mCursorMover.isRepeating()){
			mCursorMover.stopRepeating();
		}
		if ( mSource != null)
			mSource.recycle();
		
		mSource = null;

		updateServiceInfo();
	}

	
	@Override
	public void onServiceConnected() {
		super.onServiceConnected();
		
		LogHelper.log(TAG, "onServiceConnected");
		
		sInstance = this;
		init();
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		LogHelper.log(TAG, "onAccessibilityEvent "+getEventType(event));

		try {
			// Nothing is done until Server is ready and started.
			if (event == null
					|| !Server.ready()
					|| ! Server.i().isStarted()
					) return ;
	
			
			int eventType = event.getEventType();
			AccessibilityNodeInfo source = event.getSource();
			
			if (eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED ){
				// A node is kept only if it is editable, no call is active and, when the setting
				// is on, no sound is playing. Any other focus drops the old node and ends a repeat,
				// since the key-up no longer reaches this service once the keys are unfiltered.
				if ( source != null && source.isEditable()&& checkAudioConstraint() ){
					// The old node is recycled before it is replaced, so at most one node is held.
					if ( mSource != null){
						mSource.recycle();
					}
					
					mSource = source;
					updateServiceInfo();
				} else if ( mSource != null){
					if (mCursorMover.isRepeating()){
						mCursorMover.stopRepeating();
					}
					mSource.recycle();
					mSource = null;
					updateServiceInfo();
				}
			}
		
			// A selection change or click picks up an editable node only when none is held, so it
			// never replaces a node taken from focus.
			if ( ( eventType == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED || eventType == AccessibilityEvent.TYPE_VIEW_CLICKED)
					&& source != null
					&& mSource == null ) {
				if ( source.isEditable() && checkAudioConstraint()){
					mSource = source;
					updateServiceInfo();
				}
			}
			
			if ( eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ){
				// The values are copied out here because source is recycled at the end of this
				// method, before the posted task runs. bounds stays empty when source is null.
				CharSequence packageName = event.getPackageName();
				Rect bounds = new Rect();
				if ( source != null){
					source.getBoundsInScreen(bounds);
				}
				CharSequence className = event.getClassName();
				mAsyncHandler.post(new Runnable() {
					
					@Override
					public void run() {
						processAccessibilityEvent(eventType
								, packageName
								,className
								,bounds);		
					}
				});
				
			}
			
			// Every node not kept as mSource is recycled here; the kept one lives until it is
			// replaced or dropped.
			if ( source != null && source != mSource ){
				source.recycle();
			}


		} catch (Exception e) {
			LogHelper.logx(e);
		}
	}
	
	
	@Override
	protected boolean onKeyEvent(KeyEvent event){
		LogHelper.log(TAG, "onKeyEvent "+event.getKeyCode());
		
		boolean handled = false;
		
		
		// Keys are taken only while resumed and holding a node. Otherwise they go to super, so the
		// volume keys keep their normal use.
		if (Server.ready()
				&& Server.i().isResumed()
				&& mSource != null
				){
			 if ( event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ){
				if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
					triggerOnGestureDownEvent(KeyEvent.KEYCODE_VOLUME_UP);
				} else {
					triggerOnGestureUpEvent(KeyEvent.KEYCODE_VOLUME_UP);
				}
				
				
				handled = true;
			 } else	if ( event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN ){
				 if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
						triggerOnGestureDownEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
					} else {
						triggerOnGestureUpEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
					}
					
					
					handled = true;
			 }
		 }
		 
		// Returning true consumes the key, so the system does not also change the volume.
		if ( handled ) return true;
		
		return super.onKeyEvent(event);
	}

	/**
	 * Names event types for the log. Unlisted types fall back to their numeric value as text.
	 */
	private String getEventType(AccessibilityEvent event) {
		String eventType = "";
		switch (event.getEventType()) {
		case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
			eventType = "TYPE_NOTIFICATION_STATE_CHANGED";
			break;
		case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
			eventType = "TYPE_VIEW_ACCESSIBILITY_FOCUSED";
			break;
		case AccessibilityEvent.TYPE_VIEW_FOCUSED:
			eventType = "TYPE_VIEW_FOCUSED";
			break;
		case AccessibilityEvent.TYPE_VIEW_SELECTED:
			eventType = "TYPE_VIEW_SELECTED";
			break;
		case AccessibilityEvent.TYPE_VIEW_CLICKED:
			eventType = "TYPE_VIEW_CLICKED";
			break;
		case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
			eventType = "TYPE_WINDOW_STATE_CHANGED";
			break;
		case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
			eventType = "TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED";
			break;
		case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
			eventType = "TYPE_VIEW_HOVER_ENTER";
			break;
		case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT:
			eventType = "TYPE_VIEW_HOVER_EXIT";
			break;
		case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:
			eventType = "TYPE_GESTURE_DETECTION_START";
			break;
		case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:
			eventType = "TYPE_GESTURE_DETECTION_END";
			break;
		case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
			eventType = "TYPE_VIEW_LONG_CLICKED";
			break;
		case AccessibilityEvent.TYPE_VIEW_SCROLLED:
			eventType = "TYPE_VIEW_SCROLLED";
			break;
		case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY:
			eventType = "TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY";
			break;
		case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
			eventType = "TYPE_VIEW_TEXT_SELECTION_CHANGED";
			break;
		case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
			eventType = "TYPE_WINDOW_CONTENT_CHANGED";
			break;
		case AccessibilityEvent.TYPE_VIEW_CONTEXT_CLICKED:
			eventType = "TYPE_VIEW_CONTEXT_CLICKED";
			break;
		case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
			eventType = "TYPE_TOUCH_INTERACTION_START";
			break;
		case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:
			eventType = "TYPE_TOUCH_INTERACTION_END";
			break;
		default:
			eventType = eventType+event.getEventType();
			break;
		}

		return eventType;
	}
	
	@Override
	public void onInterrupt() {
		LogHelper.log(TAG, "onInterrupt");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogHelper.log(TAG, "onUnbind");
		release();
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		LogHelper.log(TAG, "onDestroy");
		super.onDestroy();
		// Skips release when onUnbind has already run it and cleared sInstance.
		if ( sInstance != null){
			release();
		}
	}
	
	/**
	 * Returns false during a call, and also when the disable-by-audio setting is on and sound is
	 * playing; otherwise true.
	 */
	private boolean checkAudioConstraint(){
		boolean allow = true;

		if ( Util.isCallActive(mContext)){
			allow = false;
		} else if ( App.settings().getDisableByAudio() && Util.isSoundActive(mContext)) {
			allow = false;
		}
		
		return allow;
	}
	
	/**
	 * Rebuilds the subscription from zero on each call. Started adds window state changes;
	 * activated adds focus, selection and click; a held node adds key filtering. For example,
	 * started and activated with no node gives four event types and no flags.
	 */
	private void updateServiceInfo() {
		LogHelper.log(TAG, "updateServiceInfo()\n ");
		
		AccessibilityServiceInfo info = getServiceInfo();
		
		// With both cleared, a server that is not started receives no events and no keys.
		info.eventTypes = 0;
		info.flags = 0;

		
		if ( Server.ready() && Server.i().isStarted() ) {
			info.eventTypes |= AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
			
			if ( Server.i().isActivated() ) {
				info.eventTypes |= AccessibilityEvent.TYPE_VIEW_FOCUSED;
				info.eventTypes |= AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED;
				info.eventTypes |= AccessibilityEvent.TYPE_VIEW_CLICKED;
				
				if (mSource !=  null){
					// to receive onKeyEvent
					info.flags |= ( AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS);
				}
	
			}
		}

		setServiceInfo(info);		
	}
	
	
	private void processAccessibilityEvent(int eventType, CharSequence packageName
			  ,CharSequence className
			  ,Rect bounds)
	{
		LogHelper.log(TAG, "processAccessibilityEvent "+eventType);
		if ( packageName != null
				&& className != null ){
			RunningAppsManager.i().updateCurrentRunningApp(packageName.toString(), className.toString(), bounds);
		}
	}

	
	/**
	 * Pending tasks are removed before the looper quits, and clearing sInstance makes i() return
	 * null.
	 */
	private void release(){
		mUiHandler.removeCallbacksAndMessages(null);
		mAsyncHandler.removeCallbacksAndMessages(null);
		
		mThread.getLooper().quit();
		
		sInstance = null;
	}


	// the key code is carried as the device id of the synthetic motion event
	private void triggerOnGestureDownEvent(int keyCode){
		// Event time equals down time. A key held past the GestureDetector long-press timeout
		// leads to onLongPress.
		mLastKeyDownTime = SystemClock.uptimeMillis();
		MotionEvent mv = MotionEvent.obtain(mLastKeyDownTime, mLastKeyDownTime, MotionEvent.ACTION_DOWN, 0.f, 0.f, 1.0f, 1.0f, 0, 1.0f, 1.0f, keyCode, 0);
		mGestureDetector.onTouchEvent(mv);
		
	}
	
	private void triggerOnGestureUpEvent(int keyCode){
		long now = SystemClock.uptimeMillis();

		// After the up event reaches the detector, any repeat is stopped, so a long press moves
		// the cursor only until the key is released.
		MotionEvent mv = MotionEvent.obtain(mLastKeyDownTime, now, MotionEvent.ACTION_UP, 0.f, 0.f, 1.0f, 1.0f, 0, 1.0f, 1.0f, keyCode, 0);
		mGestureDetector.onTouchEvent(mv);
		
		if ( mCursorMover.isRepeating()){
			mCursorMover.stopRepeating();
		}
	}
	
	
	public void onServerStateChanged()
	{
		LogHelper.log(TAG, "onServerStateChanged");		
		// Re-derives the subscribed events and key filtering from the current Server state.
		updateServiceInfo();
	}
	
	/**
	 * Moves the cursor in the service's node by one character per step. When repeating, it runs a
	 * step and reposts itself every mInterval milliseconds on the service's HandlerThread, with
	 * mRepeating guarded by this object's lock.
	 */
	public static class CursorMover{
		public static int DIRECTION_BACKWARD = 0;
		public static int DIRECTION_FORWARD = 1;
		
		/**
		 * At 50 ms between steps, a held key moves about 20 characters per second.
		 */
		private static long CURSOR_MOVEMENT_DELAY = 50;
		
		private MainAccessibilityService mService;
		private Handler mHandler;
		private long mInterval;
		private int mDirection = DIRECTION_BACKWARD;
		private boolean mRepeating;
		private Runnable mRepeatingMovementTask;
		
		public CursorMover(MainAccessibilityService service){
			mService = service;
			mHandler = new Handler(mService.mThread.getLooper());
			mInterval = CURSOR_MOVEMENT_DELAY;
			
			mRepeating = false;
			
			mRepeatingMovementTask = new Runnable() {
				
				@Override
				public void run() {
					// The flag is checked under the lock and the move runs outside it. The task
					// reposts only if the flag is still set, so a stopRepeating between steps ends
					// the chain.
					synchronized (CursorMover.this) {
						if (! mRepeating ) return;
					}
					
					CursorMover.this.run();
					
					synchronized (CursorMover.this) {
						if ( mRepeating )
							mHandler.postDelayed(this, mInterval);
					}
				}
			};		
		}
		
		
		public synchronized boolean isRepeating(){
			return mRepeating;
		}
		
		/**
		 * The first step runs at once on the caller's thread, and later steps run on the handler
		 * thread. The lock is reentrant, so the task's own synchronized blocks do not block here.
		 */
		public synchronized void startRepeating(int direction){
			mDirection = direction;
			mRepeating = true;
			mRepeatingMovementTask.run();
		}
		
		
		public synchronized void stopRepeating(){
			mRepeating = false;
			// Clearing the flag and removing the pending task together means no later step runs.
			mHandler.removeCallbacks(mRepeatingMovementTask);
		}

		
		/**
		 * Moves one character back, and does nothing unless Server is resumed and a node is held.
		 */
		public void moveCursorBackward(){
			if(Server.ready()
					&& Server.i().isResumed()
					&& mService.mSource !=null ){
						Bundle bundle = new Bundle();
						bundle.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT, AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER);
						mService.mSource.performAction(AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY, bundle);
			}
		}
		
		public void moveCursorForward(){
			if(Server.ready()
					&& Server.i().isResumed()
					&& mService.mSource !=null ){
						Bundle bundle = new Bundle();
						bundle.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT, AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER);
						mService.mSource.performAction(AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY, bundle);
			}
		}
		private void run(){
			// Exceptions are caught and logged, so a failing action still lets the repeating task
			// repost itself.
			try {
				if (mDirection == DIRECTION_BACKWARD){
					moveCursorBackward();
				} else {
					moveCursorForward();
				}
			} catch (Exception e) {
				LogHelper.logx(e);
			}
			
		}
	}
	
	/**
	 * Reads the key code from the device id. With the LEFT_RIGHT direction setting, volume up
	 * moves backward and volume down moves forward; any other setting reverses this.
	 */
	class Gesture extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onDown(MotionEvent e) {
			LogHelper.log(TAG, "mGestureDetector onDown ");
			
			if ( e.getDeviceId() == KeyEvent.KEYCODE_VOLUME_UP ){
				if (Server.i().settings().getCursorDirection().equals(CursorDirectionValues.LEFT_RIGHT)){
					mCursorMover.moveCursorBackward();
				} else {
					mCursorMover.moveCursorForward();
				}
			} else if ( e.getDeviceId() == KeyEvent.KEYCODE_VOLUME_DOWN ){
				if (Server.i().settings().getCursorDirection().equals(CursorDirectionValues.LEFT_RIGHT)){
					mCursorMover.moveCursorForward();
				} else {
					mCursorMover.moveCursorBackward();
				}
			}
			
			return super.onDown(e);
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			LogHelper.log(TAG, "mGestureDetector onSingleTapUp ");
			
			return super.onSingleTapUp(e);
		}
		
		
		@Override
		public void onLongPress(MotionEvent e) {
			LogHelper.log(TAG, "mGestureDetector onLongPress ");
			// Uses the same key-to-direction mapping as onDown, but starts a repeat instead of a
			// single move.
			if ( e.getDeviceId() == KeyEvent.KEYCODE_VOLUME_UP ){
				if (Server.i().settings().getCursorDirection().equals(CursorDirectionValues.LEFT_RIGHT)){
					mCursorMover.startRepeating(CursorMover.DIRECTION_BACKWARD);
				} else {
					mCursorMover.startRepeating(CursorMover.DIRECTION_FORWARD);
				}
			} else if ( e.getDeviceId() == KeyEvent.KEYCODE_VOLUME_DOWN ){
				if (Server.i().settings().getCursorDirection().equals(CursorDirectionValues.LEFT_RIGHT)){
					mCursorMover.startRepeating(CursorMover.DIRECTION_FORWARD);
				} else {
					mCursorMover.startRepeating(CursorMover.DIRECTION_BACKWARD);
				}
			}
			super.onLongPress(e);
		}

	};
	
	
	
}
