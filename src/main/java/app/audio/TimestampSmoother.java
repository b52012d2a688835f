/*
 * Turns a position counted in frames into a microsecond timestamp that moves smoothly against an
 * output clock, outNowUs. smooth is the per-query call, setTimestamps and update feed sync points,
 * and reset starts over. Each result is at least the previous one unless the frame position,
 * converted to µs, caps it lower.
 */
package app.audio;

public final class TimestampSmoother {
    public final int sampleRate;
    public final long maxLeadUs;

    public boolean isInitialized;
    public long smoothedUs;
    public long lastInputUs;
    public long lastOutputUs;
    public long maxOffsetUs;
    public long lastSyncUs;
    public long lastSyncOutputUs;

    public TimestampSmoother(int sampleRate, long maxLeadUs) {
        this.sampleRate = sampleRate;
        this.maxLeadUs = maxLeadUs;
    }

    public void update(long sampleOffset, long posMinUs, long posMaxUs, long outNowUs) {
        if (sampleOffset < posMinUs) {
            return;
        }

        long posUs = Math.max(outNowUs, lastSyncUs);
        // The lower bound is the last synced output while the sync lies ahead of outNowUs,
        // otherwise the frame offset in µs.
        long minPosUs = lastSyncUs > outNowUs ? lastSyncOutputUs : (sampleOffset * 1000000L) / sampleRate;
        long maxPosUs = (Math.max(sampleOffset, posMaxUs) * 1000000L) / sampleRate;
        // smoothedUs may only widen, and it stays under the larger of sampleOffset and posMaxUs in
        // µs.
        smoothedUs = Math.min(maxPosUs, Math.max(smoothedUs, minPosUs + Math.max(0L, maxOffsetUs - posUs)));

        maxOffsetUs = Math.max(maxOffsetUs, posUs);

        if (lastInputUs <= sampleOffset) {
            lastInputUs = sampleOffset;
            lastOutputUs = posUs;
        }

        isInitialized = true;
    }

    public long smooth(long sampleOffset, long posMinUs, long outNowUs, boolean doSmooth) {
        // Frames to µs; e.g. 4 800 frames at 48 000 Hz give 100 000 µs.
        long posUs = (sampleOffset * 1000000L) / sampleRate;

        if (sampleOffset != lastInputUs) {
            if (!isInitialized) {
                smoothedUs = posUs;
                maxOffsetUs = outNowUs;
            }
            // An offset lower than the previous one turns smoothing off until a higher one
            // arrives.
            isInitialized = sampleOffset > lastInputUs;

            lastInputUs = sampleOffset;
            lastOutputUs = outNowUs;
        }

        if (doSmooth && isInitialized) {
            // Extrapolates from the last result by the output time that has elapsed, then nudges
            // toward the last input position plus the time since it came; e.g. 20 000 µs elapsed
            // and 5 000 µs behind gives a 2 000 µs correction. The result never leads the raw
            // position by more than maxLeadUs.
            long deltaUs = Math.max(0L, outNowUs - maxOffsetUs);
            long nominalPosUs = smoothedUs + deltaUs;
            long expectedPosUs = Math.max(0L, outNowUs - lastOutputUs) + posUs;

            // correct by at most a tenth of the elapsed output time
            long correctionUs = Math.max(-deltaUs / 10L, Math.min(deltaUs / 10L, expectedPosUs - nominalPosUs));
            posUs = Math.min(posUs + maxLeadUs, nominalPosUs + correctionUs);
        }

        // never move backwards, and never beyond the given position
        {
            long maxPosUs = (Math.max(sampleOffset, posMinUs) * 1000000L) / sampleRate;
            posUs = Math.min(maxPosUs, Math.max(smoothedUs, posUs));
        }

        smoothedUs = posUs;
        maxOffsetUs = outNowUs;
        return posUs;
    }

    public void reset() {
        lastInputUs = 0;
        lastOutputUs = 0;
        smoothedUs = 0;
        maxOffsetUs = 0;
        lastSyncUs = 0;
        lastSyncOutputUs = 0;
        isInitialized = false;
    }

    public void setTimestamps(long posUs, long outNowUs) {
        lastInputUs = posUs;
        lastOutputUs = outNowUs;

        // posUs is treated as a frame count here and converted to µs.
        smoothedUs = Math.max(smoothedUs, (posUs * 1000000L) / sampleRate);
        maxOffsetUs = outNowUs;

        lastSyncUs = outNowUs;
        lastSyncOutputUs = smoothedUs;

        isInitialized = true;
    }

}
