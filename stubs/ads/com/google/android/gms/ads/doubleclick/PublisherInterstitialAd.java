/*
 * Stand-in for the Google Mobile Ads SDK (the ad service can't be had here): only the members this
 * project calls. See README "Stand-ins".
 */
package com.google.android.gms.ads.doubleclick;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

/**
 * A full-screen ad that "loads" on the main looper without any ad service, as the banner does, and
 * once loaded shows a plain dialog with the word "Ad".
 */
public final class PublisherInterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public PublisherInterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        PublisherAdRequest.answer(adUnitId, adListener, () -> loaded = true);
    }

    /** Does nothing until the ad has loaded. */
    public void show() {
        if (!loaded) {
            return;
        }
        TextView ad = new TextView(context);
        PublisherAdView.showAsAd(ad);
        Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(ad);
        dialog.show();
        // The real SDK works without a listener, but this stub throws NullPointerException here,
        // and in the load answer, if none was set.
        adListener.onAdOpened();
    }
}
