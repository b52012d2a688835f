// Stand-in for the device's media retriever frame lookup (a Robolectric shadow): a frame is found for any time
// from the frames registered with Robolectric's retriever (the one before, after or nearest, as the option asks),
// and a scaled frame is that frame fitted to the size asked; a local path with no file and nothing registered
// is refused with IllegalArgumentException, as on a device.
package shadows;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import java.util.Map;
import java.util.TreeSet;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaMetadataRetriever.class)
public class ShadowDeviceMetadataRetriever extends ShadowMediaMetadataRetriever {
    /** Every setDataSource form comes here (a path, a Uri, a descriptor); see SampledExtractorShadow.missing. */
    @Override
    public void setDataSource(DataSource dataSource) {
        if (SampledExtractorShadow.missing(dataSource)) {
            throw new IllegalArgumentException(ReflectionHelpers.getField(dataSource, "dataSource") + " does not exist");
        }
        super.setDataSource(dataSource);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        return super.getFrameAtTime(frameTime(timeUs, option), option);
    }

    /** A registered scaled frame, else the frame at timeUs scaled to fit width x height, keeping its aspect. */
    @Implementation
    @Override
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
        Bitmap scaled = super.getScaledFrameAtTime(timeUs, option, width, height);
        Bitmap frame = scaled == null ? getFrameAtTime(timeUs, option) : null;
        if (frame == null) return scaled;
        int w = frame.getWidth(), h = frame.getHeight();
        float fit = Math.min((float) width / w, (float) height / h);
        int sw = Math.max(1, Math.round(w * fit)), sh = Math.max(1, Math.round(h * fit));
        int[] from = new int[w * h], to = new int[sw * sh];
        frame.getPixels(from, 0, w, 0, 0, w, h);
        for (int y = 0; y < sh; y++) {
            for (int x = 0; x < sw; x++) to[y * sw + x] = from[y * h / sh * w + x * w / sw];
        }
        return Bitmap.createBitmap(to, sw, sh, Bitmap.Config.ARGB_8888);
    }

    /** The registered frame time the option picks for timeUs (timeUs itself when nothing is registered). */
    private long frameTime(long timeUs, int option) {
        Map<Object, Map<Long, Bitmap>> frames = ReflectionHelpers.getStaticField(ShadowMediaMetadataRetriever.class, "frames");
        Map<Long, Bitmap> known = frames.get(ReflectionHelpers.getField(this, "dataSource"));
        if (known == null || known.isEmpty() || known.containsKey(timeUs)) return timeUs;
        TreeSet<Long> times = new TreeSet<>(known.keySet());
        Long before = times.floor(timeUs), after = times.ceiling(timeUs);
        if (before == null || after != null && option == MediaMetadataRetriever.OPTION_NEXT_SYNC) return after;
        if (after == null || option == MediaMetadataRetriever.OPTION_PREVIOUS_SYNC) return before;
        return timeUs - before <= after - timeUs ? before : after;
    }
}
