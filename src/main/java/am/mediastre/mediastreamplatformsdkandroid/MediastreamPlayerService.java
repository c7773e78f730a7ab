/*
 * Runs playback in a started service: a caller first stores its context, configs, views and
 * callback in static fields through setupService, and onCreate reads them to build the single
 * player, its media session and the image loader. onStartCommand dispatches on action strings made
 * of the package name plus a suffix. The startforeground action creates the notification channel,
 * shows the control notification and registers a callback that redraws it on song or config
 * changes. The notification buttons send those same action strings back to this service, so each
 * tap returns here as a play, pause, next or previous command. The player and mini player config
 * live in static fields, shared with updatePlayerData and getMsPlayer.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ui.PlayerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

public class MediastreamPlayerService extends Service {
    private static final String TAG = "MSPlayerService";
    /**
     * Static, like most of the fields below, so values set by setupService before the service
     * exists are visible to onCreate and to the static helpers.
     */
    private static ImageLoader imageLoader;
    private static Context msContext;
    private static MediastreamPlayerConfig msConfig;
    private static FrameLayout msContainer;
    private static PlayerView msPlayerView;
    private static MediastreamMiniPlayerConfig msMiniPlayerConfig;
    private static Boolean msTrackEnable = false;
    private static String msAccountId = "";
    /**
     * Optional; onCreate adds it to the player only when it is non-null.
     */
    private static MediastreamPlayerCallback msPlayerCallback;
    private static MediastreamPlayer msPlayer;
    private static NotificationCompat.Builder mBuilder;
    private static RemoteViews miniPlayerView;
    private static NotificationManager notificationManager;
    /**
     * Per instance, unlike the static player state; created in onCreate and released in onDestroy.
     */
    private MediaSessionCompat mediaSessionCompat;

    /**
     * Must run before the service is created, because onCreate builds the player and the image
     * loader from these fields; it only stores the references and starts nothing.
     */
    public static void setupService(Context context, MediastreamPlayerConfig config, FrameLayout container, PlayerView playerView, MediastreamMiniPlayerConfig miniPlayerConfig, Boolean trackEnable, String accountId, MediastreamPlayerCallback playerCallback){
        msContext = context;
        msConfig = config;
        msContainer = container;
        msPlayerView = playerView;
        msMiniPlayerConfig = miniPlayerConfig;
        msTrackEnable = trackEnable;
        msAccountId = accountId;
        msPlayerCallback = playerCallback;
    }

    /**
     * Bound clients receive this binder and reach the running instance through getService.
     */
    private final IBinder mBinder = new MediastreamPlayerBinder();

    /**
     * The same id is used when the channel is created in onStartCommand and when each notification
     * is built, so the notifications post to that channel.
     */
    String channelId = "miniplayer-channel-01";
    String channelName = "miniplayer channel";

    /**
     * Acquired in onCreate and released in onDestroy, so it is held for the whole life of the
     * service.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        // A failed setup, such as a creation before setupService, stops the service, so that
        // onDestroy releases the wake lock.
        try {
            Log.d(TAG, "onCreate");
            super.onCreate();

            //Wakelock
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off, so playback can
            // continue.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MSPlayerService:Wakelock");
            // Acquired without a timeout, so only the release in onDestroy ends it.
            wakeLock.acquire();

            Log.d(TAG, "Wakelock acquire");

            //Init Player
            Log.d(TAG, "Init Player");

            // The loader is configured with the context passed to setupService rather than with
            // the service itself.
            ImageLoaderConfiguration.Builder imageBuilder = new ImageLoaderConfiguration.Builder(msContext);

            // ImageLoader is a process-wide singleton, so the instance stored below is the one
            // initialised here.
            ImageLoader.getInstance().init(imageBuilder.build());

            imageLoader = ImageLoader.getInstance();

            //Init Player
            msConfig.accountID = msAccountId;
            // One player per service creation; it is built from the static config after the
            // account id has been copied into it, and getMsPlayer hands out this same object.
            msPlayer = new MediastreamPlayer(msContext, msConfig, msContainer, msPlayerView);
            // The session is tied to the player's context and is released in onDestroy.
            mediaSessionCompat = new MediaSessionCompat(msPlayer.getPlayerContext(),  TAG);

            if(msPlayerCallback != null){
                msPlayer.addPlayerCallback(msPlayerCallback);
            }
        }
        catch (Exception ex){
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The superclass call comes first, then the wake lock and the session are released.
        Log.d(TAG, "onDestroy");
        //Wakelock
        wakeLock.release();
        Log.d(TAG, "Wakelock released");
        // The session can be null when onCreate failed before creating it.
        if (mediaSessionCompat != null) {
            mediaSessionCompat.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand");

        // A null intent means the system restarted the service. There is no action to run, so the
        // service stops, which releases the wake lock, and the system is told not to restart it
        // again.
        if (intent == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // Any exception while handling the action, including a null action, ends in
        // START_NOT_STICKY instead of crashing the service.
        try{

        // Action strings are the package name plus a suffix, e.g. "com.example.app" gives
        // "com.example.app.action.play"; buildNotification builds its intents the same way, so its
        // buttons match these branches.
        if (intent.getAction().equals(MediastreamPlayerService.this.getPackageName() + ".action.startforeground")) {

            //Create notification channels
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only from API 26, so older versions post without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        channelId, channelName,
                        NotificationManager.IMPORTANCE_DEFAULT);
                // A silent channel keeps each redraw of the notification, which happens on every
                // play, pause or song change, from making a sound.
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            //Create and Show notification
            showControlNotification(msMiniPlayerConfig);

            // Of this callback's handlers, only onLiveAudioCurrentSongChanged and onConfigChange
            // do anything; both rewrite the shared mini player config or redraw the notification.
            msPlayer.addPlayerCallback(new MediastreamPlayerCallback() {
                @Override
                public void onReady() {

                }

                @Override
                public void onEmbedErrors(JSONObject jsonObject) {

                }

                @Override
                public void onAdPlay() {

                }

                @Override
                public void onAdPause() {

                }

                @Override
                public void onAdResume() {

                }

                @Override
                public void onAdError() {

                }

                @Override
                public void onAdEnded() {

                }

                @Override
                public void onAdBuffering() {

                }

                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onLiveAudioCurrentSongChanged(JSONObject audioInfo) {
                    // Song, artist and poster are read from the event only for a live audio player
                    // with automatic filling on and a non-empty JSON object; otherwise the title
                    // comes from the player and the description and image are cleared.
                    if(msConfig.fillAutomaticallyAudioNotification && msConfig.type == MediastreamPlayerConfig.VideoTypes.LIVE
                            && msConfig.playerType == MediastreamPlayerConfig.PlayerType.AUDIO && audioInfo.length()>0) {
                        // Each key is read on its own, so {"song":"A"} gives title "A", an empty
                        // description and an empty image URL.
                        if (audioInfo.has("song")) {
                            try {
                                msMiniPlayerConfig.songName = audioInfo.getString("song");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // With no song key, the player's media title stands in; an exception
                            // here is only printed and the previous title stays.
                            try {
                                msMiniPlayerConfig.songName = msPlayer.getMediaTitle();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (audioInfo.has("artist")) {
                            try {
                                msMiniPlayerConfig.description = audioInfo.getString("artist");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            msMiniPlayerConfig.description = "";
                        }

                        if (audioInfo.has("poster")) {
                            try {
                                msMiniPlayerConfig.imageUrl = audioInfo.getString("poster");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            msMiniPlayerConfig.imageUrl = "";
                        }

                        showControlNotification(msMiniPlayerConfig);
                    }
                    else{
                        msMiniPlayerConfig.songName = msPlayer.getMediaTitle();
                        msMiniPlayerConfig.description = "";
                        msMiniPlayerConfig.imageUrl = "";

                        showControlNotification(msMiniPlayerConfig);
                    }
                }

                @Override
                public void onCastAvailable(Boolean result) {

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
                public void onCastSessionResumed() {

                }

                @Override
                public void onCastSessionResumeFailed() {

                }

                @Override
                public void onCastSessionSuspended() {

                }

                @Override
                public void onFullscreen() {

                }

                @Override
                public void offFullscreen() {

                }

                @Override
                public void onError(String message) {

                }

                @Override
                public void onBuffering() {

                }

                @Override
                public void onPlay() {

                }

                @Override
                public void onPause() {

                }

                @Override
                public void onEnd() {

                }

                @Override
                public void onNext() {

                }

                @Override
                public void onPrevious() {

                }

                @Override
                public void onLocalSourceAdded() {

                }

                @Override
                public void onNewSourceAdded() {

                }

                @Override
                public void onConfigChange(MediastreamMiniPlayerConfig mediastreamMiniPlayerConfig) {
                    // The incoming config replaces the stored one only when next and previous are
                    // automatic; in either case the notification is redrawn from the stored
                    // config.
                    if(msConfig.nextPrevAutomatically){
                        msMiniPlayerConfig = mediastreamMiniPlayerConfig;
                    }
                    showControlNotification(msMiniPlayerConfig);
                }

                @Override
                public void onPlaybackErrors(JSONObject jsonObject) {

                }
            });

        }

        else if (intent.getAction().equals(MediastreamPlayerService.this.getPackageName() + ".action.stopforeground")) {
            // Passing true also removes the notification; stopSelf then leads to onDestroy, which
            // releases the wake lock and session.
            stopForeground(true);
            stopSelf();
        }
        else if(intent.getAction().equals(MediastreamPlayerService.this.getPackageName() + ".action.play")){
            msPlayer.play();
            // Redrawing after the command lets buildNotification read isPlaying again, which swaps
            // the play/pause icon and its intent.
            showControlNotification(msMiniPlayerConfig);
        }
        else if(intent.getAction().equals(MediastreamPlayerService.this.getPackageName() + ".action.pause")){
            msPlayer.pause();
            showControlNotification(msMiniPlayerConfig);
        }
        else if(intent.getAction().equals(MediastreamPlayerService.this.getPackageName() + ".action.next")){

            // With automatic next and previous, next() is followed by playNext(); the notification
            // is not redrawn in this branch.
            msPlayer.next();
            if(msConfig.nextPrevAutomatically){
                msPlayer.playNext();
            }

        }
        else if(intent.getAction().equals(MediastreamPlayerService.this.getPackageName() + ".action.previous")){
            msPlayer.previous();
            if(msConfig.nextPrevAutomatically){
                msPlayer.playPrev();
            }
        }
        // START_STICKY lets the system restart the service after it is killed; that restart
        // arrives with a null intent, which the check above handles.
        return Service.START_STICKY;
        }
        catch(Exception ex){
            return Service.START_NOT_STICKY;
        }
    }

    /**
     * startForeground runs only from the image callbacks, so the service turns foreground only
     * after the image loads or fails. Id 1 is reused, so each call replaces the same notification.
     * A failed load uses the default audio artwork.
     */
    public void showControlNotification(MediastreamMiniPlayerConfig miniPlayerConfig) {
        try {
            // The load is asynchronous, so this method returns before the notification is posted;
            // any exception thrown while starting the load is swallowed.
            imageLoader.loadImage(miniPlayerConfig.imageUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    startForeground(1, buildNotification(miniPlayerConfig, loadedImage));
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // The fallback artwork is decoded from a bundled drawable on every failed
                    // load.
                    startForeground(1, buildNotification(miniPlayerConfig, BitmapFactory.decodeResource(getResources(), R.drawable.default_audio_01)));
                }
            });
        }
        catch (Exception ex){

        }
    }

    /**
     * Prev and next start as gray icons with null intents and become active only when their flags
     * are set in the config; play/pause is wired only when a player exists.
     */
    private Notification buildNotification(MediastreamMiniPlayerConfig miniPlayerConfig, Bitmap image){
        //Default resources
        int playPause = R.drawable.ic_pause_notification;
        int prevIcon = R.drawable.ic_previous_notification_gray;
        int nextIcon = R.drawable.ic_next_notification_gray;

        //Default pending intents
        PendingIntent pendingIntentPausePlay = null;
        PendingIntent pendingIntentPrev = null;
        PendingIntent pendingIntentNext = null;
        PendingIntent pendingIntentContent = null;

        if(miniPlayerConfig != null){
            //Prev resources
            if(miniPlayerConfig.setStatePrev){
                prevIcon = R.drawable.ic_previous_notification;

                Intent intentPrev =
                        new Intent(this,MediastreamPlayerService.class);
                intentPrev.setAction(
                        MediastreamPlayerService.this.getPackageName() + ".action.previous");

                // Every PendingIntent uses request code 0, but their actions differ, so the system
                // keeps them as separate intents.
                pendingIntentPrev =
                        PendingIntent.getService(this,0,intentPrev, PendingIntent.FLAG_MUTABLE);
            }

            //Next resources
            if(miniPlayerConfig.setStateNext){
                nextIcon = R.drawable.ic_next_notification;

                Intent intentNext =
                        new Intent(this,MediastreamPlayerService.class);
                intentNext.setAction(
                        MediastreamPlayerService.this.getPackageName() + ".action.next");

                pendingIntentNext =
                        PendingIntent.getService(this,0,intentNext, PendingIntent.FLAG_MUTABLE);
            }

            //Pause Play
            if(msPlayer != null){
                // A playing player shows the pause icon bound to the pause action; any other state
                // shows the play icon bound to the play action.
                if(msPlayer.isPlaying()){
                    playPause = R.drawable.ic_pause_notification;
                    Intent intentPlayPause =
                            new Intent(this,MediastreamPlayerService.class);
                    intentPlayPause.setAction(
                            MediastreamPlayerService.this.getPackageName() + ".action.pause");
                    pendingIntentPausePlay =
                            PendingIntent.getService(this,0,intentPlayPause, PendingIntent.FLAG_MUTABLE);
                }
                else{
                    playPause = R.drawable.ic_play_notification;
                    Intent intentPlayPause =
                            new Intent(this,MediastreamPlayerService.class);
                    intentPlayPause.setAction(
                            MediastreamPlayerService.this.getPackageName() + ".action.play");
                    pendingIntentPausePlay =
                            PendingIntent.getService(this,0,intentPlayPause, PendingIntent.FLAG_MUTABLE);
                }

                //Pending intent content
                Intent intentContent =
                        new Intent(this, msContext.getClass());

                intentContent.setAction(
                        MediastreamPlayerService.this.getPackageName() + ".action.main");
                pendingIntentContent =
                        PendingIntent.getActivity(this,0,intentContent, PendingIntent.FLAG_MUTABLE);
            }
        }

        // The three actions are added in the order prev, play/pause, next, which the compact view
        // indices 0, 1 and 2 refer to, so changing the add order changes what the compact view
        // shows.
        return new NotificationCompat.Builder(msContext,channelId)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColorized(true)
                .setContentIntent(pendingIntentContent)
                .setSmallIcon(miniPlayerConfig.imageIconUrl)
                .addAction(prevIcon, "Previous", pendingIntentPrev)
                .setColor(miniPlayerConfig.color)
                .addAction(playPause, "Pause", pendingIntentPausePlay)
                .addAction(nextIcon, "Next", pendingIntentNext)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 1, 2))
                .setContentTitle(miniPlayerConfig.songName != null ? miniPlayerConfig.songName : "")
                .setContentText(miniPlayerConfig.description != null ? miniPlayerConfig.description : "")
                .setLargeIcon(image)
                .setPriority(NotificationCompat.PRIORITY_MAX).build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class MediastreamPlayerBinder extends Binder {
        /**
         * Package-private, so only code in this package can get the service instance from the
         * binder.
         */
        MediastreamPlayerService getService() {
            return MediastreamPlayerService.this;
        }
    }

    /**
     * Reloads the existing player with the new config and swaps the stored mini player config; it
     * does not redraw the notification, and exceptions, such as those when no player exists yet,
     * are swallowed.
     */
    public static void updatePlayerData(MediastreamPlayerConfig mediastreamPlayerConfig, MediastreamMiniPlayerConfig miniPlayerConfig){
        try {
            msPlayer.reloadPlayer(mediastreamPlayerConfig);
            msMiniPlayerConfig = miniPlayerConfig;

        }
        catch (Exception ex){

        }
    }

    /**
     * Returns the static player, which stays null until onCreate has built one.
     */
    public static MediastreamPlayer getMsPlayer() {
        try {
            return msPlayer;
        }
        catch (Exception ex){
            return null;
        }
    }
}
