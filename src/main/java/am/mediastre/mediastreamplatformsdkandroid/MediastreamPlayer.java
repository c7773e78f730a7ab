/*
 * Wraps one SimpleExoPlayer bound to a PlayerView. The constructor builds the player with a track
 * selector and a load control, and load() turns a config into a media source and prepares it. The
 * source is either the config's src or a platform URL built from the id, the environment and the
 * identity fields. The private listener turns ExoPlayer's state, play, pause, error and ICY
 * metadata changes into calls on every registered callback through each(). load() and the listener
 * share the config and the ready flag; reloadPlayer() replaces both, so onReady fires once for
 * each item. Callbacks added later miss any events that were already delivered.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays one item of the config over ExoPlayer on the given PlayerView, and tells every added
 * callback what happens. Without {@code src} the item is asked of the media platform, whose address
 * for each environment is the system property {@code mediastream.platform.<environment>}.
 */
public class MediastreamPlayer {
    private static final String TAG = "MediastreamPlayer";
    public static final String PLATFORM_PROPERTY = "mediastream.platform.";

    public SimpleExoPlayer msPlayer;
    private final Context context;
    private final PlayerView playerView;
    private final DefaultTrackSelector trackSelector;
    /**
     * A copy-on-write list lets a callback register another one while each() is iterating, without
     * a ConcurrentModificationException. The new callback does not get the event in progress.
     */
    private final List<MediastreamPlayerCallback> callbacks = new CopyOnWriteArrayList<>();
    private MediastreamPlayerConfig config;
    /**
     * Becomes true at the first STATE_READY after a load, so later returns to READY after a
     * rebuffer do not repeat onReady.
     */
    private boolean ready;

    public MediastreamPlayer(Context context, MediastreamPlayerConfig config, FrameLayout container, PlayerView playerView) {
        this.context = context;
        this.playerView = playerView;
        trackSelector = new DefaultTrackSelector(context);
        msPlayer = new SimpleExoPlayer.Builder(context)
                .setTrackSelector(trackSelector)
                .setLoadControl(new MediastreamPlayerLoadControl())
                .build();
        // The view's update timers read the position and the duration from their own thread.
        msPlayer.setThrowsWhenUsingWrongThread(false);
        msPlayer.addListener(listener);
        playerView.setPlayer(msPlayer);
        load(config);
        // enterFullscreen casts the context to Activity, so a player built from any other Context
        // fails here when this flag is set.
        if (config.initPlayerOnFullScreenMode) {
            enterFullscreen();
        }
    }

    private void load(MediastreamPlayerConfig config) {
        this.config = config;
        // Reset before preparing so that the new item reports onReady again.
        ready = false;
        // src always wins. The platform URL is built only when src is null, and then the id,
        // environment and identity fields matter.
        String uri = config.src != null ? config.src : platformUri(config);
        log("load " + uri);
        MediaItem.Builder item = new MediaItem.Builder().setUri(uri);
        if (config.drmData != null) {
            Map<String, String> headers = new HashMap<>();
            // Reads flat name/value pairs. An odd trailing name has no value and is skipped:
            // {"a","1","b"} gives only a=1.
            for (int i = 0; i + 1 < config.drmData.headers.length; i += 2) {
                headers.put(config.drmData.headers[i], config.drmData.headers[i + 1]);
            }
            item.setDrmUuid(C.WIDEVINE_UUID).setDrmLicenseUri(config.drmData.licenseUrl).setDrmLicenseRequestHeaders(headers);
        }
        // Each load gets a fresh HTTP factory, so a referer from an earlier config does not carry
        // over to a reload.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory();
        if (config.referer != null) {
            http.setDefaultRequestProperties(Collections.singletonMap("Referer", config.referer));
        }
        // With denyAdaptativeMode set, the highest supported bitrate is forced; otherwise
        // ExoPlayer keeps adaptive selection.
        trackSelector.setParameters(trackSelector.buildUponParameters().setForceHighestSupportedBitrate(config.denyAdaptativeMode));
        playerView.setUseController(config.showControls);
        // The volume is changed only when mute is set. A later config without mute leaves the
        // volume as it was.
        if (config.mute) {
            msPlayer.setVolume(0f);
        }
        msPlayer.setMediaSource(new DefaultMediaSourceFactory(new DefaultDataSourceFactory(context, http))
                .createMediaSource(item.build()), config.startAt * 1000L);
        // When autoplay is false, the item is prepared but stays paused; onReady still fires once
        // it has buffered.
        msPlayer.setPlayWhenReady(config.autoplay);
        msPlayer.prepare();
    }

