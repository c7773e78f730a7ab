/*
 * Stand-in for the Google Mobile Ads SDK (the ad service can't be had here): only the members this
 * project calls. See README "Stand-ins".
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * A banner that "loads" on the main looper without any ad service: an empty ad unit id fails as an
 * invalid request, any other loads. It shows a plain box of its ad size with the word "Ad".
 */
public class PublisherAdView extends TextView {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public PublisherAdView(Context context) {
        super(context);
        showAsAd(this);
    }

    /** The look of every stand-in ad: black "Ad" on a plain yellow box. */
    static void showAsAd(TextView view) {
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.rgb(255, 214, 0));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Only the first size is kept and the view always measures to it; the real view lets the ad
     * server choose among all the sizes given.
     */
    public void setAdSizes(AdSize... adSizes) {
        this.adSize = adSizes[0];
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        if (adUnitId == null || adSize == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        PublisherAdRequest.answer(adUnitId, adListener, () -> { });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density));
    }
}
