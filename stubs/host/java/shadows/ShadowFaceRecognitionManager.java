// Stand-in for the native face engine behind com.mt.facerecognition.engine.FaceRecognitionManager
// (libMTFaceRecognition): a Robolectric shadow of its native methods. It finds faces as connected regions that differ
// from the image's background, gives each 5 landmarks and a pose, builds a feature vector from the region's colours
// and compares vectors by cosine, so the project's matching, merging, quality and finalization run on real input.
package shadows;

import com.mt.facerecognition.engine.FaceRecognitionManager;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FaceRecognitionManager.class)
public class ShadowFaceRecognitionManager {
    /** Summed per-byte difference from the background above which a pixel belongs to a face. */
    private static final int DIFF = 48;

    private final List<Region> faces = new ArrayList<>();
    private int minWidth = 0;
    private int maxWidth = Integer.MAX_VALUE;
    private boolean byConfidence = false;

    private static final class Region {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1, count;
        long sumX, sumY;
        final float[] feature = new float[16];
        float confidence;
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    /** Ready (0) when every model file exists. */
    @Implementation
    protected int nativeInit(String detectionModel, String detectionParam, String extractionModel, String extractionParam) {
        for (String path : new String[] {detectionModel, detectionParam, extractionModel, extractionParam}) {
            if (path == null || !new File(path).isFile()) return -1;
        }
        return 0;
    }

    @Implementation
    protected int nativeDetectFaces(byte[] data, int width, int height, int stride) {
        faces.clear();
        if (data == null || width <= 0 || height <= 0) return -1;
        int background = borderMode(data, width, height, stride);
        int[] label = new int[width * height];
        int[] queue = new int[width * height];
        for (int start = 0; start < label.length; start++) {
            if (label[start] != 0 || !differs(data, start % width, start / width, stride, background)) continue;
            Region region = new Region();
            int head = 0, tail = 0;
            queue[tail++] = start;
            label[start] = 1;
            while (head < tail) {
                int p = queue[head++];
                int x = p % width, y = p / width;
                region.left = Math.min(region.left, x);
                region.right = Math.max(region.right, x);
                region.top = Math.min(region.top, y);
                region.bottom = Math.max(region.bottom, y);
                region.count++;
                region.sumX += x;
                region.sumY += y;
                int[] next = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, y > 0 ? p - width : -1, y < height - 1 ? p + width : -1};
                for (int n : next) {
                    if (n >= 0 && label[n] == 0 && differs(data, n % width, n / width, stride, background)) {
                        label[n] = 1;
                        queue[tail++] = n;
                    }
                }
            }
            int w = region.right - region.left + 1;
            if (w < minWidth || w > maxWidth) continue;
            region.confidence = region.count / (float) (w * (region.bottom - region.top + 1));
            describe(region, data, stride, background);
            faces.add(region);
        }
        if (byConfidence) faces.sort((a, b) -> Float.compare(b.confidence, a.confidence));
        return faces.size();
    }

    /** [left, top, right, bottom, confidence] in pixels. */
    @Implementation
    protected float[] nativeGetFaceRect(int faceIndex) {
        Region r = face(faceIndex);
        return r == null ? null : new float[] {r.left, r.top, r.right + 1, r.bottom + 1, r.confidence};
    }

    /** Left eye, right eye, nose, left and right mouth corner at a face's usual proportions. */
    @Implementation
    protected float[] nativeGetLandmarks(int faceIndex) {
        Region r = face(faceIndex);
        if (r == null) return null;
        float[] at = {0.3f, 0.38f, 0.7f, 0.38f, 0.5f, 0.55f, 0.35f, 0.75f, 0.65f, 0.75f};
        float w = r.right + 1 - r.left, h = r.bottom + 1 - r.top;
        float[] points = new float[10];
        for (int i = 0; i < 10; i += 2) {
            points[i] = r.left + at[i] * w;
            points[i + 1] = r.top + at[i + 1] * h;
        }
        return points;
    }

