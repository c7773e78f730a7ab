/*
 * Returns a PublisherInterstitialAd with its unit id and a listener that shows it once it has
 * loaded. Nothing here starts the load, so the caller must request it.
 */
package com.reactlibrary;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

/**
 * Builds an interstitial that shows itself as soon as it has loaded, so its caller need not keep it.
 */
public class RNMediastreamAdsViewIntersitial {

    public static PublisherInterstitialAd setup(Context context, String id) {
        // Declared final so that the anonymous listener can refer to the ad it has to show.
        final PublisherInterstitialAd interstitialAd = new PublisherInterstitialAd(context);
        interstitialAd.setAdUnitId(id);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }
        });
        return interstitialAd;
    }
}
