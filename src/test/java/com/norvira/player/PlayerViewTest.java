package com.norvira.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig;
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig.AudioVideoFormat;

import android.net.Uri;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;

public class PlayerViewTest extends HostTestBase {

    @Test
    public void urlModePlaysFromStartAtToTheEnd() throws Exception {
        RNMediastreamPlayerView view = player("src", media("/video/morning-show.mp3"), "startAt", 2);
        awaitEvents("ready", 1);
        // startAt is in seconds and the position in milliseconds, so 2 becomes at least 2000.
        assertTrue(view.mdstrm.getCurrentPosition() >= 2000);
        awaitEvents("end", 1);
        assertTrue(host.eventNames().contains("play"));
    }

    @Test
    public void idModeAsksThePlatformForMp3AndHlsItems() throws Exception {
        RNMediastreamPlayerView audio = player("id", "morning-show", "accountID", "account-7", "environment", "dev",
                "audio", true, "audioVideoFormat", "MP3");
        RNMediastreamPlayerView video = player("id", "harbour-documentary");
        awaitEvents("play", 2);
        assertEquals(4008, audio.mdstrm.getDuration());
        assertEquals(5016, video.mdstrm.getDuration());
        // This is the URI the SDK asked the platform for; its query shows which config fields were
        // sent.
        Uri asked = audio.mdstrm.msPlayer.getCurrentMediaItem().playbackProperties.uri;
        assertEquals("/video/morning-show.mp3", asked.getPath());
        assertEquals("account-7", asked.getQueryParameter("accountID"));
        // customerID and dvr were not set, so they must be absent from the query, not sent empty.
        assertNull(asked.getQueryParameter("customerID"));
        assertNull(asked.getQueryParameter("dvr"));
    }

    @Test
    public void anIdThePlatformRefusesReachesJsAsEmbedError() throws Exception {
        player("id", "no-such-item");
        awaitEvents("embedError", 1);
        // The error text carries the platform's answer, and its status 404 appears in it.
        assertTrue(value("embedError").getString("error").contains("\"status\":404"));
    }

    /** The SDK config that the manager builds from the JS config. */
    private MediastreamPlayerConfig configFor(Object... config) {
        MediastreamPlayerConfig[] built = new MediastreamPlayerConfig[1];
        // Overriding configure makes the view only record the built config, so no player is
        // started.
        RNMediastreamPlayerView view = new RNMediastreamPlayerView(host.themedContext) {
            @Override
            public void configure(MediastreamPlayerConfig msConfig, WritableMap props) {
                built[0] = msConfig;
            }
        };
        new RNMediastreamPlayerViewManager().setPlayerConfig(view, JavaOnlyMap.of(config));
        return built[0];
    }

    @Test
    public void urlModeReadsNoIdModeField() {
        // id and accountID come alongside src, but in URL mode they must stay unread.
        MediastreamPlayerConfig config = configFor("src", "http://media/a.mp3", "id", "item", "accountID", "account", "startAt", 3);
        assertEquals("http://media/a.mp3", config.src);
        assertEquals(3, config.startAt);
        assertNull(config.id);
        assertNull(config.accountID);
    }

    @Test
    public void appNameReplacesTheRefererAndAppVersionHasItsOwnKey() {
        assertEquals("https://site", configFor("id", "item", "referer", "https://site").referer);
        // With appName given, the referer field holds the app name instead of the referer value.
        assertEquals("app", configFor("id", "item", "referer", "https://site", "appName", "app").referer);
        assertEquals("2.0", configFor("id", "item", "appVersion", "2.0").appVersion);
    }

    @Test
    public void drmTakesTokenAndUrlAndForcesDash() {
        MediastreamPlayerConfig drm = configFor("id", "item", "audioVideoFormat", "MP3", "drmToken", "token", "drmLicensingUrl", "https://license");
        assertEquals(AudioVideoFormat.DASH, drm.videoFormat);
        assertEquals("https://license", drm.drmData.licenseUrl);
        // The token is the value of an X-AxDRM-Message header, held as a name-value pair in the
        // array.
        assertArrayEquals(new String[] {"X-AxDRM-Message", "token"}, drm.drmData.headers);
        MediastreamPlayerConfig tokenOnly = configFor("id", "item", "audioVideoFormat", "MP3", "drmToken", "token");
        // A token without a licensing URL sets no DRM data and keeps the MP3 format.
        assertEquals(AudioVideoFormat.MP3, tokenOnly.videoFormat);
        assertNull(tokenOnly.drmData);
    }
}