    /** The platform address of the environment, the item's path, and the identity fields that are set. */
    private static String platformUri(MediastreamPlayerConfig config) {
        // The key is the property prefix plus the lowercased environment name: DEV reads
        // "mediastream.platform.dev".
        String base = System.getProperty(PLATFORM_PROPERTY + config.environment.name().toLowerCase(Locale.ROOT));
        // Live items go under "live-stream" and everything else under "video". The file name is
        // the id plus the format's extension, or ".m3u8" when no format is set. For example, id
        // "radio-one" as live MP3 gives <base>/live-stream/radio-one.mp3.
        Uri.Builder uri = Uri.parse(base).buildUpon()
                .appendPath(config.type == MediastreamPlayerConfig.VideoTypes.LIVE ? "live-stream" : "video")
                .appendPath(config.id + (config.videoFormat == null ? ".m3u8" : config.videoFormat.extension));
        // Flat name/value pairs, in which a null value drops the parameter. dvr is sent only when
        // true and windowDvr only when positive, so false and 0 never appear in the query.
        Object[] query = {"accountID", config.accountID, "accessToken", config.accessToken,
                "customerID", config.customerID, "distributorId", config.distributorId,
                "appName", config.appName, "appVersion", config.appVersion,
                "analyticsCustom", config.analyticsCustom, "maxProfile", config.maxProfile,
                "dvr", config.dvr ? true : null, "windowDvr", config.windowDvr > 0 ? config.windowDvr : null,
                "dvrStart", config.dvrStart, "dvrEnd", config.dvrEnd};
        for (int i = 0; i < query.length; i += 2) {
            if (query[i + 1] != null) {
                uri.appendQueryParameter((String) query[i], String.valueOf(query[i + 1]));
            }
        }
        return uri.build().toString();
    }

    /**
     * Decodes the refusal body as UTF-8. A JSON body is used as it is; any other body is wrapped
     * under "message". "status" is always set last and overrides any status in the body: body
     * "gone" with code 404 gives {"message":"gone","status":404}.
     */
    private static JSONObject answerOf(HttpDataSource.InvalidResponseCodeException refusal) throws JSONException {
        String body = new String(refusal.responseBody, StandardCharsets.UTF_8);
        JSONObject answer;
        try {
            answer = new JSONObject(body);
        } catch (JSONException notJson) {
            answer = new JSONObject().put("message", body);
        }
        return answer.put("status", refusal.responseCode);
    }

    /**
     * Calls the callbacks in the order they were added.
     */
    private void each(Consumer<MediastreamPlayerCallback> event) {
        for (MediastreamPlayerCallback callback : callbacks) {
            event.accept(callback);
        }
    }

