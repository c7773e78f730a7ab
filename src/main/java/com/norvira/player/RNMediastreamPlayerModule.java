package com.norvira.player;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

public class RNMediastreamPlayerModule extends ReactContextBaseJavaModule {

    public static final String REACT_CLASS = "RNMediastreamPlayer";
    /**
     * Static, so each new module replaces it. Events go through the last context created.
     */
    private static ReactApplicationContext reactContext;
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
        constants.put("EXAMPLE_CONSTANT", "example");

        return constants;
    }

    @ReactMethod
    public void exampleMethod() {
    }

    /**
     * Sends the event to JavaScript listeners on the device event emitter under eventName.
     */
    private static void emitDeviceEvent(String eventName, WritableMap eventData) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, eventData);
    }
}
