/*
 * Stand-in for the Google Mobile Ads SDK (the ad service can't be had here): only the members this
 * project calls. See README "Stand-ins".
 */
package com.google.android.gms.ads.doubleclick;

/** An ad request; the stand-in's requests carry nothing. */
public final class PublisherAdRequest {
    /** The error code of a load with an invalid request, such as an empty ad unit id. */
    static final int ERROR_CODE_INVALID_REQUEST = 1;

    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
