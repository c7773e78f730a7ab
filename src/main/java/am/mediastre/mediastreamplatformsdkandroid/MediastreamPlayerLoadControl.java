package am.mediastre.mediastreamplatformsdkandroid;

import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.util.PriorityTaskManager;

/** {@link LoadControl} implementation whose buffer durations and video buffer size are scaled up
 * by {@link #VIDEO_BUFFER_SCALE_UP_FACTOR}.
 */
public final class MediastreamPlayerLoadControl implements LoadControl {

    /**
     * Set only by the two-argument constructor. When either is null, no buffered-duration samples
     * are posted.
     */
    private EventListener bufferedDurationListener;
    private Handler eventHandler;

    /**
     * The default minimum duration of media that the player will attempt to ensure is buffered at all
     * times, in milliseconds.
     */
    public static final int DEFAULT_MIN_BUFFER_MS = 15000;

    /**
     * The default maximum duration of media that the player will attempt to buffer, in milliseconds.
     */
    public static final int DEFAULT_MAX_BUFFER_MS = 30000;

    /**
     * The default duration of media that must be buffered for playback to start or resume following a
     * user action such as a seek, in milliseconds.
     */
    public static final int DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2500;

    /**
     * The default duration of media that must be buffered for playback to resume after a rebuffer,
     * in milliseconds. A rebuffer is defined to be caused by buffer depletion rather than a user
     * action.
     */
    public static final int DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;

    /** The default priority for the loading task. */
    public static final int LOADING_PRIORITY = C.PRIORITY_PLAYBACK;

    /**
     * Buffer-duration states, from fullest to emptiest.
     */
    private static final int ABOVE_HIGH_WATERMARK = 0;
    private static final int BETWEEN_WATERMARKS = 1;
    private static final int BELOW_LOW_WATERMARK = 2;

    private final DefaultAllocator allocator;
    private final long minBufferUs;
    private final long maxBufferUs;
    private final long bufferForPlaybackUs;
    private final long bufferForPlaybackAfterRebufferUs;
    private final PriorityTaskManager priorityTaskManager;

    private int targetBufferSize;
    private boolean isBuffering;


    /**
     * Read in the constructor and again on every onTracksSelected call, so changing it later moves
     * only new instances' watermarks but every instance's byte target. With the default 4, the 15
     * s and 30 s watermarks become 60 s and 120 s.
     */
    public static int VIDEO_BUFFER_SCALE_UP_FACTOR = 4;

