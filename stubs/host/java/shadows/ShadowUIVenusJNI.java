// Stand-in for the makeup engine's native library (Venus, behind UIVenusJNI) under Robolectric.
// Keeps the engine's objects in maps by handle: version vectors are filled with the model file names
// this stand-in "ships" (the placeholder assets under model/), model paths are accepted when each
// names a non-empty file, and the live object counts as loaded once its paths are set. A tracked frame's faces are
// the 4-connected regions whose luma differs from the frame's corner (the background), largest first.
package shadows;

import android.graphics.Rect;
import com.torletro.clgpuimage.GPUImageBackgroundFilter;
import com.torletro.youcammakeup.jniproxy.CUIVenusLive;
import com.torletro.youcammakeup.jniproxy.CUIVenusPhoto;
import com.torletro.youcammakeup.jniproxy.UIFaceModelCacheVector;
import com.torletro.youcammakeup.jniproxy.UIVenusJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(UIVenusJNI.class)
public class ShadowUIVenusJNI {
    static final List<String> PHOTO_MODELS = Arrays.asList(
            "YMK_Davinci_1_t.model", "YMK_Venus_1_android_tflite.regressor", "skin_map_net_1.bin",
            "seg_init_net_1_android_t.model", "second_step_eye_model_1_t.model", "second_step_mouth_model_1_t.model");
    static final List<String> LIVE_MODELS = Arrays.asList(
            "YMK_Davinci_1_t.model", "YMK_Venus_1_android_tflite.regressor", "skin_map_net_1.bin",
            "seg_init_net_1_android_t.model", "sinet_1_t.model", "second_step_eye_model_1_t.model",
            "second_step_mouth_model_1_t.model");
    static final List<String> BAD_LIGHTING_MODELS = Arrays.asList("bad_lighting_1", "bad_lighting_2", "bad_lighting_3");
    static final int E_INVALID_PATH = 0x80000003;
    static final int MAX_FACES = 4;
    /** Luma difference from the background above which a pixel belongs to a face. */
    static final int FACE_DIFF = 48;

    static final class Engine {
        volatile String[] modelPaths;
        volatile int trackingMode = -1;
        volatile List<int[]> faces = new ArrayList<>();
    }

    static final AtomicLong handles = new AtomicLong();
    static final Map<Long, List<String>> vectors = new ConcurrentHashMap<>();
    static final Map<Long, Engine> engines = new ConcurrentHashMap<>();

    static long newHandle() {
        return handles.incrementAndGet();
    }

    static int setPaths(long cPtr, String... paths) {
        Engine engine = engines.get(cPtr);
        if (engine == null) {
            return E_INVALID_PATH;
        }
        for (String path : paths) {
            if (path == null || new File(path).length() == 0) {
                return E_INVALID_PATH;
            }
        }
        engine.modelPaths = paths;
        return 0;
    }

    static int fill(long vectorPtr, List<String> names) {
        List<String> vector = vectors.get(vectorPtr);
        if (vector == null) {
            return E_INVALID_PATH;
        }
        vector.clear();
        vector.addAll(names);
        return 0;
    }

