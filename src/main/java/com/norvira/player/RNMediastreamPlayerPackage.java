/*
 * Registers the player module with React Native and gives it a view manager to forward calls to.
 */
package com.norvira.player;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class RNMediastreamPlayerPackage implements ReactPackage {

    RNMediastreamPlayerViewManager playerManager;

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Creates the manager only when none exists yet, so repeated createNativeModules calls
        // share one instance.
        if (playerManager == null) {
            playerManager = new RNMediastreamPlayerViewManager();
        }
        RNMediastreamPlayerModule module = new RNMediastreamPlayerModule(reactContext);

        // The module's constructor takes no manager, so the manager is injected through its public
        // field.
        module.playerManager = playerManager;

        return Arrays.<NativeModule>asList(module);
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        playerManager = new RNMediastreamPlayerViewManager();
        return Arrays.<ViewManager>asList(
                new RNMediastreamPlayerViewManager()
        );
    }
}
