/*
 * Drives the player and ads packages through a host under Robolectric and prints what JS would
 * receive. It starts the platform, then lists each native module with its constants and each view
 * manager. It then plays a platform audio item, a live radio in the foreground service, and a
 * banner ad. Each stage sets a view's config prop, then spins the main loop until an expected
 * event name has reached the host, so every stage waits on the one before. The platform is stopped
 * only after the last stage.
 */
package com.norvira.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerService;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.uimanager.ViewManager;
import com.norvira.host.MainLoop;
import com.norvira.host.ReactHost;
import com.norvira.host.ShadowArguments;
import com.norvira.platform.MediaPlatformStandIn;
import com.norvira.player.RNMediastreamPlayerModule;
import com.norvira.player.RNMediastreamPlayerPackage;
import com.reactlibrary.RNMediastreamAdsPackage;
import com.valneza.ValneZaPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The start: does the React Native host's part under Robolectric (React Native can't run here) and
 * prints every event that JS would receive. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class ExampleStart {

    @Test
    public void start() throws Exception {
        MediaPlatformStandIn platform = MediaPlatformStandIn.start();
        ReactHost host = new ReactHost(new RNMediastreamPlayerPackage(), new RNMediastreamAdsPackage(), new ValneZaPackage());
        for (NativeModule module : host.modules()) {
            // The cast assumes every module of these three packages extends BaseJavaModule; any
            // other module would throw ClassCastException here.
            System.out.println("module " + module.getName() + ", constants " + ((BaseJavaModule) module).getConstants());
        }
        for (ViewManager manager : host.viewManagers()) {
            System.out.println("view manager " + manager.getName());
        }

        System.out.println("-- player: an audio item of the platform, by id");
        View player = host.createView("RNMediastreamPlayer", 11);
        // There is no src here, so the player asks the platform for the item by its id instead of
        // playing a URL.
        host.setProps("RNMediastreamPlayer", player, JavaOnlyMap.of("config", JavaOnlyMap.of("id", "morning-show",
                "accountID", "example-account", "audio", true, "audioVideoFormat", "MP3", "shouldSetDurationUpdater", true)));
        // Calls on the module below need a prepared player, so the stage waits for the first ready
        // event.
        MainLoop.runUntil(() -> host.eventNames().contains("ready"), 20000);
        RNMediastreamPlayerModule module = host.module("RNMediastreamPlayer");
        // A promise's resolve callback receives its arguments as an array, and the first one is
        // the duration. The reject callback is null, so nothing is printed on failure.
        module.getDuration(new PromiseImpl(duration -> System.out.println("getDuration -> " + duration[0] + " ms"), null));
        module.pause();
        // Running the loop between pause and play lets the pause event be delivered before
        // playback resumes.
        MainLoop.runFor(500);
        module.play();
        MainLoop.runUntil(() -> host.eventNames().contains("end"), 20000);

        System.out.println("-- player: live radio with widget notifications, in the foreground service");
        View radio = host.createView("RNMediastreamPlayer", 12);
        host.setProps("RNMediastreamPlayer", radio, JavaOnlyMap.of("config", JavaOnlyMap.of("id", "radio-one", "live", true,
                "audio", true, "audioVideoFormat", "MP3", "miniPlayerConfig", JavaOnlyMap.of("hasWidgetNotifications", true,
                        "name", "Radio One", "description", "Live", "image", "", "setStateNext", true))));
        // The radio's widget notifications make the view ask for the player service. The host
        // starts that service here so that its notification can be read.
        ServiceController<MediastreamPlayerService> service = host.startRequestedService();
        // Waits for at least two song changes. The extra 100 of loop time lets work queued by the
        // last change run before the notification is read.
        MainLoop.runUntil(() -> host.eventNames().stream().filter("onLiveAudioCurrentSongChanged"::equals).count() >= 2, 20000);
        MainLoop.runFor(100);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        module.dismissMediastreamPlayer();

        System.out.println("-- ads: a banner");
        View ads = host.createView("RNMediastreamAds", 13);
        host.setProps("RNMediastreamAds", ads, JavaOnlyMap.of("config", JavaOnlyMap.of("type", "banner", "id", "/example/banner", "size", "BANNER")));
        // The ads stage waits less than the player stages, and it continues whether or not
        // onAdLoaded arrives.
        MainLoop.runUntil(() -> host.eventNames().contains("onAdLoaded"), 5000);
        platform.stop();
    }
}
