/*
 * Registers a React Native native module named "RNMediastreamAds" that exposes one constant and an
 * empty bridge method. The constructor stores its context in a static field, and the private
 * helper uses that field to send app-wide device events to JavaScript, so the helper works only
 * after a module has been constructed.
 */
package com.reactlibrary;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

public class RNMediastreamAdsModule extends ReactContextBaseJavaModule {

  public static final String REACT_CLASS = "RNMediastreamAds";
  /**
   * Static, so every instance shares it and the most recently constructed module's context
   * replaces any earlier one.
   */
  private static ReactApplicationContext reactContext = null;

  public RNMediastreamAdsModule(ReactApplicationContext context) {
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

  /**
   * If no module has been constructed yet, reactContext is null and this call throws a
   * NullPointerException.
   */
  private static void emitDeviceEvent(String eventName, WritableMap eventData) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, eventData);
  }

  @ReactMethod
  public void exampleMethod() {
  }
}
