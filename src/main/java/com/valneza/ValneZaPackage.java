/*
 * Registers RNValneZaModule as a native module, built from the application context React Native
 * supplies. The package contributes no view managers, so createViewManagers returns an immutable
 * empty list.
 */
package com.valneza;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.legit.RNValneZaModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ValneZaPackage implements ReactPackage {

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  @Override
  public List<NativeModule> createNativeModules(
                              ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(new RNValneZaModule(reactContext));
  }

}
