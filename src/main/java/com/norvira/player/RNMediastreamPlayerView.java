/*
 * A React Native view that hosts a Mediastream player and reports its activity to JavaScript.
 * configure builds the player in one of two ways: a player owned by this view, or, in widget mode,
 * a player hosted by MediastreamPlayerService that mdstrm picks up once onReady fires. Every
 * player callback and every timer tick becomes an event. Each event is a map with a "name" key and
 * an optional "value" key, and it is sent under the single "topChange" event name for this view's
 * id. The command methods post runnables to a main-looper handler. configure must run first: it
 * creates the timers that onPlay starts, and it supplies the container and view that reloadPlayer
 * reuses.
 */
package com.norvira.player;

import am.mediastre.mediastreamplatformsdkandroid.MediastreamMiniPlayerConfig;
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayer;
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerCallback;
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig;
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerService;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.Locale;
import java.util.TimerTask;

import org.json.JSONObject;

public class RNMediastreamPlayerView extends RelativeLayout {
  private static final String TAG = "RNMediastreamPlayerView";
  /**
   * All events share this one name. The JavaScript side tells them apart by the "name" key that
   * dispatchEvent puts in each map.
   */
  protected static String EVENT_NAME = "topChange";
  private FrameLayout container;
  private PlayerView playerView;
  /**
   * Commands and timer tasks all act on this player. In widget mode it stays null until onReady
   * copies the service's player into it.
   */
  public MediastreamPlayer mdstrm;
  /**
   * This is set true by onPlay and false by onPause, onEnd and onError. It becomes the "value" of
   * the play and end events.
   */
  public boolean isPlaying = false;
  protected ReactContext mReactContext;

  private MediastreamMiniPlayerConfig miniPlayerConfig;
  /**
   * The handler is bound to the main looper, so command runnables run on the UI thread whichever
   * thread calls the public method.
   */
  protected Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Each command method replaces its field with a new runnable before posting it. The runnable
   * then removes itself from the handler through that field.
   */
  public Runnable playPlayerCallBack;
  public Runnable pausePlayerCallBack;
  public Runnable tooglePlayerCallBack;
  public Runnable reloadCallback;
  public Runnable setVolumeCallback;
  public Runnable seekToCallback;
  public Runnable enterFullscreenCallack;
  public Runnable exitFullscreenCallack;

  private CustomTimer timeUpdateTimer = null;
  private CustomTimer durationUpdateTimer = null;
  /**
   * finished is set when the time-update task sends "end" itself, and only reloadPlayer clears it.
   * count counts the ticks that fall in the last second of audio. end is set when onEnd sends
   * "end" and cleared by onReady.
   */
  private boolean finished = false;
  private int count = 0;
  /**
   * This stays true until configure reads the "audio" prop, so the widget-mode checks also depend
   * on miniPlayerConfig.
   */
  private boolean audio = true;
  private boolean end = false;

  public RNMediastreamPlayerView(ReactContext context) {
    super(context);
    mReactContext = context;

    // The inflated layout supplies video_frame and main_media_frame, which configure looks up
    // later.
    inflate(mReactContext, R.layout.ms_player_layout, this);

  }


  @Override
  protected void onDetachedFromWindow() {
    try {
      super.onDetachedFromWindow();
      // Sends the stop action to the service that widget mode started. Only widget mode sets
      // miniPlayerConfig: any other view started no service, and a foreground start of one that
      // never goes foreground is a crash.
      if (audio && miniPlayerConfig != null) {
        Intent intent = new Intent(mReactContext, MediastreamPlayerService.class);
        intent.setAction(mReactContext.getPackageName() + ".action.stopforeground");
        ContextCompat.startForegroundService(mReactContext, intent);
      }
    } catch (Exception e) {
      Log.d(TAG, e.getMessage());
    }
  }

  //Timer Updates functions
  protected void dispatchDurationUpdate() {
    if(mdstrm == null){
      return;
    }
    // getDuration is in milliseconds, and formatTime reduces it to whole seconds.
    long duration = mdstrm.getDuration();
    WritableMap seekableTime = formatTime(duration);
    dispatchEvent("onDurationUpdate", seekableTime);
  }


