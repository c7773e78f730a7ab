/*
 * Bridges a React Native "config" prop and a set of imperative calls to a native player view.
 * setPlayerConfig turns the prop map into two objects: a player config built by
 * preparePlayerConfig, and a metadata map holding the mini-player text, notification flags and
 * updater flags. It then configures or reloads the view and keeps that view in a static field.
 * Every other action reads that static view, does nothing while it is null, and only logs
 * exceptions. Promise-returning queries resolve with a zero or false fallback instead of
 * rejecting.
 */
package com.norvira.player;

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

/**
 * Creates one RNMediastreamPlayerView per React component and routes prop updates and actions to
 * it.
 */
public class RNMediastreamPlayerViewManager extends SimpleViewManager<RNMediastreamPlayerView> {

    public static final String REACT_CLASS = "RNMediastreamPlayer";
    /**
     * Shared by all instances and overwritten by whichever view last received a config prop, so
     * actions always target the most recently configured view, even when several players are
     * mounted.
     */
    public static RNMediastreamPlayerView mdstrmView;

    @Override
    public RNMediastreamPlayerView createViewInstance(ThemedReactContext reactContext) {
        return new RNMediastreamPlayerView(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // Maps the native "topChange" event name to the JavaScript onChange prop in the bubbling
        // phase; the view must dispatch under "topChange" for onChange handlers to fire.
        return MapBuilder.builder()
                .put(
                        "topChange",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onChange")))
                .build();
    }

    /**
     * A null map yields an SDK-default config. Booleans use two default styles: "!hasKey || get"
     * defaults to true (showControls, autoplay, tryToGetMetadataFromLiveWhenAudio,
     * denyAdaptativeMode), while "hasKey && get" defaults to false. For example, {autoplay:false}
     * gives autoplay false but showControls true.
     */
    private MediastreamPlayerConfig preparePlayerConfig(ReadableMap config) {
        MediastreamPlayerConfig playerConfig = new MediastreamPlayerConfig();

        if (config != null) {
            playerConfig.referer = config.hasKey("referer") ? config.getString("referer"):null;
            playerConfig.debug = config.hasKey("debug") && config.getBoolean("debug") ;
            playerConfig.showControls = !config.hasKey("showControls") || config.getBoolean("showControls");
            playerConfig.autoplay = !config.hasKey("autoplay") || config.getBoolean("autoplay");
            playerConfig.tryToGetMetadataFromLiveWhenAudio= !config.hasKey("tryToGetMetadataFromLiveWhenAudio") || config.getBoolean("tryToGetMetadataFromLiveWhenAudio");
            playerConfig.mute = config.hasKey("mute") && config.getBoolean("mute");
            playerConfig.showDismissButton =  config.hasKey("showDismissButton") && config.getBoolean("showDismissButton");
            playerConfig.initPlayerOnFullScreenMode =  config.hasKey("initPlayerOnFullScreenMode") && config.getBoolean("initPlayerOnFullScreenMode");
            playerConfig.castAvailable =  config.hasKey("castAvailable") && config.getBoolean("castAvailable");
            playerConfig.needReload =  config.hasKey("needReload") && config.getBoolean("needReload");
            playerConfig.denyAdaptativeMode =  !config.hasKey("denyAdaptativeMode") || config.getBoolean("denyAdaptativeMode");
            playerConfig.dvr =  config.hasKey("dvr") && config.getBoolean("dvr");
            // An absent windowDvr becomes 0 rather than keeping the SDK default.
            playerConfig.windowDvr= config.hasKey("windowDvr")?config.getInt("windowDvr"):0;

            // A present but null src fails this check and falls through to ID mode. A non-null src
            // returns early, so the ID, environment, live, audio, format, DVR range and DRM keys
            // are all ignored.
            if (config.hasKey("src") && config.getString("src") != null) {
                //URL MODE
                playerConfig.src = config.getString("src");
                if (config.hasKey("startAt")) {
                    int startAt =  config.getInt("startAt");
                    // Zero or negative startAt leaves the SDK default untouched, for example
                    // startAt: -5 changes nothing.
                    if (startAt>0) {
                        playerConfig.startAt = startAt;
                    }
                }
                return playerConfig;
            }

            //ID MODE
            playerConfig.id = config.hasKey("id")?config.getString("id"):null;
            playerConfig.accountID = config.hasKey("accountID")?config.getString("accountID"):null;
            playerConfig.distributorId = config.hasKey("distributorId")?config.getString("distributorId"):null;
            playerConfig.appName = config.hasKey("appName")?config.getString("appName"):null;
            playerConfig.appVersion = config.hasKey("appVersion")?config.getString("appVersion"):null;
            // In ID mode a non-null appName replaces any referer read above, e.g. referer "a" with
            // appName "b" ends as "b".
            if (playerConfig.appName != null) {
                playerConfig.referer = playerConfig.appName;
            }
            playerConfig.customerID = config.hasKey("customerID")?config.getString("customerID"):null;
            playerConfig.analyticsCustom = config.hasKey("analyticsCustom")?config.getString("analyticsCustom"):null;
            playerConfig.maxProfile = config.hasKey("maxProfile")?config.getString("maxProfile"):null;
            playerConfig.accessToken = config.hasKey("accessToken")?config.getString("accessToken"):null;

            if (config.hasKey("environment")) {
                // Any value other than "dev" selects PRODUCTION; only an absent key leaves the SDK
                // default.
                if ("dev".equals(config.getString("environment"))) {
                    playerConfig.environment = MediastreamPlayerConfig.Environment.DEV;
                } else {
                    playerConfig.environment = MediastreamPlayerConfig.Environment.PRODUCTION;
                }
            }


            // Without a live key the SDK's own type is kept; true selects LIVE and false selects
            // VOD.
            if (config.hasKey("live")) {
                if (config.getBoolean("live")) {
                    playerConfig.type = MediastreamPlayerConfig.VideoTypes.LIVE;
                } else {
                    playerConfig.type = MediastreamPlayerConfig.VideoTypes.VOD;
                }
            }

            if (config.hasKey("audio") && config.getBoolean("audio")) {
                playerConfig.playerType = MediastreamPlayerConfig.PlayerType.AUDIO;
            }

            if (config.hasKey("audioVideoFormat")) {
                String format = config.getString("audioVideoFormat");

                // Only the exact upper-case strings "M4A" and "MP3" are recognised; "m4a" or
                // anything else leaves videoFormat unchanged.
                if("M4A".equals(format)){
                    playerConfig.videoFormat = MediastreamPlayerConfig.AudioVideoFormat.M4A;
                }

                if("MP3".equals(format)){
                    playerConfig.videoFormat = MediastreamPlayerConfig.AudioVideoFormat.MP3;
                }
            }

            if (config.hasKey("startAt")) {
                int startAt =  config.getInt("startAt");
                if (startAt>0) {
                    playerConfig.startAt = startAt;
                }
            }

            if (config.hasKey("dvrStart")) {
                playerConfig.dvrStart =  config.getString("dvrStart");
            }

            if (config.hasKey("dvrEnd")) {
                playerConfig.dvrEnd = config.getString("dvrEnd");
            }

            String drmToken = null;
            String drmLicensingUrl = null;

            if (config.hasKey("drmToken")) {
                drmToken = config.getString("drmToken");
            }

            if (config.hasKey("drmLicensingUrl")) {
                drmLicensingUrl = config.getString("drmLicensingUrl");
            }

            // DRM is set up only when both token and licensing URL are present. The token travels
            // as the value of the X-AxDRM-Message header, and the format is forced to DASH,
            // overriding any M4A or MP3 chosen above.
            if (drmToken != null && drmLicensingUrl != null) {
                String[] drmHeaders = new String[] {"X-AxDRM-Message", drmToken};
                playerConfig.drmData  = new MediastreamPlayerConfig.DrmData(drmLicensingUrl, drmHeaders);
                playerConfig.videoFormat = MediastreamPlayerConfig.AudioVideoFormat.DASH;
            }
        }

        return playerConfig;
    }


    @ReactProp(name = "config")
    public void setPlayerConfig(RNMediastreamPlayerView view, ReadableMap res) {
        // The metadata map is built from the same top-level prop map that preparePlayerConfig
        // reads, so the updater flags, miniPlayerConfig and audio all share one object from
        // JavaScript.
        WritableMap metadata = com.facebook.react.bridge.Arguments.createMap();

        if (res.hasKey("shouldSetTimeUpdater")) {
            metadata.putBoolean("shouldSetTimeUpdater", res.getBoolean("shouldSetTimeUpdater"));
        }

        if (res.hasKey("shouldSetDurationUpdater")) {
            metadata.putBoolean("shouldSetDurationUpdater", res.getBoolean("shouldSetDurationUpdater"));
        }


        if (res.hasKey("miniPlayerConfig")) {
            ReadableMap miniMetadata = res.getMap("miniPlayerConfig");
            // Missing mini-player text fields become empty strings and missing booleans false.
            // Without a miniPlayerConfig key none of these entries are written at all.
            metadata.putString("name", miniMetadata.hasKey("name") ? miniMetadata.getString("name"):"");
            metadata.putString("description", miniMetadata.hasKey("description") ? miniMetadata.getString("description"):"");
            metadata.putString("album", miniMetadata.hasKey("album") ? miniMetadata.getString("album"):"");
            metadata.putString("image", miniMetadata.hasKey("image") ? miniMetadata.getString("image"):"");

            metadata.putBoolean("hasWidgetNotifications", miniMetadata.hasKey("hasWidgetNotifications") && miniMetadata.getBoolean("hasWidgetNotifications"));
            metadata.putBoolean("setStateNext", miniMetadata.hasKey("setStateNext") && miniMetadata.getBoolean("setStateNext"));
            metadata.putBoolean("setStatePrev", miniMetadata.hasKey("setStatePrev") && miniMetadata.getBoolean("setStatePrev"));
        }

        metadata.putBoolean("audio", res.hasKey("audio") && res.getBoolean("audio"));

        MediastreamPlayerConfig playerConfig  =  preparePlayerConfig(res);

        // The view is stored before configuring, so it becomes the target of later actions even
        // when configure or reloadPlayer throws.
        mdstrmView = view;
        // settings up the media source
        try {
            // needReload is parsed by preparePlayerConfig and defaults to false, so a plain prop
            // update goes through configure.
            if (playerConfig.needReload) {
                mdstrmView.reloadPlayer(playerConfig, metadata);
            } else {
                mdstrmView.configure( playerConfig, metadata );
            }
        } catch (Exception e) {
            // Errors are only logged; the prop update still completes, and React sees no failure.
            Log.d("MDSTRM config ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void play() {
        try {
            if (mdstrmView != null ) {
                mdstrmView.play();
            }

        } catch (Exception e) {
            Log.d("MDSTRM play ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void pause() {
        try {
            if (mdstrmView != null ) {
                mdstrmView.pause();
            }

        } catch (Exception e) {
            Log.d("MDSTRM pause ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void reloadPlayer(ReadableMap res) {
        try {
            // Builds the same metadata as setPlayerConfig from an imperatively passed map instead
            // of a prop.
            WritableMap metadata = com.facebook.react.bridge.Arguments.createMap();
            if (res.hasKey("shouldSetTimeUpdater")) {
                metadata.putBoolean("shouldSetTimeUpdater", res.getBoolean("shouldSetTimeUpdater"));
            }

            if (res.hasKey("shouldSetDurationUpdater")) {
                metadata.putBoolean("shouldSetDurationUpdater", res.getBoolean("shouldSetDurationUpdater"));
            }

            if (res.hasKey("miniPlayerConfig")) {
                ReadableMap miniMetadata = res.getMap("miniPlayerConfig");
                // Missing text fields become empty strings and missing booleans false, as in
                // setPlayerConfig.
                metadata.putString("name", miniMetadata.hasKey("name") ? miniMetadata.getString("name") : "");
                metadata.putString("description", miniMetadata.hasKey("description") ? miniMetadata.getString("description") : "");
                metadata.putString("album", miniMetadata.hasKey("album") ? miniMetadata.getString("album") : "");
                metadata.putString("image", miniMetadata.hasKey("image") ? miniMetadata.getString("image") : "");
                // Adds a drawable resource id under imageIconUrl, an entry setPlayerConfig does
                // not write.
                metadata.putInt("imageIconUrl", R.drawable.exo_notification_small_icon);
                metadata.putBoolean("hasWidgetNotifications", miniMetadata.hasKey("hasWidgetNotifications") && miniMetadata.getBoolean("hasWidgetNotifications"));
                metadata.putBoolean("setStateNext", miniMetadata.hasKey("setStateNext") && miniMetadata.getBoolean("setStateNext"));
                metadata.putBoolean("setStatePrev", miniMetadata.hasKey("setStatePrev") && miniMetadata.getBoolean("setStatePrev"));
            }

            metadata.putBoolean("audio", res.hasKey("audio") && res.getBoolean("audio"));
            MediastreamPlayerConfig playerConfig  =  preparePlayerConfig(res);

            // settings up the media source
            if (mdstrmView != null) {
                // Always reloads, regardless of needReload, and only when a view has already been
                // configured through the prop.
                mdstrmView.reloadPlayer(playerConfig, metadata);
            }

        } catch (Exception e) {
            Log.d("MDSTRM reload ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void toggle() {
        try {
            if (mdstrmView != null ) {
                mdstrmView.tooglePlayer();
            }

        } catch (Exception e) {
            Log.d("MDSTRM toggle ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void getDuration(Promise promise) {
        try {
            double duration = 0.0;
            if (mdstrmView != null ) {
                // Resolves 0.0 when no view is stored; the value is whatever the player's
                // getDuration reports, passed through unchanged.
                duration = mdstrmView.mdstrm.getDuration();
            }
            promise.resolve(duration);

        } catch (Exception e) {
            Log.d("MDSTRM duration ERROR", e.getMessage());
            promise.resolve(0.0);
        }
    }


    @ReactMethod
    public void getVolume(Promise promise) {
        try {
            int volume = 0;
            if (mdstrmView != null) {
                // Converts the player's fractional volume to a whole percentage by truncating,
                // e.g. 0.756 becomes 75, not 76.
                volume = (int) (mdstrmView.mdstrm.msPlayer.getVolume() * 100);
            }
            promise.resolve(volume);
        } catch (Exception e) {
            Log.d("MDSTRM getVolume ERROR", e.getMessage());
            // Exceptions resolve with 0 instead of rejecting, so JavaScript cannot tell a failure
            // from a muted player.
            promise.resolve(0);
        }
    }

    @ReactMethod
    public void setVolume(int volume) {
        try {
            if (mdstrmView != null) {
                // Takes a percentage and divides by 100.0F, e.g. 50 becomes 0.5F; values outside 0
                // to 100 are passed on unclamped.
                mdstrmView.setVolume(volume / 100.0F);
            }
        } catch (Exception e) {
            Log.d("MDSTRM setVolume ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void seekTo(double seconds) {
        try {
            if (mdstrmView != null ) {
                // Converts seconds to milliseconds and truncates toward zero, e.g. 2.5 seconds
                // becomes 2500 and 1.0009 becomes 1000.
                mdstrmView.seekTo((long)(seconds*1000));
            }

        } catch (Exception e) {
            Log.d("MDSTRM seekTo ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void enterFullscreen() {
        try {
            if (mdstrmView != null ) {
                mdstrmView.enterFullscreen();
            }

        } catch (Exception e) {
            Log.d("MDSTRM fullscreen ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void exitFullscreen() {
        try {
            if (mdstrmView != null ) {
                mdstrmView.exitFullscreen();
            }

        } catch (Exception e) {
            Log.d("MDSTRM fullscreen ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void showSelectorPopup(int type) {
        try {
            if (mdstrmView != null ) {
                // The int type is forwarded to the SDK unchanged, without any check.
                mdstrmView.mdstrm.showSelectorPopup(type);
            }

        } catch (Exception e) {
            Log.d("MDSTRM popup ERROR", e.getMessage());
        }
    }


    @ReactMethod
    public void dismissMediastreamPlayer() {
        try {
            if (mdstrmView != null ) {
                // Releases the player but leaves mdstrmView set, so later actions still reach the
                // released view.
                mdstrmView.releasePlayer();
            }

        } catch (Exception e) {
            Log.d("MDSTRM dismiss ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void isPlaying(Promise promise) {
        try {
            Boolean isPlaying = false;
            if (mdstrmView != null) {
                // Reads the view's isPlaying field as it stands rather than querying the player.
                isPlaying = mdstrmView.isPlaying;
            }
            promise.resolve(isPlaying);

        } catch (Exception e) {
            Log.d("MDSTRM isPlaying ERROR", e.getMessage());
            // Both the no-view and the exception paths resolve false, so the promise never rejects
            // here.
            promise.resolve(false);
        }
    }



}
