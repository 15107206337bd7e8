package com.privenex.cursorcontrol.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Audio state queries used to decide whether the cursor may take a field.
 */
public class Util {

    public static String TAG = Util.class.getSimpleName();

    /**
     * True during a phone call or a VoIP call.
     */
    public static boolean isCallActive(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) return false;

        int mode = manager.getMode();
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    /**
     * True while music (any media stream) plays.
     */
    public static boolean isSoundActive(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return manager != null && manager.isMusicActive();
    }
}
