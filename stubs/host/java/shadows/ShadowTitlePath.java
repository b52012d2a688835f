// Stand-in for the native side of com.torletro.cesar.title.TitlePath (title_jni) under Robolectric: a path keeps
// its title rect and each character's glyph (x, y at the baseline, size); at any step and progress a character
// stands at its own glyph point, upright, fully opaque, as on a path without animation.
package shadows;

import com.torletro.cesar.title.TitlePath;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TitlePath.class)
public class ShadowTitlePath {
    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, float[][]> paths = new ConcurrentHashMap<>();

    static long newPath() {
        long handle = handles.incrementAndGet();
        paths.put(handle, new float[0][]);
        return handle;
    }

    @Implementation
    protected void nativeRelease(long handle) {
        paths.remove(handle);
    }

    @Implementation
    protected boolean nativeSetCharNum(long handle, int charNum) {
        return paths.replace(handle, new float[charNum][]) != null;
    }

    @Implementation
    protected boolean nativeInitialize(long handle, int charNum, int pathNum) {
        return paths.containsKey(handle);
    }

    @Implementation
    protected boolean nativeSetTitleRect(long handle, float[] info, float aspectRatio) {
        return paths.containsKey(handle) && info.length == 4;
    }

    @Implementation
    protected boolean nativeSetCharInfo(long handle, int charIdx, float[] glyph) {
        float[][] chars = paths.get(handle);
        if (chars == null || charIdx < 0 || charIdx >= chars.length) {
            return false;
        }
        chars[charIdx] = glyph.clone();
        return true;
    }

    @Implementation
    protected boolean nativeGetCharPathInfo(long handle, int charIdx, int pathIdx, float percentage, float[] pointInfo) {
        float[][] chars = paths.get(handle);
        if (chars == null || charIdx < 0 || charIdx >= chars.length || chars[charIdx] == null) {
            return false;
        }
        pointInfo[0] = chars[charIdx][0];
        pointInfo[1] = chars[charIdx][1];
        pointInfo[2] = 1f;
        pointInfo[3] = 0f;
        pointInfo[4] = 0f;
        pointInfo[5] = 255f;
        return true;
    }
}
