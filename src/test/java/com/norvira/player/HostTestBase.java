package com.norvira.player;

import static org.junit.Assert.assertTrue;

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerService;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.norvira.host.MainLoop;
import com.norvira.host.ReactHost;
import com.norvira.host.ShadowArguments;
import com.norvira.platform.MediaPlatformStandIn;
import com.reactlibrary.RNMediastreamAdsPackage;
import com.valneza.ValneZaPackage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The three packages in a React host, with the media platform's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public abstract class HostTestBase {
    private static MediaPlatformStandIn platform;
    protected ReactHost host;
    protected RNMediastreamPlayerModule js;
    private final List<RNMediastreamPlayerView> players = new ArrayList<>();

    @BeforeClass
    public static void startPlatform() throws Exception {
        platform = MediaPlatformStandIn.start();
    }

    @AfterClass
    public static void stopPlatform() throws Exception {
        platform.stop();
    }

    @Before
    public void startHost() {
        host = new ReactHost(new RNMediastreamPlayerPackage(), new RNMediastreamAdsPackage(), new ValneZaPackage());
        js = host.module("RNMediastreamPlayer");
    }

    @After
    public void releasePlayers() {
        // The views made by player() are released first; the service's player is checked for null
        // before it is released.
        players.forEach(RNMediastreamPlayerView::releasePlayer);
        if (MediastreamPlayerService.getMsPlayer() != null) {
            MediastreamPlayerService.getMsPlayer().releasePlayer();
        }
    }

    protected static String media(String path) {
        return platform.url() + path;
    }

    /** A player view created as React Native would, given the config prop of these keys and values. */
    protected RNMediastreamPlayerView player(Object... config) throws Exception {
        // React tags start at 10 and grow with each view, so a test's second player gets tag 11.
        RNMediastreamPlayerView view = host.createView("RNMediastreamPlayer", 10 + players.size());
        players.add(view);
        setConfig(view, config);
        return view;
    }

    protected void setConfig(RNMediastreamPlayerView view, Object... config) throws Exception {
        // Keys and values alternate, as JavaOnlyMap.of takes them, and are wrapped under the
        // config key, the one prop these tests set.
        host.setProps("RNMediastreamPlayer", view, JavaOnlyMap.of("config", JavaOnlyMap.of(config)));
    }

    protected long count(String name) {
        return host.eventNames().stream().filter(name::equals).count();
    }

    /** The value of the last event of that name. */
    protected ReadableMap value(String name) {
        List<String> names = host.eventNames();
        // The indexes line up because eventNames lists every event in host.js.events in the same
        // order; with no such event, lastIndexOf gives -1 and get throws.
        return host.js.events.get(names.lastIndexOf(name)).getMap("value");
    }

    protected void awaitEvents(String name, long count) {
        // Fails, naming the event and count, if they have not come within 30 s of real time; the
        // main loop keeps stepping meanwhile.
        assertTrue(name + " x" + count, MainLoop.runUntil(() -> count(name) >= count, 30000));
    }

    /** Waits in real time with the loopers standing still, so the player's position stays where it is. */
    protected static boolean awaitStandingStill(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s of real time and steps no looper, unlike awaitEvents.
        for (long deadline = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
        }
        return true;
    }

    protected static Object resolved(Consumer<PromiseImpl> call) {
        Object[] value = new Object[1];
        // The value is read right after the call, so only a promise resolved during the call is
        // seen; in any other case null comes back.
        call.accept(new PromiseImpl(args -> value[0] = args[0], null));
        return value[0];
    }
}