    private void log(String message) {
        // Reads config, so log() works only after load() has set it; load() assigns config before
        // its first log call.
        if (config.debug) {
            Log.d(TAG, message);
        }
    }

    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            log("state " + state);
            // Buffering is reported each time it starts and ended each time the item ends, while
            // ready is reported once per load.
            if (state == Player.STATE_BUFFERING) {
                each(MediastreamPlayerCallback::onBuffering);
            } else if (state == Player.STATE_READY && !ready) {
                ready = true;
                each(MediastreamPlayerCallback::onReady);
            } else if (state == Player.STATE_ENDED) {
                each(MediastreamPlayerCallback::onEnd);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (isPlaying) {
                each(MediastreamPlayerCallback::onPlay);
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // Pause comes from playWhenReady turning false, not from isPlaying. A buffering stall
            // stops playback without a pause request, so it never reports onPause.
            if (!playWhenReady) {
                each(MediastreamPlayerCallback::onPause);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            log("error " + error);
            try {
                // Only an HTTP response-code failure on a platform item, with no src, becomes an
                // embed error; the same failure on a src URL counts as a playback error. A
                // JSONException while building either payload is only logged, and then no callback
                // is told of the error.
                if (config.src == null && error.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                    // The platform refused the item: its answer is the embed error.
                    JSONObject refusal = answerOf((HttpDataSource.InvalidResponseCodeException) error.getCause());
                    each(callback -> callback.onEmbedErrors(refusal));
                    return;
                }
                // String.valueOf stores a null message as the text "null". onError itself still
                // receives the raw, possibly null, message.
                JSONObject status = new JSONObject().put("type", error.type).put("message", String.valueOf(error.getMessage()));
                each(callback -> callback.onError(error.getMessage()));
                each(callback -> callback.onPlaybackErrors(status));
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage());
            }
        }

        @Override
        public void onMetadata(Metadata metadata) {
            // Metadata is handled only for live items in audio mode with
            // tryToGetMetadataFromLiveWhenAudio set; everything else is ignored.
            if (config.type != MediastreamPlayerConfig.VideoTypes.LIVE || config.playerType != MediastreamPlayerConfig.PlayerType.AUDIO
                    || !config.tryToGetMetadataFromLiveWhenAudio) {
                return;
            }
            for (int i = 0; i < metadata.length(); i++) {
                if (metadata.get(i) instanceof IcyInfo && ((IcyInfo) metadata.get(i)).title != null) {
                    // An ICY StreamTitle reads "artist - song".
                    String title = ((IcyInfo) metadata.get(i)).title;
                    // The title is split at the first " - " only: "A - B - C" gives artist "A" and
                    // song "B - C". Without a dash, the whole title becomes the song and no artist
                    // is set.
                    int dash = title.indexOf(" - ");
                    JSONObject song = new JSONObject();
                    try {
                        if (dash < 0) {
                            song.put("song", title);
                        } else {
                            song.put("artist", title.substring(0, dash)).put("song", title.substring(dash + 3));
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, e.getMessage());
                    }
                    // Fires once for each IcyInfo entry with a title, so one metadata batch can
                    // produce several song events.
                    each(callback -> callback.onLiveAudioCurrentSongChanged(song));
                }
            }
        }
    };

    public void addPlayerCallback(MediastreamPlayerCallback callback) {
        callbacks.add(callback);
    }

    public void play() {
        msPlayer.play();
    }

    public void pause() {
        msPlayer.pause();
    }

    public boolean isPlaying() {
        return msPlayer.isPlaying();
    }

    public long getDuration() {
        // ExoPlayer returns C.TIME_UNSET until the duration is known, so callers should wait for
        // onReady.
        return msPlayer.getDuration();
    }

    public long getCurrentPosition() {
        return msPlayer.getCurrentPosition();
    }

    public void seekTo(long positionMs) {
        msPlayer.seekTo(positionMs);
    }

    /** The title in the media's own metadata, or null when it has none. */
    public String getMediaTitle() {
        CharSequence title = msPlayer.getMediaMetadata().title;
        return title == null ? null : title.toString();
    }

    public Context getPlayerContext() {
        return context;
    }

    public void releasePlayer() {
        msPlayer.release();
    }

    /** Plays the item of the new config on the same view, with the same callbacks. */
    public void reloadPlayer(MediastreamPlayerConfig config) {
        load(config);
    }

    /**
     * next() and previous() only notify callbacks. playNext() and playPrev() move the ExoPlayer
     * within its own playlist instead.
     */
    public void next() {
        each(MediastreamPlayerCallback::onNext);
    }

    public void previous() {
        each(MediastreamPlayerCallback::onPrevious);
    }

    public void playNext() {
        msPlayer.next();
    }

    public void playPrev() {
        msPlayer.previous();
    }

    public void enterFullscreen() {
        ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        each(MediastreamPlayerCallback::onFullscreen);
    }

    public void exitFullscreen() {
        ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        each(MediastreamPlayerCallback::offFullscreen);
    }

    /** Opens the track selection dialog of the first renderer of that {@code C.TRACK_TYPE_*} that has tracks. */
    public void showSelectorPopup(int type) {
        // This is null until tracks are mapped, and then no dialog opens. Only the first renderer
        // of that type that has tracks gets a dialog. The dialog title is for video, audio, or
        // text for any other type.
        MappingTrackSelector.MappedTrackInfo tracks = trackSelector.getCurrentMappedTrackInfo();
        for (int i = 0; tracks != null && i < tracks.getRendererCount(); i++) {
            if (tracks.getRendererType(i) == type && tracks.getTrackGroups(i).length > 0) {
                int title = type == C.TRACK_TYPE_VIDEO ? R.string.exo_track_selection_title_video
                        : type == C.TRACK_TYPE_AUDIO ? R.string.exo_track_selection_title_audio
                        : R.string.exo_track_selection_title_text;
                new TrackSelectionDialogBuilder(context, context.getString(title), trackSelector, i).build().show();
                return;
            }
        }
    }
}
