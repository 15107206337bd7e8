/*
 * Stand-in for the tafad ads library, which can't be had: AdsViewer, written from its callers.
 * A plain stand-in with no ad network: it only binds a given ad into the views it is given.
 */
package com.privenex.tafad.client;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.tafad.ads.AdResource;

/**
 * Shows one ad in a container: the ad view, with its title and icon views, is added to the
 * container by showAd and removed by recycle.
 */
public class AdsViewer {

    public static String TAG = AdsViewer.class.getSimpleName();

    private final Context mContext;
    private final AdsClient mClient;

    private ViewGroup mAdContainer;
    private View mAdView;
    private TextView mTitleView;
    private ImageView mIconView;
    private ImageView mActionButton;

    public AdsViewer(Context context, AdsClient client) {
        mContext = context;
        mClient = client;
    }

    /**
     * True once a container is set, until release.
     */
    public boolean isSetup() {
        return mAdContainer != null;
    }

    /**
     * Removes the current ad view and forgets the container and every view.
     */
    public void release() {
        recycle();
        mAdContainer = null;
    }

    public void setAdContainer(ViewGroup container) {
        mAdContainer = container;
    }

    public void hide() {
        if (mAdContainer != null) {
            mAdContainer.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (mAdContainer != null) {
            mAdContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the current ad view from the container and forgets it and its parts.
     */
    public void recycle() {
        if (mAdContainer != null && mAdView != null) {
            mAdContainer.removeView(mAdView);
        }
        mAdView = null;
        mTitleView = null;
        mIconView = null;
        mActionButton = null;
    }

    public void setAdView(View adView) {
        mAdView = adView;
    }

    public void setTitleView(TextView titleView) {
        mTitleView = titleView;
    }

    public void setIconView(ImageView iconView) {
        mIconView = iconView;
    }

    public void setActionButton(ImageView actionButton) {
        mActionButton = actionButton;
    }

    /**
     * Binds the ad's title and icon into the given views and adds the ad view to the container.
     */
    public void showAd(AdResource ad) {
        if (ad == null) return;

        if (mTitleView != null) {
            mTitleView.setText(ad.getTitle());
        }
        if (mIconView != null) {
            mIconView.setImageDrawable(ad.getIcon());
        }
        if (mAdContainer != null && mAdView != null && mAdView.getParent() == null) {
            mAdContainer.addView(mAdView);
        }
    }
}
