/*
 * Holds plain fields that the service reads to fill its media notification. setStateNext and
 * setStatePrev decide whether the next and previous buttons act or are shown inactive.
 */
package am.mediastre.mediastreamplatformsdkandroid;

/**
 * What the foreground service's media notification shows, and which of its buttons work.
 */
public class MediastreamMiniPlayerConfig {
    public String songName;
    public String albumName;
    public String description;
    public String imageUrl;
    /** The drawable resource id of the notification's small icon. */
    public int imageIconUrl;
    public int color;
    public boolean setStateNext;
    public boolean setStatePrev;
}
