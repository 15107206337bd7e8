/*
 * Holds four on/off states (started, activated, global activation and paused) in AtomicBooleans so
 * they can be read and set from different threads, and passes them through a Parcel. The setters
 * chain: any call to setStarted clears paused and activated, and clearing activation clears
 * paused. Paused and resumed are reported only while activated. writeToParcel and readFromParcel
 * must keep the same byte order.
 */
package com.privenex.cursorcontrol.server;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicBoolean;

public class Flags implements Parcelable{
	
	public static String TAG = Flags.class.getSimpleName();
	
	private AtomicBoolean mGlobalActivation;
	private AtomicBoolean mStarted;
	private AtomicBoolean mActivated;
	private AtomicBoolean mPaused;
	
	public Flags(){
		reset();
	}
	
	public Flags(Parcel in) {
		 readFromParcel(in);
	 }

	 /**
	  * Replaces all four with new false values; the no-argument constructor relies on this so that
	  * no field is null before a getter runs.
	  */
	 public void reset(){
		mActivated = new AtomicBoolean(false);
		mStarted = new AtomicBoolean(false);
		mGlobalActivation = new AtomicBoolean(false);
		mPaused = new AtomicBoolean(false);
	 }
	 
	 
	public boolean globalActivation(){
		return mGlobalActivation.get();
	}
	
	public void setGlobalActivation(boolean activation){
		mGlobalActivation.set(activation);
	}	
	
	public boolean isActivated() {
		return mActivated.get();
	}


	public void setActivated(boolean activated) {
		mActivated.set(activated);
		if (!activated){
			setPaused(false);
		}
	}


	public boolean isStarted() {
		return mStarted.get();
	}


	/**
	 * Both true and false clear paused and activated, so after setStarted(true) isResumed() stays
	 * false until setActivated(true) is called.
	 */
	public void setStarted(boolean started) {
		mStarted.set(started);
		setPaused(false);
		setActivated(false);
	}


	/**
	 * Both this and isPaused return false while not activated, whatever the stored pause bit
	 * holds.
	 */
	public boolean isResumed() {
		return isActivated() && ! mPaused.get();
	}
	
	public boolean isPaused() {
		return isActivated() && mPaused.get();
	}
	

	 
	public void setPaused(boolean paused){
		mPaused.set(paused);
	}
	 

	@Override
	public int describeContents() {
		return 0;
	}
	

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		 // One byte per flag, in the order started, activated, global activation, paused;
		 // readFromParcel reads in the same order, so the two methods must change together.
		 dest.writeByte((byte) (mStarted.get() ? 1 : 0));
		 dest.writeByte((byte) (mActivated.get() ? 1 : 0));
		 dest.writeByte((byte) (mGlobalActivation.get() ? 1 : 0));
		 dest.writeByte((byte) (mPaused.get() ? 1 : 0));
	}
	

	 public void readFromParcel(Parcel in) {
		mStarted = new AtomicBoolean(in.readByte() != 0);
		mActivated = new AtomicBoolean(in.readByte() != 0);
		mGlobalActivation = new AtomicBoolean(in.readByte() != 0);
		mPaused = new AtomicBoolean(in.readByte() != 0);
	 }

	 public static final Parcelable.Creator<Flags> CREATOR = new Parcelable.Creator<Flags>() {

		 @Override
		 public Flags[] newArray(int size) {
			 return new Flags[size];
		 }

		 @Override
		public Flags createFromParcel(Parcel in) {
			return new Flags(in);
		}

	 };


}
