// Stand-in for the device's media extractor timing (a Robolectric shadow): sample reads, times, advance and
// seek over the sample data registered with Robolectric's extractor; a local path with no file and nothing
// registered is refused with IOException, as on a device.
package shadows;

import android.content.Context;
import android.media.MediaExtractor;
import android.net.Uri;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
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

    /**
     * Whether a data source is a local path (absolute, or a file:// address) that has no file on disk and is
     * registered with neither Robolectric's extractor nor its retriever: a device can't open it.
     */
    static boolean missing(DataSource registered) {
        String source = ReflectionHelpers.getField(registered, "dataSource");
        Uri uri = Uri.parse(source);
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : source;
        if (path == null || !path.startsWith("/") || new File(path).exists()) return false;
        if (ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowMediaExtractor.class, "tracksMap").containsKey(registered)) return false;
        for (String map : new String[] {"metadata", "frames", "scaledFrames", "exceptions"}) {
            if (ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowMediaMetadataRetriever.class, map).containsKey(registered)) return false;
        }
        return true;
    }

    private static void open(DataSource dataSource) {
        if (missing(dataSource)) sneakyThrow(new IOException(ReflectionHelpers.getField(dataSource, "dataSource") + " does not exist"));
    }

    /** The device's setDataSource throws IOException, which Robolectric's undeclared signatures can't name. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }

    @Implementation
    @Override
    protected void setDataSource(String path) {
        open(DataSource.toDataSource(path));
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(String path, Map<String, String> headers) {
        open(DataSource.toDataSource(path, headers));
        super.setDataSource(path, headers);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        open(DataSource.toDataSource(context, uri, headers));
        super.setDataSource(context, uri, headers);
    }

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