    /** [yaw, pitch, roll]: how far the region's mass sits off its box centre, as degrees up to 45. */
    @Implementation
    protected float[] nativeGetPose(int faceIndex) {
        Region r = face(faceIndex);
        if (r == null) return null;
        float halfW = (r.right + 1 - r.left) / 2f, halfH = (r.bottom + 1 - r.top) / 2f;
        float yaw = ((float) r.sumX / r.count - (r.left + halfW - 0.5f)) / halfW * 45f;
        float pitch = ((float) r.sumY / r.count - (r.top + halfH - 0.5f)) / halfH * 45f;
        return new float[] {yaw, pitch, 0f};
    }

    @Implementation
    protected float[] nativeExtractFeature(int faceIndex) {
        Region r = face(faceIndex);
        return r == null ? null : r.feature.clone();
    }

    /** 1 + cosine of the two vectors (0..2), or -1 for vectors that cannot be compared. */
    @Implementation
    protected float nativeCompareFeatures(float[] a, float[] b) {
        if (a == null || b == null || a.length != b.length) return -1f;
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        if (na == 0 || nb == 0) return -1f;
        return (float) (1 + dot / Math.sqrt(na * nb));
    }

    @Implementation
    protected int nativeFinalize() {
        faces.clear();
        return 0;
    }

    @Implementation
    protected int nativeSetDetectionThreadCount(int threadCount) {
        return 0;
    }

    @Implementation
    protected int nativeSetExtractionThreadCount(int threadCount) {
        return 0;
    }

    @Implementation
    protected int nativeSetFaceMinWidth(int width) {
        minWidth = width;
        return 0;
    }

    @Implementation
    protected int nativeSetFaceMaxWidth(int width) {
        maxWidth = width;
        return 0;
    }

    /** Order 1 sorts faces by confidence; others keep scan order. */
    @Implementation
    protected int nativeSetOutputOrder(int orderType) {
        byConfidence = orderType == 1;
        return 0;
    }

    private Region face(int index) {
        return index >= 0 && index < faces.size() ? faces.get(index) : null;
    }

    private static int pixel(byte[] data, int x, int y, int stride) {
        int o = y * stride + x * 4;
        return ((data[o] & 0xFF) << 24) | ((data[o + 1] & 0xFF) << 16) | ((data[o + 2] & 0xFF) << 8) | (data[o + 3] & 0xFF);
    }

    private static int byteAt(int pixel, int i) {
        return (pixel >>> (24 - 8 * i)) & 0xFF;
    }

    private static boolean differs(byte[] data, int x, int y, int stride, int background) {
        int p = pixel(data, x, y, stride), sum = 0;
        for (int i = 0; i < 4; i++) sum += Math.abs(byteAt(p, i) - byteAt(background, i));
        return sum > DIFF;
    }

    /** The commonest pixel on the image's border. */
    private static int borderMode(byte[] data, int width, int height, int stride) {
        Map<Integer, Integer> counts = new HashMap<>();
        for (int x = 0; x < width; x++) {
            counts.merge(pixel(data, x, 0, stride), 1, Integer::sum);
            counts.merge(pixel(data, x, height - 1, stride), 1, Integer::sum);
        }
        for (int y = 0; y < height; y++) {
            counts.merge(pixel(data, 0, y, stride), 1, Integer::sum);
            counts.merge(pixel(data, width - 1, y, stride), 1, Integer::sum);
        }
        return counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
    }

    /** Mean difference from the background of each of the 4 bytes in each quarter of the region's box. */
    private static void describe(Region r, byte[] data, int stride, int background) {
        int midX = (r.left + r.right + 1) / 2, midY = (r.top + r.bottom + 1) / 2;
        int[] n = new int[4];
        for (int y = r.top; y <= r.bottom; y++) {
            for (int x = r.left; x <= r.right; x++) {
                int q = (y < midY ? 0 : 2) + (x < midX ? 0 : 1);
                int p = pixel(data, x, y, stride);
                for (int i = 0; i < 4; i++) r.feature[q * 4 + i] += byteAt(p, i) - byteAt(background, i);
                n[q]++;
            }
        }
        for (int i = 0; i < 16; i++) r.feature[i] /= Math.max(1, n[i / 4]);
    }
}
