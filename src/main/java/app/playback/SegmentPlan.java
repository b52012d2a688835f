package app.playback;

import app.media.timeline.Segment;

import java.util.List;

/**
 * The frame grid of a video timeline: frames fall every 1/fps second from 0, and each segment
 * start is a frame of its own so a cut change is never skipped. Times are timeline microseconds.
 */
public class SegmentPlan {

    private final long[] segmentStarts;
    private final long endUs;
    private final int fps;
    private final long frameUs;

    private SegmentPlan(long[] segmentStarts, long endUs, int fps) {
        this.segmentStarts = segmentStarts;
        this.endUs = endUs;
        this.fps = fps;
        this.frameUs = 1_000_000L / fps;
    }

    public static SegmentPlan create(List<Segment> segments, long timelineEndUs, int fps) {
        long[] starts = new long[segments.size()];
        for (int i = 0; i < starts.length; i++) {
            starts[i] = segments.get(i).getStartTime();
        }
        return new SegmentPlan(starts, timelineEndUs, fps > 0 ? fps : 30);
    }

    /** The frame rate the grid was built for; the given default when the plan has none. */
    public int getFrameRate(int defaultFps) {
        return fps > 0 ? fps : defaultFps;
    }

    /** The last frame at or before timeUs, kept inside the timeline. */
    public long alignSeekTime(long timeUs) {
        if (timeUs <= 0L) return 0L;
        long last = endUs > 0L ? Math.max(0L, endUs - 1L) : timeUs;
        long t = Math.min(timeUs, last);
        long frame = t / frameUs * frameUs;
        long segStart = segmentStartAtOrBefore(t);
        return Math.max(frame, segStart);
    }

    /** The frame after timeUs: the next grid time or the next segment start, whichever is first. */
    public long nextFrameTime(long timeUs) {
        long next = (Math.max(0L, timeUs) / frameUs + 1) * frameUs;
        for (long start : segmentStarts) {
            if (start > timeUs && start < next) {
                next = start;
            }
        }
        return next;
    }

    /** The timeline time of the frame shown at timeUs, which the renderer maps into each cut. */
    public long toMediaTime(long timeUs) {
        return alignSeekTime(timeUs);
    }

    public long getSourceTime(long timeUs) {
        return toMediaTime(timeUs);
    }

    private long segmentStartAtOrBefore(long timeUs) {
        long best = 0L;
        for (long start : segmentStarts) {
            if (start <= timeUs && start > best) {
                best = start;
            }
        }
        return best;
    }
}
