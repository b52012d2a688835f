// Stand-in for the device's EGL window surfaces (a Robolectric shadow over Robolectric's EGL14): each
// window surface has its own handle and keeps its window; a swap posts the frame to that window, so
// an encoder's input Surface (see ShadowDeviceMediaCodec) gets one frame per eglSwapBuffers.
package shadows;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(EGL14.class)
public class ShadowDeviceEGL14 extends ShadowEGL14 {
    private static final AtomicLong handles = new AtomicLong(1000);
    /** Window surface handle to {window, presentation time in ns or null}. */
    private static final Map<Long, Object[]> windows = new ConcurrentHashMap<>();

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs, int offset) {
        long handle = handles.incrementAndGet();
        windows.put(handle, new Object[] {window, null});
        return ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, handle));
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        windows.remove(surface.getNativeHandle());
        return true;
    }

    static boolean presentationTime(EGLSurface surface, long timeNs) {
        Object[] window = windows.get(surface.getNativeHandle());
        if (window != null) window[1] = timeNs;
        return window != null;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Object[] window = windows.get(surface.getNativeHandle());
        if (window != null) {
            ShadowDeviceMediaCodec.encodeFrame(window[0], window[1] != null ? (Long) window[1] : System.nanoTime());
            window[1] = null;
        }
        return true;
    }
}
