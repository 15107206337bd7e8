/*
 * Stand-in for the tafad ads library, which can't be had: AdResource, written from its callers.
 * No ad network: the stand-in client never hands one out.
 */
package com.privenex.tafad.ads;

import android.graphics.drawable.Drawable;

/**
 * One ad: its title and icon.
 */
public class AdResource {

    public static String TAG = AdResource.class.getSimpleName();

    private final String mTitle;
    private final Drawable mIcon;

    public AdResource(String title, Drawable icon) {
        mTitle = title;
        mIcon = icon;
    }

    public String getTitle() {
        return mTitle;
    }

    public Drawable getIcon() {
        return mIcon;
    }
}
