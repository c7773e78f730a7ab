/*
 * Stand-in for the Google Mobile Ads SDK (the ad service can't be had here): only the members this
 * project calls. See README "Stand-ins".
 */
package com.google.android.gms.ads;

/** Hears an ad's lifecycle; every method does nothing unless overridden. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
