/*
 * A RelativeLayout that hosts a Google Mobile Ads publisher ad configured from a JavaScript props
 * map and reports its load state back to JavaScript. setConfig builds either a banner or an
 * interstitial and starts loading it. The shared listener updates the onLoad flag on banner
 * callbacks, sends each change as a "topChange" event for this view's id, and attaches the banner
 * once it loads. requestLayout is overridden to force a manual measure and layout pass.
 */
package com.reactlibrary;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

public class RNMediastreamAdsView extends RelativeLayout {
    
    protected ReactContext mReactContext;
    /**
     * React Native maps the "topChange" native event to the component's onChange prop.
     */
    protected static String EVENT_NAME = "topChange";
    public PublisherAdView adView;
    public RelativeLayout.LayoutParams params;
    /**
     * Set to false in the constructor, so it is never null; it becomes true on load and false on
     * close or failure.
     */
    public Boolean onLoad;
    
    public RNMediastreamAdsView(ReactContext context) {
        super(context);
        onLoad = false;
        mReactContext = context;
    }

    public void setConfig(ReadableMap params) {
        // Both "type" and "id" must be present; any type other than "banner" or "interstitial" is
        // ignored.
        if (params != null && params.hasKey("type") && params.hasKey("id")) {
            if(params.getString("type").equals("banner")){
                adView = RNMediastreamAdsViewBanner.setup(mReactContext,params.getString("id"), params.getString("size"));
                // The banner is not added here; these params are stored and used when onAdLoaded
                // attaches it at the bottom centre.
                this.params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                this.params.addRule(ALIGN_PARENT_BOTTOM);
                this.params.addRule(CENTER_HORIZONTAL);
                adView.setAdListener(mAdListener);
                adView.loadAd(new PublisherAdRequest.Builder().build());
            }
            else if(params.getString("type").equals("interstitial")){
                // This interstitial gets no listener and is not kept in a field, so this branch
                // never changes onLoad or sends events.
                PublisherInterstitialAd interstitialAd = RNMediastreamAdsViewIntersitial.setup(mReactContext,params.getString("id"));
               interstitialAd.loadAd(new PublisherAdRequest.Builder().build());
                   
            }            
          
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Posting lets the explicit measure and layout at the current bounds run after the current
        // pass, so a banner added later by onAdLoaded gets sized and positioned.
        post(new Runnable() {
            @Override
            public void run() {
                measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                layout(getLeft(), getTop(), getRight(), getBottom());
            }
        });
    }
   
AdListener mAdListener = new AdListener() {

    @Override
    public void onAdOpened() {
      
    }

    @Override
    public void onAdClicked() {
      
    }

    @Override
    public void onAdLeftApplication() {
        
                
    }

    @Override
    public void onAdClosed() {
        onLoad = false;
        dispatchEvent("onAdClosed", onLoad);
        Log.d("Pasa por","onAdClosed");        
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        onLoad = false;
          dispatchEvent("onAdFailedToLoad", onLoad);
        Log.d("Pasa x onAdFailedToLoad",String.valueOf(onLoad)); 

             
    }

    @Override
    public void onAdLoaded() {
     onLoad = true;
    dispatchEvent("onAdLoaded", onLoad);
    Log.d("Pasa x onAdLoaded",String.valueOf(onLoad)); 
       
    // A refreshed banner is already attached
    if (adView.getParent() == null) {
        // addView throws IllegalStateException for a view that already has a parent, so the check
        // keeps refresh loads from failing.
        addView(adView, params);
    }
        
    }
    

  };

    /**
     * For example, a failed load sends {name: "onAdFailedToLoad", value: false}.
     */
    protected void dispatchEvent(String name, boolean onLoad) {
        WritableMap event = Arguments.createMap(); 
        event.putString("name", name);
        event.putBoolean("value", onLoad);
        sendEvent(event);
        
        
    }

    /**
     * Targeting getId() delivers the event only to this view's JavaScript component.
     */
    protected void sendEvent(WritableMap event) {        
        ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(
            getId(),
            EVENT_NAME,
            event);
    }

}
