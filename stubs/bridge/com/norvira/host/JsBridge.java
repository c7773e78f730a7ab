/*
 * Stand-in for React Native's JS side (it can't run on the JVM): installed on a React context, it
 * takes what native code sends to RCTEventEmitter.receiveEvent and RCTDeviceEventEmitter.emit,
 * prints it and keeps it. Used by the example and the tests. See README "Stand-ins".
 */
package com.norvira.host;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JsBridge implements RCTEventEmitter, DeviceEventManagerModule.RCTDeviceEventEmitter {

    /** Every view event and device event received, in order. */
    public final List<ReadableMap> events = new CopyOnWriteArrayList<>();

    /** Gives the context a JS side that is this bridge. */
    public static JsBridge install(ReactApplicationContext context) {
        JsBridge bridge = new JsBridge();
        CatalystInstance catalyst = mock(CatalystInstance.class, RETURNS_DEEP_STUBS);
        doReturn(bridge).when(catalyst).getJSModule(RCTEventEmitter.class);
        doReturn(bridge).when(catalyst).getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        context.initializeWithInstance(catalyst);
        return bridge;
    }

    @Override
    public void receiveEvent(int targetTag, String eventName, WritableMap event) {
        System.out.println("JS <- " + eventName + " of view " + targetTag + ": " + event);
        events.add(event);
    }

    @Override
    public void receiveTouches(String eventName, WritableArray touches, WritableArray changedIndices) {
    }

    @Override
    public void emit(String eventName, Object data) {
        System.out.println("JS <- device event " + eventName + ": " + data);
        // Unlike React Native, which passes any data to JS, this stub takes only maps; other data
        // throws ClassCastException.
        events.add((ReadableMap) data);
    }
}
