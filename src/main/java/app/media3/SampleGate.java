/*
 * Remembers the last recorded sample time and decode sequence so callers can test whether a sample
 * is far enough away or from another sequence; before the first record both tests return true.
 */
package app.media3;

public final class SampleGate {
    public boolean initialized;
    public long lastTimestamp;
    public long lastSequence;

    public boolean isDue(long presentationTimeUs, long minIntervalUs) {
        // Math.abs makes a jump backwards in time count as due too.
        return !this.initialized || Math.abs(presentationTimeUs - this.lastTimestamp) > minIntervalUs;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void record(long presentationTimeUs, long decodeSequence) {
        this.lastTimestamp = presentationTimeUs;
        this.lastSequence = decodeSequence;
        this.initialized = true;
    }

    public boolean isNewSequence(long decodeSequence) {
        return !initialized || lastSequence != decodeSequence;
    }
}
