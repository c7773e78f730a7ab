/*
 * Registers a React Native native module that exports nothing beyond its name, which is the name
 * JavaScript uses to look it up.
 */
package com.legit;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * The story-share native module. JavaScript reaches it under its name.
 */
public class RNValneZaModule extends ReactContextBaseJavaModule {

  public static final String REACT_CLASS = "RNValneZa";

  public RNValneZaModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }
}
