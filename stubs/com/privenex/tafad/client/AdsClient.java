/*
 * Stand-in for the tafad ads library, which can't be had: AdsClient, written from its callers.
 * A plain stand-in with no ad network: it never becomes ready and has no ads.
 */
package com.privenex.tafad.client;

import android.content.Context;

import com.privenex.tafad.ads.AdResource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ad source. Listeners are kept, but with no network they are never called.
 */
public class AdsClient {

    public static String TAG = AdsClient.class.getSimpleName();

    /**
     * Told when the client is ready and when ads arrive.
     */
    public interface Listener {
        void onClientReady();

        void onAdsReady(List<AdResource> ads);
    }

    private final Context mContext;
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();

    public AdsClient(Context context) {
        mContext = context;
    }

    public void addListener(Listener listener) {
        if (listener != null) {
            mListeners.addIfAbsent(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Always false: there is no ad network to connect to.
     */
    public boolean isReady() {
        return false;
    }

    /**
     * Always false: no ad is ever loaded.
     */
    public boolean areAdsAvailable() {
        return false;
    }

    /**
     * Always null: no ad is ever loaded.
     */
    public AdResource requestAd() {
        return null;
    }
}
