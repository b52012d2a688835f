// Stand-in for the device's media extractor timing (a Robolectric shadow): sample reads, times, advance and
// seek over the sample data registered with Robolectric's extractor.
package shadows;

import android.media.MediaExtractor;
import java.nio.ByteBuffer;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's extractor shadow gives every sample time 0, reads as much as the buffer holds and moves
 * only after a read. Here a track's data is 512-byte samples (the size of Robolectric's codec buffers)
 * 33333 us apart, so reads (one sample each), sample times, advance, end of track (-1) and seekTo behave
 * as on a device.
 */
@Implements(MediaExtractor.class)
public class SampledExtractorShadow extends ShadowMediaExtractor {
    private static final int SAMPLE = 512;
    private static final long FRAME_US = 33_333;

    private int track() {
        return ReflectionHelpers.getField(this, "selectedTrackIndex");
    }

    private int[] positions() {
        return ReflectionHelpers.getField(this, "trackSampleReadPositions");
    }

    private byte[] data(int track) {
        List<?> tracks = ReflectionHelpers.getField(this, "tracks");
        return ReflectionHelpers.getField(tracks.get(track), "sampleData");
    }

    private int length(int track) {
        return data(track).length;
    }

    /** The current sample, put at offset; as on a device the buffer's position and limit then frame it. */
    @Implementation
    @Override
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int t = track();
        if (t < 0) return 0;
        int position = positions()[t];
        if (position >= length(t)) return -1;
        int size = Math.min(SAMPLE, length(t) - position);
        buffer.limit(offset + size);
        buffer.put(offset, data(t), position, size);
        buffer.position(offset);
        return size;
    }

    @Implementation
    protected long getSampleTime() {
        int t = track();
        return t < 0 || positions()[t] >= length(t) ? -1 : positions()[t] / SAMPLE * FRAME_US;
    }

    @Implementation
    protected int getSampleFlags() {
        return MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    @Implementation
    @Override
    protected boolean advance() {
        int t = track();
        if (t < 0) return false;
        positions()[t] = Math.min(length(t), positions()[t] + SAMPLE);
        return positions()[t] < length(t);
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int t = track();
        if (t >= 0) positions()[t] = (int) Math.min(length(t), Math.max(0, timeUs) / FRAME_US * SAMPLE);
    }
}