    /**
     * Under Robolectric this empty method takes the place of UIVenusJNI's own static initializer,
     * so none of that class's static setup runs when the class is first loaded.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long new_UIFaceModelCacheVector__SWIG_0() {
        long handle = newHandle();
        vectors.put(handle, new ArrayList<>());
        return handle;
    }

    @Implementation
    protected static void delete_UIFaceModelCacheVector(long cPtr) {
        vectors.remove(cPtr);
    }

    @Implementation
    protected static String UIFaceModelCacheVector_get(long cPtr, UIFaceModelCacheVector vector, int index) {
        return vectors.get(cPtr).get(index);
    }

    @Implementation
    protected static long new_CUIVenusPhoto() {
        long handle = newHandle();
        engines.put(handle, new Engine());
        return handle;
    }

    @Implementation
    protected static void delete_CUIVenusPhoto(long cPtr) {
        engines.remove(cPtr);
    }

    @Implementation
    protected static int CUIVenusPhoto_GetInternalModelVersion(long cPtr, CUIVenusPhoto photo, long versionsPtr, UIFaceModelCacheVector versions) {
        return fill(versionsPtr, PHOTO_MODELS);
    }

    @Implementation
    protected static int CUIVenusPhoto_SetInternalModelPaths(long cPtr, CUIVenusPhoto photo, String path1, String path2, String path3, String path4, String path5, String path6, boolean flag) {
        return setPaths(cPtr, path1, path2, path3, path4, path5, path6);
    }

    @Implementation
    protected static long new_CUIVenusLive(long photoPtr, CUIVenusPhoto photo) {
        long handle = newHandle();
        engines.put(handle, new Engine());
        return handle;
    }

    @Implementation
    protected static void delete_CUIVenusLive(long cPtr) {
        engines.remove(cPtr);
    }

    @Implementation
    protected static int CUIVenusLive_GetInternalModelVersion(long cPtr, CUIVenusLive live, long versionsPtr, UIFaceModelCacheVector versions) {
        return fill(versionsPtr, LIVE_MODELS);
    }

    @Implementation
    protected static boolean CUIVenusLive_GetBadLightingModelVersion(long cPtr, CUIVenusLive live, long versionsPtr, UIFaceModelCacheVector versions) {
        return fill(versionsPtr, BAD_LIGHTING_MODELS) == 0;
    }

    @Implementation
    protected static int CUIVenusLive_SetInternalModelPaths(long cPtr, CUIVenusLive live, String path1, String path2, String path3, String path4, String path5, String path6, String path7, boolean flag) {
        return setPaths(cPtr, path1, path2, path3, path4, path5, path6, path7);
    }

    @Implementation
    protected static boolean CUIVenusLive_IsModelLoaded(long cPtr, CUIVenusLive live) {
        Engine engine = engines.get(cPtr);
        return engine != null && engine.modelPaths != null;
    }

    @Implementation
    protected static boolean CUIVenusLive_SetTrackingMode(long cPtr, CUIVenusLive live, int mode) {
        Engine engine = engines.get(cPtr);
        if (engine == null || engine.modelPaths == null) {
            return false;
        }
        engine.trackingMode = mode;
        return true;
    }

    @Implementation
    protected static int CUIVenusLive_SetFaceLiftInternalModelPaths(long cPtr, CUIVenusLive live, String path1, String path2, String path3) {
        Engine engine = engines.get(cPtr);
        if (engine == null || engine.modelPaths == null) {
            return E_INVALID_PATH;
        }
        for (String path : new String[] {path1, path2, path3}) {
            if (path == null || new File(path).length() == 0) {
                return E_INVALID_PATH;
            }
        }
        return 0;
    }

    @Implementation
    protected static int CUIVenusLive_GetMaxDetectedFaceCount() {
        return MAX_FACES;
    }

    /** Finds the faces of an NV21 frame (its luma plane) once the models are loaded. */
    @Implementation
    protected static void CUIVenusLive_TrackYUV420Biplanar(long cPtr, CUIVenusLive live, byte[] frame, int width, int height, int rotation, boolean mirrored, boolean still) {
        Engine engine = engines.get(cPtr);
        if (engine == null || engine.modelPaths == null) {
            return;
        }
        List<int[]> faces = new ArrayList<>();
        boolean[] seen = new boolean[width * height];
        int[] stack = new int[width * height];
        int background = frame[0] & 0xFF;
        for (int start = 0; start < width * height; start++) {
            if (seen[start] || Math.abs((frame[start] & 0xFF) - background) <= FACE_DIFF) {
                continue;
            }
            // {pixel count, left, top, right, bottom}; a region smaller than 1/256 of the frame is noise
            int[] face = {0, width, height, 0, 0};
            int n = 0;
            stack[n++] = start;
            seen[start] = true;
            while (n > 0) {
                int p = stack[--n];
                int x = p % width;
                int y = p / width;
                face[0]++;
                face[1] = Math.min(face[1], x);
                face[2] = Math.min(face[2], y);
                face[3] = Math.max(face[3], x + 1);
                face[4] = Math.max(face[4], y + 1);
                int[] next = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, y > 0 ? p - width : -1, y < height - 1 ? p + width : -1};
                for (int q : next) {
                    if (q >= 0 && !seen[q] && Math.abs((frame[q] & 0xFF) - background) > FACE_DIFF) {
                        seen[q] = true;
                        stack[n++] = q;
                    }
                }
            }
            if (face[0] * 256 >= width * height) {
                faces.add(face);
            }
        }
        faces.sort((a, b) -> b[0] - a[0]);
        engine.faces = faces.subList(0, Math.min(MAX_FACES, faces.size()));
    }

    @Implementation
    protected static boolean CUIVenusLive_GetFaceRectangle(long cPtr, CUIVenusLive live, Object[] rects) {
        Engine engine = engines.get(cPtr);
        if (engine == null || engine.faces.isEmpty()) {
            return false;
        }
        for (int i = 0; i < rects.length; i++) {
            int[] face = i < engine.faces.size() ? engine.faces.get(i) : null;
            rects[i] = face == null ? null : new Rect(face[1], face[2], face[3], face[4]);
        }
        return true;
    }

    /** The stand-in's live makeup metadata: every face is marked not detected and the metadata stays as it was. */
    @Implementation
    protected static boolean CUIVenusLive_GetMakeupMetadata(long cPtr, CUIVenusLive live, Object[] metadata1, Object[] metadata2, Object[] metadata3, Object[] metadata4, Object[] metadata5, Object[] metadata6, Object[] metadata7, Object[] metadata8, Object[] metadata9, Object[] metadata10, Object[] metadata11, Object[] metadata12, Object[] metadata13, Object[] metadata14, Object[] metadata15, Object[] metadata16, Object[] metadata17, Object[] metadata18, Object[] metadata19, Object[] metadata20, Object[] metadata21, Object[] metadata22, Object[] metadata23, Object[] metadata24, Object[] metadata25, Object[] metadata26, Object[] metadata27, Object[] metadata28, Object[] metadata29, boolean[] flags) {
        Arrays.fill(flags, false);
        return engines.containsKey(cPtr);
    }

    /** No background segmentation: the background data is switched off. */
    @Implementation
    protected static boolean CUIVenusLive_GetBackgroundMetadata(long cPtr, CUIVenusLive live, Object metadata) {
        ((GPUImageBackgroundFilter.BackgroundData) metadata).m_is_enabled = false;
        return engines.containsKey(cPtr);
    }

    /** The tracking mode the engine of this live object runs in, -1 before one is set. */
    public static int trackingModeOf(CUIVenusLive live) {
        Engine engine = engines.get(CUIVenusLive.getCPtr(live));
        return engine == null ? -1 : engine.trackingMode;
    }
}
