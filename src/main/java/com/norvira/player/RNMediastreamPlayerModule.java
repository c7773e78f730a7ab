/*
 * Exposes player controls to JavaScript as a React Native native module registered as
 * RNMediastreamPlayer. Each player control method forwards its arguments unchanged to the view
 * manager in playerManager. The getters pass their Promise along, so the view manager resolves or
 * rejects it. The React context is kept in a static field so device events can be emitted to
 * JavaScript listeners.
 */
package com.norvira.player;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

public class RNMediastreamPlayerModule extends ReactContextBaseJavaModule {

    public static final String REACT_CLASS = "RNMediastreamPlayer";
    /**
     * Static so that the static emitDeviceEvent can reach it; each new module instance overwrites
     * it with its own context.
     */
    private static ReactApplicationContext reactContext;
    /**
     * Assigned by RNMediastreamPlayerPackage right after construction, and it must be set before
     * any JavaScript call arrives.
     */
    public RNMediastreamPlayerViewManager playerManager;

    public RNMediastreamPlayerModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // React Native reads this map once and exposes its entries to JavaScript as constants on
        // the module.
        constants.put("EXAMPLE_CONSTANT", "example");

        return constants;
    }

    @ReactMethod
    public void exampleMethod() {
    }

    // JS calls reach the player through the view manager, which is no native module itself.

    @ReactMethod
    public void play() {
        playerManager.play();
    }

    @ReactMethod
    public void pause() {
        playerManager.pause();
    }

    @ReactMethod
    public void toggle() {
        playerManager.toggle();
    }

    @ReactMethod
    public void seekTo(double seconds) {
        // The position is a double in seconds, so JavaScript numbers with fractions pass through
        // without rounding.
        playerManager.seekTo(seconds);
    }

    @ReactMethod
    public void setVolume(int volume) {
        playerManager.setVolume(volume);
    }

    @ReactMethod
    public void getVolume(Promise promise) {
        playerManager.getVolume(promise);
    }

    @ReactMethod
    public void getDuration(Promise promise) {
        playerManager.getDuration(promise);
    }

    @ReactMethod
    public void isPlaying(Promise promise) {
        playerManager.isPlaying(promise);
    }

    @ReactMethod
    public void enterFullscreen() {
        playerManager.enterFullscreen();
    }

    @ReactMethod
    public void exitFullscreen() {
        playerManager.exitFullscreen();
    }

    @ReactMethod
    public void showSelectorPopup(int type) {
        // The int selects which selector popup to show; it is passed through without any check
        // here.
        playerManager.showSelectorPopup(type);
    }

    @ReactMethod
    public void dismissMediastreamPlayer() {
        playerManager.dismissMediastreamPlayer();
    }

    @ReactMethod
    public void reloadPlayer(ReadableMap config) {
        // The config map is handed over as it came from JavaScript, so the view manager must read
        // and validate its keys.
        playerManager.reloadPlayer(config);
    }

    /**
     * Delivers eventData to JavaScript listeners subscribed to eventName through the
     * RCTDeviceEventEmitter.
     */
    private static void emitDeviceEvent(String eventName, WritableMap eventData) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, eventData);
    }
}
