package com.privenex.cursorcontrol.ad;

import android.content.Context;

import com.privenex.tafad.client.AdsClient;

/**
 * Owns the one ads client of a screen.
 */
public class AdHelper {

    public static String TAG = AdHelper.class.getSimpleName();

    private AdsClient mClient;

    public AdHelper(Context context) {
        mClient = new AdsClient(context);
    }

    public AdsClient client() {
        return mClient;
    }
}
