/*
 * Exercises MediastreamPlayerService through a React host. Each test creates an audio player view
 * with widget notifications, starts the service that view asked for, and reads the service's last
 * foreground notification while spinning the main loop. The service field holds the current test's
 * controller. The helpers read the notification's title and the centre colour of its large icon,
 * and send an action's saved intent back into the service. The tests cover the notification's
 * content and buttons, actions that reach JS as events, live song metadata, reloading, and
 * teardown.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.JavaOnlyMap;
import com.google.android.exoplayer2.ui.PlayerView;
import com.norvira.host.MainLoop;
import com.norvira.player.HostTestBase;
import com.norvira.player.RNMediastreamPlayerView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MediastreamPlayerServiceTest extends HostTestBase {
    private ServiceController<MediastreamPlayerService> service;

    /** An audio player view with widget notifications, and the service it asked Android to start. */
    private RNMediastreamPlayerView widget(String image, Object... config) throws Exception {
        // Copies the caller's key/value pairs and appends four entries. Every view made here is
        // therefore audio, with a widget mini-player that has a next button enabled and no
        // previous button.
        Object[] widgetConfig = new Object[config.length + 4];
        System.arraycopy(config, 0, widgetConfig, 0, config.length);
        System.arraycopy(new Object[] {"audio", true, "miniPlayerConfig", JavaOnlyMap.of("hasWidgetNotifications", true,
                "name", "Morning Show", "description", "News", "image", image, "setStateNext", true)}, 0, widgetConfig, config.length, 4);
        RNMediastreamPlayerView view = player(widgetConfig);
        js.setVolume(50); // the view has no player until the service's is ready: dropped, not a crash
        // Must follow player(), because the view asks for the service only once its config is set.
        service = host.startRequestedService();
        return view;
    }

    private Notification notification() {
        // Null until the service has posted a foreground notification, which is why the tests poll
        // it.
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private String title() {
        Notification notification = notification();
        // Returns null rather than throwing when nothing has been posted yet, so runUntil can poll
        // it safely.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The colour at the centre of the large icon: the served image's, or default_audio_01's. */
    private static int centre(Notification notification) {
        Bitmap image = notification.getLargeIcon().getBitmap();
        return image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
    }

    private void send(Notification.Action action) {
        // Replays the intent that the action's PendingIntent carries, as a tap would. It uses a
        // start id other than the first start's.
        service.withIntent(shadowOf(action.actionIntent).getSavedIntent()).startCommand(0, 2);
    }

    @Test
    public void theServicePlaysAndPostsItsMediaNotification() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_pause_notification.png"));
        // Port 0 picks a free loopback port, and the server sends the bundled PNG for any path, so
        // the notification downloads real image bytes.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        widget("http://127.0.0.1:" + images.getAddress().getPort() + "/cover.png", "src", media("/video/morning-show.mp3"));
        awaitEvents("play", 1);
        assertTrue(MainLoop.runUntil(() -> notification() != null, 20000));
        // Stopped only after the notification exists, by which point the cover has been fetched.
        images.stop(0);
        Notification notification = notification();
        assertTrue(MediastreamPlayerService.getMsPlayer().isPlaying());
        assertEquals("Morning Show", title());
        assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // This colour comes from the served PNG; a failed download would show the fallback image's
        // colour instead.
        assertEquals(0xFFEF6C00, centre(notification));
        assertEquals(R.drawable.exo_notification_small_icon, notification.getSmallIcon().getResId());
        // Actions are previous, play/pause and next, in that order. setStatePrev was never set, so
        // previous is grey with no intent, while setStateNext gives next a live one.
        assertEquals(R.drawable.ic_previous_notification_gray, notification.actions[0].getIcon().getResId());
        assertNull(notification.actions[0].actionIntent);
        assertEquals(R.drawable.ic_next_notification, notification.actions[2].getIcon().getResId());
        assertNotNull(notification.actions[2].actionIntent);
    }

    @Test
    public void notificationActionsDriveThePlayerAndReachJs() throws Exception {
        // The cover path serves no image, and autoplay is off, so the notification starts with the
        // fallback image and a play button.
        widget(media("/no-such-cover.png"), "src", media("/video/harbour-documentary.mp3"), "autoplay", false);
        awaitEvents("ready", 1);
        assertTrue(MainLoop.runUntil(() -> notification() != null, 20000));
        assertEquals(0xFFFFB300, centre(notification()));
        assertEquals(R.drawable.ic_play_notification, notification().actions[1].getIcon().getResId());
        send(notification().actions[1]);
        // Each tap on the middle action toggles the player, and the icon follows: the first tap
        // plays, the second pauses, and the pause reaches JS.
        assertTrue(MainLoop.runUntil(() -> notification().actions[1].getIcon().getResId() == R.drawable.ic_pause_notification, 20000));
        assertTrue(MediastreamPlayerService.getMsPlayer().isPlaying());
        send(notification().actions[1]);
        assertTrue(MainLoop.runUntil(() -> notification().actions[1].getIcon().getResId() == R.drawable.ic_play_notification, 20000));
        assertFalse(MediastreamPlayerService.getMsPlayer().isPlaying());
        awaitEvents("pause", 1);
        send(notification().actions[2]);
        // The next action only notifies callbacks, which JS sees as onNext.
        awaitEvents("onNext", 1);
        // Previous has no PendingIntent here, so its action string is built directly: the package
        // name plus ".action.previous".
        service.withIntent(new Intent(host.activity, MediastreamPlayerService.class)
                .setAction(host.activity.getPackageName() + ".action.previous")).startCommand(0, 3);
        awaitEvents("onPrevious", 1);
    }

    @Test
    public void liveSongChangesFillTheNotificationOtherwiseItShowsTheMediaTitle() throws Exception {
        // A live platform radio with no src. The song changes split the stream title into the
        // notification's title and text.
        widget("", "id", "radio-one", "live", true, "audioVideoFormat", "MP3");
        assertTrue(MainLoop.runUntil(() -> "Harbour Lights".equals(title()), 20000));
        assertEquals("Ben Ortiz", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The first service's player is released before a second service is set up by hand with a
        // different config.
        MediastreamPlayerService.getMsPlayer().releasePlayer();

        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.id = "radio-one";
        config.type = MediastreamPlayerConfig.VideoTypes.LIVE;
        config.playerType = MediastreamPlayerConfig.PlayerType.AUDIO;
        config.videoFormat = MediastreamPlayerConfig.AudioVideoFormat.MP3;
        config.tryToGetMetadataFromLiveWhenAudio = true;
        // With automatic filling off, the notification expects the whole unsplit stream title
        // instead of the artist and song fields.
        config.fillAutomaticallyAudioNotification = false;
        MediastreamMiniPlayerConfig miniPlayerConfig = new MediastreamMiniPlayerConfig();
        miniPlayerConfig.imageIconUrl = R.drawable.exo_notification_small_icon;
        MediastreamPlayerService.setupService(host.activity, config, new FrameLayout(host.activity), new PlayerView(host.activity),
                miniPlayerConfig, true, "account", null);
        // Starts the service with the explicit start-foreground action and start id 1, as the view
        // would have requested.
        service = Robolectric.buildService(MediastreamPlayerService.class, new Intent(host.activity, MediastreamPlayerService.class)
                .setAction(host.activity.getPackageName() + ".action.startforeground")).create().startCommand(0, 1);
        assertTrue(MainLoop.runUntil(() -> "Ana Lopez - First Light".equals(title()), 20000));
    }

    @Test
    public void reloadPushesTheNewItemAndRemovingTheViewStopsTheService() throws Exception {
        RNMediastreamPlayerView view = widget("", "src", media("/video/morning-show.mp3"));
        awaitEvents("ready", 1);
        // The reload keeps the same service and player, and a second ready confirms that onReady
        // fires again for the new item.
        js.reloadPlayer(JavaOnlyMap.of("src", media("/video/harbour-documentary.mp3"), "audio", true, "miniPlayerConfig",
                JavaOnlyMap.of("hasWidgetNotifications", true, "name", "Harbour")));
        awaitEvents("ready", 2);
        // The duration is now the second file's, not the first's, so the new item is the one
        // playing.
        assertEquals(5016, MediastreamPlayerService.getMsPlayer().getDuration());
        ((ViewGroup) view.getParent()).removeView(view);
        service.withIntent(shadowOf(host.activity).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Destroying the service must release its wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A fresh service with a null intent and the retry flag, as on a system restart, stops
        // itself instead of running without a player.
        MediastreamPlayerService restarted = Robolectric.buildService(MediastreamPlayerService.class).get();
        restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }
}
