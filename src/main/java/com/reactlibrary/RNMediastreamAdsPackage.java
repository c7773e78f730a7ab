/*
 * Bundles the bridge module and the view manager class RNMediastreamAdsManager so a React Native
 * host can register both. Each call to createNativeModules builds a new module from the given
 * context and also records that context in a field.
 */
package com.reactlibrary;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class RNMediastreamAdsPackage implements ReactPackage {

  private ReactApplicationContext reactContext;

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
    return Arrays.<NativeModule>asList(
      new RNMediastreamAdsModule(reactContext)
    );
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext context) {
    // A new manager instance is created on every call rather than reused.
    return Arrays.<ViewManager>asList(
        new RNMediastreamAdsManager()
    );
  }

  public List<Class<? extends JavaScriptModule>> createJSModules() {
    return null;
  }
}
