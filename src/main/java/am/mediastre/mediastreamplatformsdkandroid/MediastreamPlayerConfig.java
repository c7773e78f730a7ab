/*
 * Holds public mutable fields whose defaults are VOD, production, autoplay and controls shown. The
 * player reads them again on every load. The identity fields from accountID to dvrEnd only fill
 * the query of platform requests and are unused when src is set.
 */
package am.mediastre.mediastreamplatformsdkandroid;

/**
 * What a MediastreamPlayer plays and how. With {@link #src} set the player plays that URL;
 * otherwise it asks the media platform of {@link #environment} for {@link #id}.
 */
public class MediastreamPlayerConfig {

    public enum VideoTypes { LIVE, VOD }

    public enum PlayerType { AUDIO }

    public enum Environment { PRODUCTION, DEV }

    /** The platform serves each format under its own file extension. */
    public enum AudioVideoFormat {
        MP3(".mp3"), M4A(".m4a"), DASH(".mpd");

        /**
         * Appended to the id to name the platform file: MP3 with id "morning-show" asks for
         * "morning-show.mp3".
         */
        final String extension;

        AudioVideoFormat(String extension) {
            this.extension = extension;
        }
    }

    public static class DrmData {
        public final String licenseUrl;
        /** Flat header name/value pairs: name, value, name, value... */
        public final String[] headers;

        public DrmData(String licenseUrl, String[] headers) {
            this.licenseUrl = licenseUrl;
            this.headers = headers;
        }
    }

    public String src;
    public String id;
    public VideoTypes type = VideoTypes.VOD;
    /** Null plays video. */
    public PlayerType playerType;
    public Environment environment = Environment.PRODUCTION;
    /** Null asks the platform for HLS. */
    public AudioVideoFormat videoFormat;
    /** In seconds; 0 starts at the beginning. */
    public int startAt;
    public boolean autoplay = true;
    public boolean mute;
    public boolean showControls = true;
    public boolean debug;
    public String referer;
    public boolean initPlayerOnFullScreenMode;
    public boolean denyAdaptativeMode;
    public boolean tryToGetMetadataFromLiveWhenAudio;
    public boolean fillAutomaticallyAudioNotification = true;
    public boolean nextPrevAutomatically = false;
    public boolean showDismissButton;
    public boolean castAvailable;
    public boolean needReload;
    public DrmData drmData;

    public String accountID;
    public String accessToken;
    public String customerID;
    public String distributorId;
    public String appName;
    public String appVersion;
    public String analyticsCustom;
    public String maxProfile;
    /**
     * Sent only when true. windowDvr is likewise sent only when it is positive, and the dvrStart
     * and dvrEnd strings only when they are non-null.
     */
    public boolean dvr;
    public int windowDvr;
    public String dvrStart;
    public String dvrEnd;
}
