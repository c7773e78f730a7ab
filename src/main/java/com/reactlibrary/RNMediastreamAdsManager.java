/*
 * Lets React Native create RNMediastreamAdsView instances under the name RNMediastreamAds. It
 * hands each view the config prop whenever JS sets it, and exports a bubbling native "topChange"
 * event.
 */
package com.reactlibrary;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class RNMediastreamAdsManager extends SimpleViewManager<RNMediastreamAdsView> {

    public static final String REACT_CLASS = "RNMediastreamAds";

    @Override
    public RNMediastreamAdsView createViewInstance(ThemedReactContext reactContext) {
        // Makes a new view for each element that JS mounts, built on that element's themed
        // context.
        return new RNMediastreamAdsView(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // Maps the native "topChange" event to the JS onChange prop in the bubbling phase.
        return MapBuilder.builder()
                .put(
                        "topChange",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onChange")))
                .build();
    }

    @ReactProp(name = "config")
    public void setConfig(RNMediastreamAdsView view, ReadableMap config) {
        view.setConfig(config);
    }
}
