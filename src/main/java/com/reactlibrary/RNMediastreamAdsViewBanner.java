/*
 * Creates an ad manager PublisherAdView with a unit id and one size chosen by name. The view is
 * returned neither loaded nor attached.
 */
package com.reactlibrary;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

/**
 * Builds the banner that RNMediastreamAdsView loads and, once loaded, shows.
 */
public class RNMediastreamAdsViewBanner {

    public static PublisherAdView setup(Context context, String id, String size) {
        PublisherAdView adView = new PublisherAdView(context);
        adView.setAdUnitId(id);
        adView.setAdSizes(adSize(size));
        return adView;
    }

    /**
     * The AdSize constant of that name. A missing or unknown name gives BANNER.
     */
    private static AdSize adSize(String name) {
        // Checked before the switch, because a switch on a null String throws
        // NullPointerException.
        if (name == null) {
            return AdSize.BANNER;
        }
        switch (name) {
            case "LARGE_BANNER":
                return AdSize.LARGE_BANNER;
            case "MEDIUM_RECTANGLE":
                return AdSize.MEDIUM_RECTANGLE;
            case "FULL_BANNER":
                return AdSize.FULL_BANNER;
            case "LEADERBOARD":
                return AdSize.LEADERBOARD;
            // Names are case-sensitive. "BANNER" itself, "large_banner" and any unknown name all
            // end up here.
            default:
                return AdSize.BANNER;
        }
    }
}
