package com.privenex.cursorcontrol.server;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each setter also writes ServerState. isResumed and isPaused are both false unless activated.
 */
public class ServerFlags implements Parcelable {
    public static String TAG = ServerFlags.class.getSimpleName();

    private AtomicBoolean mStarted;
    private AtomicBoolean mActivated;
    private AtomicBoolean mGlobalActivation;
    private AtomicBoolean mPaused;



    public ServerFlags(){
        reset();
    }

    /**
     * Replaces the AtomicBooleans without writing ServerState, so ServerState keeps its old values
     * until the next setter call.
     */
    public  void  reset(){
        mStarted = new AtomicBoolean(false);
        mActivated = new AtomicBoolean(false);
        mGlobalActivation = new AtomicBoolean(false);
        mPaused = new AtomicBoolean(false);
    }

    public boolean isGlobalActivation() {
        return mGlobalActivation.get();
    }

    public void setGlobalActivation(boolean globalActivation) {
        mGlobalActivation.set(globalActivation);
        ServerState.i().setGlobalActivation(globalActivation);
    }


    public boolean isActivated() {
        return mActivated.get();
    }

    public void setActivated(boolean activated) {
        this.mActivated.set(activated);

        if (!activated)
            setPaused(false);

        ServerState.i().setActivated(activated);
    }


    public boolean isStarted() {
        return mStarted.get();
    }

    /**
     * Paused and activated are cleared both when starting and when stopping. Global activation is
     * left as it is.
     */
    public void setStarted(boolean started) {
        this.mStarted.set(started);
        setPaused(false);
        setActivated(false);
        ServerState.i().setStarted(started);
    }


    /**
     * If paused is set but activated is not, the server is neither resumed nor paused.
     */
    public boolean isResumed() {
        return isActivated() && !mPaused.get();
    }

    public boolean isPaused() {
        return isActivated() && mPaused.get();
    }

    public void setPaused(boolean paused) {
        this.mPaused.set(paused);
        ServerState.i().setPaused(paused);
    }


    // Parcelable Methods
    public ServerFlags (Parcel in){
        readFromParcel(in);
    }

    public static final Parcelable.Creator<ServerFlags> CREATOR
            = new Parcelable.Creator<ServerFlags>() {
        public ServerFlags[] newArray(int size) {
            return new ServerFlags[size];
        }

        public ServerFlags createFromParcel(Parcel in) {
            return new ServerFlags(in);
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // This byte order must match readFromParcel: started, activated, global, paused.
        dest.writeByte((byte) (mStarted.get() ? 1 : 0));
        dest.writeByte((byte) (mActivated.get() ? 1 : 0));
        dest.writeByte((byte) (mGlobalActivation.get() ? 1 : 0));
        dest.writeByte((byte) (mPaused.get() ? 1 : 0));
    }

    public void readFromParcel(Parcel in) {
        // Builds the flags directly, so ServerState is not written when reading.
        mStarted = new AtomicBoolean(in.readByte() != 0);
        mActivated = new AtomicBoolean(in.readByte() != 0);
        mGlobalActivation =  new AtomicBoolean(in.readByte() != 0);
        mPaused =  new AtomicBoolean(in.readByte() != 0);
    }
}
