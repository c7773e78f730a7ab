/*
 * Declares every player event as an abstract method, so an implementer must supply all of them.
 * MediastreamPlayer calls each one on every registered callback, in the order the callbacks were
 * added.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import org.json.JSONObject;

/**
 * Receives the events of a MediastreamPlayer. Every callback added to a player gets each event.
 */
public interface MediastreamPlayerCallback {
    void onPlay();
    void onPause();
    void onReady();
    void onEnd();
    void onBuffering();
    void onError(String error);
    void onNext();
    void onPrevious();
    void onFullscreen();
    void offFullscreen();
    void onNewSourceAdded();
    void onLocalSourceAdded();
    void onAdPlay();
    void onAdPause();
    void onAdLoaded();
    void onAdResume();
    void onAdEnded();
    void onAdError();
    void onAdBuffering();
    void onConfigChange(MediastreamMiniPlayerConfig config);
    void onCastAvailable(Boolean available);
    void onCastSessionStarting();
    void onCastSessionStarted();
    void onCastSessionStartFailed();
    void onCastSessionEnding();
    void onCastSessionEnded();
    void onCastSessionResuming();
    void onCastSessionSuspended();
    void onCastSessionResumed();
    void onCastSessionResumeFailed();
    /**
     * Receives {"type", "message"} built from the ExoPlayer error, after onError has received the
     * bare message.
     */
    void onPlaybackErrors(JSONObject error);
    /**
     * Receives the platform's answer when it refused the item, with the HTTP code under "status".
     */
    void onEmbedErrors(JSONObject error);
    /**
     * Receives "song", plus "artist" when the stream title contained " - ".
     */
    void onLiveAudioCurrentSongChanged(JSONObject song);
}
