/*
 * Stand-in for the Google Mobile Ads SDK (the ad service can't be had here): only the members this
 * project calls. See README "Stand-ins".
 */
package com.google.android.gms.ads.doubleclick;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

/** An ad request; the stand-in's requests carry nothing. */
public final class PublisherAdRequest {
    /** The error code of a load with an invalid request, such as an empty ad unit id. */
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    /**
     * The stand-in's answer to every load, on the main looper: an empty ad unit id fails as an
     * invalid request; any other loads, running onLoaded just before the listener hears it.
     */
    static void answer(String adUnitId, AdListener adListener, Runnable onLoaded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId.isEmpty()) {
                adListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
            } else {
                onLoaded.run();
                adListener.onAdLoaded();
            }
        });
    }

    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
