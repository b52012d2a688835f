// Stand-in for the matting model of pf-photoengine-gpuimage (BackgroundReplaceInference) under
// Robolectric. The "model" is any non-empty model buffer; the mask marks as foreground (255) each pixel
// whose colour differs clearly from the mean colour of the image's border, which stands for background.
package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(className = "com.torletro.clgpuimage.fxlib.BackgroundReplaceInference")
public class ShadowBackgroundReplaceInference {
    static final int THRESHOLD = 96;
    static final AtomicLong handles = new AtomicLong();
    static final Set<Long> models = ConcurrentHashMap.newKeySet();

    /**
     * With this empty body Robolectric runs none of BackgroundReplaceInference's own static
     * initializer, so its class-load work never happens under test.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long initModel(ByteBuffer modelBuffer) {
        if (modelBuffer == null || modelBuffer.capacity() == 0) {
            return 0L;
        }
        long handle = handles.incrementAndGet();
        models.add(handle);
        return handle;
    }

    @Implementation
    protected void deallocModel(long cPtr) {
        models.remove(cPtr);
    }

    @Implementation
    protected boolean detectMaskRgbaOrigToOrig(long cPtr, byte[] rgba, int width, int height, int stride, byte[] mask) {
        if (!models.contains(cPtr) || mask.length < width * height) {
            return false;
        }
        long[] sum = new long[3];
        int count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (y == 0 || x == 0 || y == height - 1 || x == width - 1) {
                    int p = y * stride + x * 4;
                    for (int c = 0; c < 3; c++) {
                        sum[c] += rgba[p + c] & 0xFF;
                    }
                    count++;
                }
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = y * stride + x * 4;
                int distance = 0;
                for (int c = 0; c < 3; c++) {
                    distance += Math.abs((rgba[p + c] & 0xFF) - (int) (sum[c] / count));
                }
                mask[y * width + x] = (byte) (distance > THRESHOLD ? 255 : 0);
            }
        }
        return true;
    }
}