  protected WritableMap formatTime(long timeInMillis) {
    // Integer division drops the milliseconds. For example, 61999 ms gives val 61 and str
    // 00:01:01.
    long timeInSeconds = timeInMillis / 1000;

    WritableMap videoObject = Arguments.createMap();
    videoObject.putDouble("val", timeInSeconds);
    videoObject.putString("str", formatElapsedTime(timeInSeconds));
    return videoObject;
  }

  /**
   * Takes whole seconds, as formatTime passes them. For example 3725 gives 01:02:05. Hours are not
   * capped, so 100 hours prints as 100:00:00.
   */
  protected String formatElapsedTime(long seconds) {
    /* Format a number of seconds as hh:mm:ss for display */
    int secs = (int) seconds;
    int hours = secs / 3600;
    secs = secs % 3600;
    int mins = secs / 60;
    secs = secs % 60;

    return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, mins, secs);
  }

  /**
   * All three overloads build the same map shape: "name" is always present, and "value" is present
   * only when a flag or payload is given.
   */
  protected void dispatchEvent(String topic) {
    WritableMap eventData = Arguments.createMap();
    eventData.putString("name", topic);
    sendEvent(eventData);
  }

  protected void dispatchEvent(String topic, boolean isPlaying) {
    WritableMap eventData = Arguments.createMap();
    eventData.putString("name", topic);
    eventData.putBoolean("value", isPlaying);
    sendEvent(eventData);
  }

  protected void dispatchEvent(String topic, WritableMap payload) {
    WritableMap eventData = Arguments.createMap();
    eventData.putString("name", topic);
    eventData.putMap("value", payload);
    sendEvent(eventData);
  }

  /**
   * getId() routes the event to the JavaScript component bound to this view. getContext() is the
   * ReactContext passed to the constructor.
   */
  protected void sendEvent(WritableMap event) {
    ((ReactContext) getContext())
      .getJSModule(RCTEventEmitter.class)
      .receiveEvent(getId(), EVENT_NAME, event);
  }

  /**
   * Both modes share this callback: widget mode hands it to the service, and otherwise it is added
   * to the view's own player.
   */
  protected final MediastreamPlayerCallback playerCallback = new MediastreamPlayerCallback() {
    @Override
    public void onPlay() {
      isPlaying = true;
      // The timers are created in configure, so this relies on configure having run before
      // playback starts.
      timeUpdateTimer.startTimer();
      durationUpdateTimer.startTimer();
      dispatchEvent("play", isPlaying);
    }

    @Override
    public void onPause() {
      isPlaying = false;
      dispatchEvent("pause", false);
      stopTimers();
    }

    @Override
    public void onReady() {
      dispatchEvent("ready");
      // In widget mode the player lives in the service, so mdstrm stays null until this point.
      // Until then the timer tasks and dispatchDurationUpdate do nothing, and the command
      // runnables throw and log. Only widget mode sets miniPlayerConfig; any other player is
      // this view's own.
      if (audio && miniPlayerConfig != null) {
        mdstrm = MediastreamPlayerService.getMsPlayer();
      }
      end = false;
      dispatchDurationUpdate();
    }

    @Override
    public void onBuffering() {
      dispatchEvent("onBuffering");
    }

    @Override
    public void onEnd() {
      isPlaying = false;
      stopTimers();
      // "end" goes out at most once per loaded item. finished means the time-update task already
      // sent it. end is set here and cleared by onReady when the next item is ready.
      if (!finished && !end) {
        dispatchEvent("end", isPlaying);
        finished = false;
        end = true;
      }
    }

    @Override
    public void onNext() {
      dispatchEvent("onNext");
    }

    @Override
    public void onPrevious() {
      dispatchEvent("onPrevious");
    }

    @Override
    public void onFullscreen() {
      dispatchEvent("onFullscreen");
    }

    @Override
    public void offFullscreen() {
      dispatchEvent("offFullscreen");
    }

    @Override
    public void onConfigChange(MediastreamMiniPlayerConfig config) {
    }

    @Override
    public void onAdPlay() {
      dispatchEvent("onAdPlay");
    }

    @Override
    public void onAdPause() {
      dispatchEvent("onAdPause");
    }

    @Override
    public void onAdLoaded() {
      dispatchEvent("onAdLoaded");
    }

    @Override
    public void onAdResume() {
      dispatchEvent("onAdResume");
    }

    @Override
    public void onAdEnded() {
      dispatchEvent("onAdEnded");
      // The duration is sent again once an ad ends or fails, so the JavaScript side gets a fresh
      // value after ad playback.
      dispatchDurationUpdate();
    }

    @Override
    public void onAdError() {
      dispatchEvent("onAdError");
      dispatchDurationUpdate();
    }

    @Override
    public void onAdBuffering() {
      dispatchEvent("onAdBuffering");
    }

    @Override
    public void onCastAvailable(Boolean avalible) {
    }

    @Override
    public void onCastSessionStarting() {
    }

    @Override
    public void onCastSessionStarted() {
    }

    @Override
    public void onCastSessionStartFailed() {
    }

    @Override
    public void onCastSessionEnding() {
    }

    @Override
    public void onCastSessionEnded() {
    }

    @Override
    public void onCastSessionResuming() {
    }

    @Override
    public void onCastSessionSuspended() {
    }

    @Override
    public void onCastSessionResumed() {
    }

    @Override
    public void onCastSessionResumeFailed() {
    }

    @Override
    public void onError(String error) {
      isPlaying = false;
      WritableMap eventData = Arguments.createMap();
      eventData.putString("error", error);
      dispatchEvent("error", eventData);
      stopTimers();
    }

    @Override
    public void onPlaybackErrors(JSONObject status) {
      WritableMap eventData = Arguments.createMap();
      // The whole status object is passed on as a JSON string under "error".
      eventData.putString("error", status.toString());
      dispatchEvent("playbackErrors", eventData);
    }

    @Override
    public void onEmbedErrors(JSONObject status) {
      WritableMap eventData = Arguments.createMap();
      eventData.putString("error", status.toString());
      dispatchEvent("embedError", eventData);
    }

    @Override
    public void onLocalSourceAdded() {
    }

    @Override
    public void onLiveAudioCurrentSongChanged(JSONObject song) {
      WritableMap eventData = Arguments.createMap();
      // The song object reaches JavaScript as a JSON string, not as a nested map.
      eventData.putString("currentSong", song.toString());
      dispatchEvent("onLiveAudioCurrentSongChanged", eventData);
    }

    @Override
    public void onNewSourceAdded() {
    }
  };

  /**
   * Without a current activity nothing is built and the timers stay null. If the layout has no
   * video_frame, nothing is built either.
   */
  public void configure(MediastreamPlayerConfig msConfig, WritableMap props) {
    Activity activity = mReactContext.getCurrentActivity();
    if (activity == null) {
      return;
    }
    count = 0;
    playerView = findViewById(R.id.video_frame);
    if (playerView != null) {
      container = findViewById(R.id.main_media_frame);
      // getBoolean reads "audio" without a hasKey check, unlike the optional flags below.
      audio = props.getBoolean("audio");
      // Widget mode needs audio plus a true hasWidgetNotifications. In that mode the service gets
      // the container, view and callback, and mdstrm is left null for onReady to fill.
      if (audio && props.hasKey("hasWidgetNotifications") && props.getBoolean("hasWidgetNotifications")) {
        miniPlayerConfig = getMiniPlayerConfig(props);
        MediastreamPlayerService.setupService(activity, msConfig, container, playerView, miniPlayerConfig, true, msConfig.accountID, playerCallback);
        Intent intent = new Intent(activity, MediastreamPlayerService.class);
        intent.setAction(activity.getPackageName() + ".action.startforeground");
        ContextCompat.startForegroundService(activity, intent);

      } else {
        mdstrm = new MediastreamPlayer(activity, msConfig, container, playerView);
        mdstrm.addPlayerCallback(playerCallback);
      }
      // The timers are only created here. onPlay starts them and stopTimers ends them.
      startTimers(props);

    }
  }


  /**
   * A null name, album, description or image becomes an empty string. setStateNext and
   * setStatePrev are false when their key is missing. The notification icon is always the bundled
   * drawable resource.
   */
  private MediastreamMiniPlayerConfig getMiniPlayerConfig(WritableMap props) {
    MediastreamMiniPlayerConfig config = new MediastreamMiniPlayerConfig();
    config.songName = props.getString("name") != null ? props.getString("name") : "";
    config.albumName = props.getString("album") != null ? props.getString("album") : "";
    config.description = props.getString("description") != null ? props.getString("description") : "";
    config.imageUrl = props.getString("image") != null ? props.getString("image") : "";
    config.imageIconUrl = R.drawable.exo_notification_small_icon;
    config.setStateNext = props.hasKey("setStateNext") && props.getBoolean("setStateNext");
    config.setStatePrev = props.hasKey("setStatePrev") && props.getBoolean("setStatePrev");
    return config;
  }


  private void startTimers(WritableMap props) {
    // Each timer gets a task factory and a flag read from props. The flag is false when the key is
    // absent.
    timeUpdateTimer = new CustomTimer(new OnTimeUpdate(), (props.hasKey("shouldSetTimeUpdater") && (props.getBoolean("shouldSetTimeUpdater"))));
    durationUpdateTimer = new CustomTimer(new OnDurationUpdate(), (props.hasKey("shouldSetDurationUpdater") && props.getBoolean("shouldSetDurationUpdater")));
  }

  private void stopTimers() {
    // Only timeUpdateTimer is checked, because startTimers always creates both timers together.
    if (timeUpdateTimer != null) {
      timeUpdateTimer.endTimer();
      durationUpdateTimer.endTimer();
    }
  }

  private class OnTimeUpdate implements ICustomTaskFactory {
    @Override
    public TimerTask getNewTask() {
      return new TimerTask() {
        @Override
        public void run() {
          if (mdstrm != null) {
            long currentPositionMs = mdstrm.getCurrentPosition();
            // This end check applies only to audio, when the position is within one second of the
            // duration. For example, with a duration of 180000 ms, a position of 179200 passes
            // because 179200 ≥ 179000.
            if (currentPositionMs >= mdstrm.getDuration() - 1000 &&
              !finished && audio) {
              // "end" is sent on the third qualifying tick. Ticks one and two raise count from 0
              // to 2. On tick three, finished is set and count resets to 0, then rises to 1. Once
              // finished is set, the check stops firing.
              if (count == 2) {
                finished = true;
                stopTimers();
                count = 0;
                dispatchEvent("end", isPlaying);
              }
              count++;
            }
            // The position update is still sent on the tick that sends "end".
            dispatchEvent("onTimeUpdate", formatTime(currentPositionMs));
          }
        }
      };
    }
  }

  private class OnDurationUpdate implements ICustomTaskFactory {
    @Override
    public TimerTask getNewTask() {
      return new TimerTask() {
        @Override
        public void run() {
          dispatchDurationUpdate();
        }
      };
    }
  }

  /**
   * play calls play only when playWhenReady is false, so repeated calls have no effect. Any
   * exception, such as one from a null mdstrm, is logged instead of thrown.
   */
  public void play() {
    playPlayerCallBack = new Runnable() {
      @Override
      public void run() {
        try {
          if (!mdstrm.msPlayer.getPlayWhenReady()) {
            mdstrm.play();
          }
        } catch (Exception e){
          Log.d("MDSTRM play ERROR", e.getMessage());
        }
        handler.removeCallbacks(playPlayerCallBack);
      }
    };
    handler.post(playPlayerCallBack);
  }

  /**
   * This mirrors play: pause is called only while playWhenReady is true.
   */
  public void pause() {
    pausePlayerCallBack = new Runnable() {
      @Override
      public void run() {
        try {
          if (mdstrm.msPlayer.getPlayWhenReady()) {
            mdstrm.pause();
          }
        } catch (Exception e){
          Log.d("MDSTRM pause ERROR", e.getMessage());
        }
        handler.removeCallbacks(pausePlayerCallBack);
      }
    };
    handler.post(pausePlayerCallBack);
  }

  /**
   * Toggling is decided by playWhenReady, not by isPlaying, so it follows the player's own state.
   */
  public void tooglePlayer() {
    tooglePlayerCallBack = new Runnable() {
      @Override
      public void run() {
        try {
          if(mdstrm.msPlayer.getPlayWhenReady()){
            mdstrm.pause();
          } else {
            mdstrm.play();
          }
        } catch (Exception e){
          Log.d("MDSTRM toogle ERROR", e.getMessage());
        }

        handler.removeCallbacks(tooglePlayerCallBack);
      }
    };
    handler.post(tooglePlayerCallBack);
  }

  /**
   * props and playerConfig are read when the runnable runs on the main thread, not when
   * reloadPlayer is called.
   */
  public void reloadPlayer(MediastreamPlayerConfig playerConfig, WritableMap props) {
    reloadCallback = new Runnable() {
      @Override
      public void run() {
        Activity activity = mReactContext.getCurrentActivity();
        if (activity == null) {
          return;
        }
        count = 0;
        // Clearing finished and count re-arms the near-end check in the time-update task for the
        // new content.
        finished = false;
        // Widget mode only pushes new data to the service player. Otherwise the old player is
        // released before a new one is built on the same container and view; with no player yet
        // (configure never ran, or the service's is not ready) the reload fails and logs.
        if (props.getBoolean("audio") && props.hasKey("hasWidgetNotifications") && props.getBoolean("hasWidgetNotifications")) {
          miniPlayerConfig = getMiniPlayerConfig(props);
          MediastreamPlayerService.updatePlayerData(playerConfig, miniPlayerConfig);
        } else {
          try {
            mdstrm.releasePlayer();
            mdstrm = new MediastreamPlayer(activity, playerConfig, container, playerView);
            mdstrm.addPlayerCallback(playerCallback);
          } catch (Exception e){
            Log.d("MDSTRM reload ERROR", e.getMessage());
          }
        }

        handler.removeCallbacks(reloadCallback);
      }
    };
    handler.post(reloadCallback);
  }

  public void setVolume(Float volume) {
    setVolumeCallback = new Runnable() {
      @Override
      public void run() {
        try {
          // The volume goes unchanged to the underlying player's setVolume. No range is enforced
          // here.
          mdstrm.msPlayer.setVolume(volume);
        } catch (Exception e){
          Log.d("MDSTRM setVolume ERROR", e.getMessage());
        }
        handler.removeCallbacks(setVolumeCallback);
      }
    };
    handler.post(setVolumeCallback);
  }

  public void seekTo(double time) {
    seekToCallback = new Runnable() {
      @Override
      public void run() {
        try {
          // The double is truncated toward zero, so 12.9 becomes 12. It is passed in whatever unit
          // mdstrm.seekTo uses.
          mdstrm.seekTo((long) time);
          handler.removeCallbacks(seekToCallback);
        } catch (Exception e){
          Log.d("MDSTRM ERROR", e.getMessage());
        }
      }
    };
    handler.post(seekToCallback);
  }

  public void enterFullscreen() {
    enterFullscreenCallack = new Runnable() {
      @Override
      public void run() {
        try {
          // Fullscreen changes are reported back through the onFullscreen and offFullscreen
          // callbacks, not by this runnable.
          mdstrm.enterFullscreen();
          handler.removeCallbacks(enterFullscreenCallack);
        } catch (Exception e){
          Log.d("MDSTRM ERROR", e.getMessage());
        }
      }
    };
    handler.post(enterFullscreenCallack);
  }

  public void exitFullscreen() {
    exitFullscreenCallack = new Runnable() {
      @Override
      public void run() {
        try {
          mdstrm.exitFullscreen();
          handler.removeCallbacks(exitFullscreenCallack);
        } catch (Exception e){
          Log.d("MDSTRM ERROR", e.getMessage());
        }
      }
    };
    handler.post(exitFullscreenCallack);
  }

  /**
   * Unlike the other commands, releasePlayer runs at once on the calling thread. It stops the
   * timers before releasing the player, so no task polls a released player. When mdstrm is null,
   * it does nothing.
   */
  public void releasePlayer() {
    try {
      if (mdstrm != null) {
        stopTimers();
        mdstrm.releasePlayer();
      }
    } catch (Exception e){
      Log.d("MDSTRM ERROR", e.getMessage());
    }

  }
}
