/*
 * Drives player views through the RNMediastreamPlayer module's JS commands. It checks what they do
 * to the SDK player, the activity window, the dialogs and the events sent to JS. The tests cover
 * every command on an audio view, reloading through reloadPlayer and through a needReload config,
 * and the updaters together with the single end event.
 */
package com.norvira.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.norvira.host.MainLoop;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PlayerCommandsTest extends HostTestBase {

    @Test
    public void jsCommandsReachThePlayerOfAnAudioViewWithoutWidget() throws Exception {
        RNMediastreamPlayerView view = player("src", media("/video/harbour-documentary.mp3"), "audio", true);
        awaitEvents("play", 1);
        js.pause();
        awaitEvents("pause", 1);
        js.play();
        awaitEvents("play", 2);
        js.toggle();
        awaitEvents("pause", 2);
        js.toggle();
        awaitEvents("play", 3);
        js.seekTo(3.0);
        js.setVolume(50);
        MainLoop.step();
        // seekTo takes seconds while getCurrentPosition gives milliseconds, so 3.0 s shows as at
        // least 3000.
        assertTrue(view.mdstrm.getCurrentPosition() >= 3000);
        assertEquals(50, resolved(js::getVolume));
        // getDuration resolves the same 5016 ms that mdstrm.getDuration gives, but as a double.
        assertEquals(5016.0, resolved(js::getDuration));
        assertEquals(true, resolved(js::isPlaying));
        js.enterFullscreen();
        awaitEvents("onFullscreen", 1);
        assertNotEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        js.exitFullscreen();
        awaitEvents("offFullscreen", 1);
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        js.showSelectorPopup(C.TRACK_TYPE_AUDIO);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        js.dismissMediastreamPlayer();
        assertEquals(Player.STATE_IDLE, view.mdstrm.msPlayer.getPlaybackState());
        ((ViewGroup) view.getParent()).removeView(view);
        // After the dismiss and the view's removal, no service has been asked for.
        assertNull(shadowOf(host.activity).getNextStartedService());
    }

    @Test
    public void reloadAndNeedReloadSwitchToTheNewMedia() throws Exception {
        player("src", media("/video/morning-show.mp3"), "needReload", true);
        MainLoop.step(); // nothing to reload yet: no crash
        RNMediastreamPlayerView view = player("src", media("/video/morning-show.mp3"));
        awaitEvents("ready", 1);
        js.reloadPlayer(JavaOnlyMap.of("src", media("/video/harbour-documentary.mp3")));
        awaitEvents("ready", 2);
        assertEquals(5016, view.mdstrm.getDuration());
        // A new config with needReload on the same view loads its src, here back to the 4008 ms
        // morning show.
        setConfig(view, "src", media("/video/morning-show.mp3"), "needReload", true);
        awaitEvents("ready", 3);
        assertEquals(4008, view.mdstrm.getDuration());
    }

    @Test
    public void updatersReportEachSecondWhileOnAndAudioNearItsEndSendsEndOnce() throws Exception {
        player("src", media("/video/harbour-documentary.mp3"));
        awaitEvents("play", 1);
        // 1.5 s of real time passes without a step; with no updater flags set, no time update
        // arrives and the duration update has come only once.
        Thread.sleep(1500);
        assertEquals(0, count("onTimeUpdate"));
        assertEquals(1, count("onDurationUpdate"));
        js.dismissMediastreamPlayer();

        RNMediastreamPlayerView view = player("src", media("/video/morning-show.mp3"), "audio", true,
                "shouldSetTimeUpdater", true, "shouldSetDurationUpdater", true);
        awaitEvents("play", 2);
        // The loopers stand still, so the position stays put while the time updates reach two.
        assertTrue(awaitStandingStill(() -> count("onTimeUpdate") >= 2));
        assertTrue(count("onDurationUpdate") >= 3);
        assertEquals("00:00:04", value("onDurationUpdate").getString("str"));
        js.seekTo(3.5);
        MainLoop.step();
        assertTrue(awaitStandingStill(() -> count("end") == 1));
        // The last time update reports exactly 3.0, though the seek went to 3.5 s.
        assertEquals(3.0, value("onTimeUpdate").getDouble("val"), 0);
        MainLoop.runUntil(() -> view.mdstrm.msPlayer.getPlaybackState() == Player.STATE_ENDED, 10000);
        // Letting the player reach STATE_ENDED must not send a second end event.
        assertEquals(1, count("end"));
    }
}
