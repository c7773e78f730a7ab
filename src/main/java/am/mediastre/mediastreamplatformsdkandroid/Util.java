/*
 * Looks up the default buffer size of each ExoPlayer track type among DefaultLoadControl's
 * constants. The class has a private constructor and only this static method, so no instance is
 * ever made.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;

final class Util {

    private Util() {}

    /** The default buffer size in bytes for a renderer of the given {@code C.TRACK_TYPE_*}. */
    static int getDefaultBufferSize(int trackType) {
        switch (trackType) {
            case C.TRACK_TYPE_DEFAULT:
                return DefaultLoadControl.DEFAULT_MUXED_BUFFER_SIZE;
            case C.TRACK_TYPE_AUDIO:
                return DefaultLoadControl.DEFAULT_AUDIO_BUFFER_SIZE;
            case C.TRACK_TYPE_VIDEO:
                return DefaultLoadControl.DEFAULT_VIDEO_BUFFER_SIZE;
            case C.TRACK_TYPE_TEXT:
                return DefaultLoadControl.DEFAULT_TEXT_BUFFER_SIZE;
            case C.TRACK_TYPE_METADATA:
                return DefaultLoadControl.DEFAULT_METADATA_BUFFER_SIZE;
            case C.TRACK_TYPE_CAMERA_MOTION:
                return DefaultLoadControl.DEFAULT_CAMERA_MOTION_BUFFER_SIZE;
            case C.TRACK_TYPE_NONE:
                // A renderer with no track type adds no buffer.
                return 0;
            default:
                // Any value not listed above, including app-defined track types, throws instead of
                // falling back to a guessed size.
                throw new IllegalArgumentException("Unknown track type: " + trackType);
        }
    }
}
