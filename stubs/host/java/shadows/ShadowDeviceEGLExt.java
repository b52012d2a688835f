// Stand-in for the device's EGL extensions (a Robolectric shadow): eglPresentationTimeANDROID sets
// the time of the next frame swapped onto a window surface (see ShadowDeviceEGL14).
package shadows;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLExt.class)
public class ShadowDeviceEGLExt {
    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
        return ShadowDeviceEGL14.presentationTime(surface, timeNs);
    }
}
