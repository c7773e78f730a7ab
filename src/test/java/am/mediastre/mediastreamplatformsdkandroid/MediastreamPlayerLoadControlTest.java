/*
 * Checks MediastreamPlayerLoadControl's decisions under Robolectric. One test walks the
 * buffered-duration thresholds before and after tracks are selected and after a stop. The other
 * checks the buffer needed to start playback normally and after a rebuffer. Both share one control
 * instance per test.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerLoadControlTest {
    private final MediastreamPlayerLoadControl control = new MediastreamPlayerLoadControl();

    /**
     * Converts milliseconds to the microseconds the control takes, at playback position 0 and
     * speed 1.
     */
    private boolean loads(long bufferedMs) {
        return control.shouldContinueLoading(0, bufferedMs * 1000, 1f);
    }

    @Test
    public void loadsBelowTheScaledLowWatermarkStopsAboveTheHighOneAndBetweenUntilTheByteTarget() {
        control.onPrepared();
        // One millisecond either side of the 60 s and 120 s bounds decides loading when the buffer
        // is outside them.
        assertTrue(loads(59_999));
        assertFalse(loads(120_001));
        // Between the watermarks with no selected track: a byte target of 0 is reached at once.
        assertFalse(loads(60_000));
        assertFalse(loads(120_000));

        // One video renderer gets a selection and the second renderer gets null, so only the
        // video's buffer size makes up the byte target. Its trackType is stubbed so the control
        // can look that size up.
        Renderer video = mock(Renderer.class);
        when(video.getTrackType()).thenReturn(C.TRACK_TYPE_VIDEO);
        control.onTracksSelected(new Renderer[] {video, mock(Renderer.class)}, TrackGroupArray.EMPTY,
                new ExoTrackSelection[] {mock(ExoTrackSelection.class), null});
        // With a positive byte target and nothing allocated yet, a buffer between the watermarks
        // keeps loading.
        assertTrue(loads(90_000));
        control.onStopped();
        // After onStopped, the same 90 s buffer no longer loads, which shows that stopping resets
        // the selected target.
        assertFalse(loads(90_000));
    }

    @Test
    public void startsPlaybackAfterTwoAndAHalfSecondsOrFiveAfterARebuffer() {
        // The arguments are buffered microseconds, speed, whether a rebuffer is in progress, and
        // the live offset. 2.5 s is needed at first and 5 s after a rebuffer, each checked one
        // microsecond below the bound.
        assertFalse(control.shouldStartPlayback(2_499_999, 1f, false, C.TIME_UNSET));
        assertTrue(control.shouldStartPlayback(2_500_000, 1f, false, C.TIME_UNSET));
        assertFalse(control.shouldStartPlayback(4_999_999, 1f, true, C.TIME_UNSET));
        assertTrue(control.shouldStartPlayback(5_000_000, 1f, true, C.TIME_UNSET));
    }
}
