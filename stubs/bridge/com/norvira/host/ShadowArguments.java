/*
 * Stand-in for React Native's native maps (their JNI library can't load on the JVM): a Robolectric
 * shadow that makes Arguments.createMap() answer a plain JavaOnlyMap. Used by the example and the
 * tests. See README "Stand-ins".
 */
package com.norvira.host;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {

    @Implementation
    protected static WritableMap createMap() {
        // React Native's own Arguments.createMap returns a WritableNativeMap; this shadow gives a
        // JavaOnlyMap.
        return new JavaOnlyMap();
    }
}
