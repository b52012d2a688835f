package app.media4;

import app.playback.VideoSizeInfo;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One frame request to a decoding session: the media time span the frame must fall in, how to
 * seek there, and the size the frame is wanted at.
 */
public class SeekRequest {

    /** Re-issues a request that failed after the given delay. */
    public interface RetryScheduler {
        void schedule(long delayMs);
    }

    /** Tells a session whether the frame it would decode is still wanted. */
    public interface ValidityCheck {
        boolean isValid();
    }

    public final long startTimeUs;
    public final long endTimeUs;
    public final boolean fastSeek;
    public final boolean seekToPrevSync;
    public final boolean highBandwidthSeek;
    public final boolean formalExport;
    public final VideoSizeInfo config;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public int frameIndex;
    public RetryScheduler retryScheduler;
    public ValidityCheck validityCheck;

    public SeekRequest(long startTimeUs, long endTimeUs, boolean fastSeek, boolean seekToPrevSync,
                       boolean highBandwidthSeek, boolean formalExport, VideoSizeInfo config) {
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.fastSeek = fastSeek;
        this.seekToPrevSync = seekToPrevSync;
        this.highBandwidthSeek = highBandwidthSeek;
        this.formalExport = formalExport;
        this.config = config;
    }

    public static SeekRequest create(long markInUs, long markOutUs, boolean fastSeek, boolean seekToPrevSync,
                                     boolean highBandwidthSeek, boolean formalExport, VideoSizeInfo config) {
        return new SeekRequest(markInUs, markOutUs, fastSeek, seekToPrevSync, highBandwidthSeek, formalExport, config);
    }
}
