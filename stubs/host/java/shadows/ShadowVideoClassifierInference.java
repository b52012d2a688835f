// Stand-in for the video quality classifier of pf-photoengine-gpuimage (VideoClassifierInference)
// under Robolectric. Scores come from the frame itself: [0][0] noise (mean luminance step between
// neighbouring pixels, scaled so a step of 32 gives 1), [0][1] poor lighting (share of dark pixels).
package shadows;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(className = "com.torletro.clgpuimage.fxlib.VideoClassifierInference")
public class ShadowVideoClassifierInference {
    static final AtomicLong handles = new AtomicLong();
    static final Set<Long> models = ConcurrentHashMap.newKeySet();

    /**
     * Under Robolectric this empty method takes the place of VideoClassifierInference's own static
     * initializer, so none of its static setup runs when the class loads.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long initModel(ByteBuffer modelBuf) {
        if (modelBuf == null || modelBuf.capacity() == 0) {
            return 0L;
        }
        long handle = handles.incrementAndGet();
        models.add(handle);
        return handle;
    }

    @Implementation
    protected void deallocModel(long modelPtr) {
        models.remove(modelPtr);
    }

    @Implementation
    protected float[][] runClassifier(long modelPtr, Bitmap bitmap) {
        if (!models.contains(modelPtr)) {
            throw new IllegalStateException("model not loaded");
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        long steps = 0;
        long stepSum = 0;
        long dark = 0;
        for (int y = 0; y < h; y++) {
            int previous = -1;
            for (int x = 0; x < w; x++) {
                int luma = luminance(bitmap.getPixel(x, y));
                if (luma < 64) {
                    dark++;
                }
                if (previous >= 0) {
                    stepSum += Math.abs(luma - previous);
                    steps++;
                }
                previous = luma;
            }
        }
        float noise = steps == 0 ? 0f : Math.min(1f, stepSum / (float) steps / 32f);
        float poorLighting = dark / (float) (w * h);
        return new float[][]{{noise, poorLighting}};
    }

    static int luminance(int argb) {
        return (int) (0.299 * ((argb >> 16) & 0xFF) + 0.587 * ((argb >> 8) & 0xFF) + 0.114 * (argb & 0xFF));
    }
}