    /** Constructs a new instance, using the {@code DEFAULT_*} constants defined in this class. */
    public MediastreamPlayerLoadControl() {
        this(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE));
    }

    /** Constructs a new instance, using the {@code DEFAULT_*} constants defined in this class. */
    public MediastreamPlayerLoadControl(EventListener bufferedDurationListener, Handler eventHandler) {
        this(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE));
        this.bufferedDurationListener = bufferedDurationListener;
        this.eventHandler = eventHandler;
    }

    public MediastreamPlayerLoadControl(DefaultAllocator allocator) {
        this(
                allocator,
                DEFAULT_MIN_BUFFER_MS,
                DEFAULT_MAX_BUFFER_MS,
                DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS);
    }

    @SuppressWarnings("deprecation")
    public MediastreamPlayerLoadControl(
            DefaultAllocator allocator,
            int minBufferMs,
            int maxBufferMs,
            long bufferForPlaybackMs,
            long bufferForPlaybackAfterRebufferMs) {
        this(
                allocator,
                minBufferMs,
                maxBufferMs,
                bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs,
                /* priorityTaskManager= */ null
        );
    }

    /**
     * @param allocator The {@link DefaultAllocator} used by the loader.
     * @param minBufferMs The minimum duration of media that the player will attempt to ensure is
     *     buffered at all times, in milliseconds.
     * @param maxBufferMs The maximum duration of media that the player will attempt to buffer, in
     *     milliseconds.
     * @param bufferForPlaybackMs The duration of media that must be buffered for playback to start
     *     or resume following a user action such as a seek, in milliseconds.
     * @param bufferForPlaybackAfterRebufferMs The default duration of media that must be buffered for
     *     playback to resume after a rebuffer, in milliseconds. A rebuffer is defined to be caused by
     *     buffer depletion rather than a user action.
     * @param priorityTaskManager If not null, registers itself as a task with priority {@link
     *     C#PRIORITY_PLAYBACK} during loading periods, and unregisters itself during draining.
     */
    @SuppressWarnings("deprecation")
    public MediastreamPlayerLoadControl(
            DefaultAllocator allocator,
            int minBufferMs,
            int maxBufferMs,
            long bufferForPlaybackMs,
            long bufferForPlaybackAfterRebufferMs,
            PriorityTaskManager priorityTaskManager
    ) {
        this.allocator = allocator;
        // Only the two watermarks are scaled; the playback start thresholds are not. Example with
        // defaults: 4 * 15000 * 1000 = 60,000,000 us minimum and 4 * 30000 * 1000 = 120,000,000 us
        // maximum, while playback still starts at 2,500,000 us, or 5,000,000 us after a rebuffer.
        this.minBufferUs = VIDEO_BUFFER_SCALE_UP_FACTOR*minBufferMs * 1000L;
        this.maxBufferUs = VIDEO_BUFFER_SCALE_UP_FACTOR*maxBufferMs * 1000L;
        this.bufferForPlaybackUs = bufferForPlaybackMs * 1000L;
        this.bufferForPlaybackAfterRebufferUs = bufferForPlaybackAfterRebufferMs * 1000L;
        this.priorityTaskManager = priorityTaskManager;
    }

    @Override
    public void onPrepared() {
        reset(false);
    }

    @Override
    public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups,
                                 ExoTrackSelection[] trackSelections) {
        // Recomputed from scratch on each selection. A renderer with no selected track adds
        // nothing, so with no selections the target is 0 and the between-watermarks state stops
        // loading at once.
        targetBufferSize = 0;
        for (int i = 0; i < renderers.length; i++) {
            if (trackSelections[i] != null) {
                targetBufferSize +=
                        Util.getDefaultBufferSize(renderers[i].getTrackType());

                if (renderers[i].getTrackType()==C.TRACK_TYPE_VIDEO ){
                    targetBufferSize =  VIDEO_BUFFER_SCALE_UP_FACTOR*targetBufferSize;
                }

            }
        }
        // The allocator gets the same target that shouldContinueLoading compares with total bytes
        // allocated.
        allocator.setTargetBufferSize(targetBufferSize);
    }

    @Override
    public void onStopped() {
        reset(true);
    }

    @Override
    public void onReleased() {
        reset(true);
    }

    @Override
    public Allocator getAllocator() {
        return allocator;
    }

    @Override
    public long getBackBufferDurationUs() {
        // Nothing behind the playback position is kept once played.
        return 0;
    }

    @Override
    public boolean retainBackBufferFromKeyframe() {
        return false;
    }

    @Override
    public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
        int bufferTimeState = getBufferTimeState(bufferedDurationUs);
        boolean targetBufferSizeReached = allocator.getTotalBytesAllocated() >= targetBufferSize;
        boolean wasBuffering = isBuffering;
        // Hysteresis: below the minimum duration loading always continues; between the watermarks
        // it continues only until the byte target is reached; above the maximum it stops. Example
        // with defaults: 90 s buffered keeps loading only while allocated bytes are under
        // targetBufferSize.
        isBuffering =
                bufferTimeState == BELOW_LOW_WATERMARK
                        || (bufferTimeState == BETWEEN_WATERMARKS && !targetBufferSizeReached);


        // The task is added and removed only when the buffering state changes, so each add is
        // matched by exactly one remove, here or in reset.
        if (priorityTaskManager != null && isBuffering != wasBuffering) {
            if (isBuffering) {
                priorityTaskManager.add(LOADING_PRIORITY);
            } else {
                priorityTaskManager.remove(LOADING_PRIORITY);
            }
        }

        // Posts one sample per call. The listener runs on the handler's thread, not on the loading
        // thread.
        if(this.bufferedDurationListener != null && this.eventHandler != null){
            this.eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    bufferedDurationListener.onBufferedDurationSample(bufferedDurationUs);
                }
            });
        }

        return isBuffering;
    }

    @Override
    public boolean shouldStartPlayback(
            long bufferedDurationUs, float playbackSpeed, boolean rebuffering, long targetLiveOffsetUs) {
        // A threshold of zero or less lets playback start with nothing buffered.
        long minBufferDurationUs = rebuffering ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs;
        return minBufferDurationUs <= 0 || bufferedDurationUs >= minBufferDurationUs;
    }


    public interface EventListener {
        /** Called when a sample of the duration of buffered data is taken. */
        void onBufferedDurationSample(long bufferedDurationUs);
    }

    /**
     * A duration exactly equal to minBufferUs or maxBufferUs counts as BETWEEN_WATERMARKS.
     */
    private int getBufferTimeState(long bufferedDurationUs) {
        return bufferedDurationUs > maxBufferUs
                ? ABOVE_HIGH_WATERMARK
                : (bufferedDurationUs < minBufferUs ? BELOW_LOW_WATERMARK : BETWEEN_WATERMARKS);
    }

    /**
     * Clears the byte target and the buffering flag, releasing the priority task if it was held.
     * The allocator is emptied only on stop and release; onPrepared keeps its memory.
     */
    private void reset(boolean resetAllocator) {
        targetBufferSize = 0;
        if (priorityTaskManager != null && isBuffering) {
            priorityTaskManager.remove(LOADING_PRIORITY);
        }
        isBuffering = false;
        if (resetAllocator) {
            allocator.reset();
        }
    }
}
