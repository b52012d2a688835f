// Stand-in for the device's SurfaceTexture buffer queue (a Robolectric shadow): a frame rendered to
// its Surface is reported to the OnFrameAvailableListener and latched, with its time, by updateTexImage.
package shadows;

import android.graphics.SurfaceTexture;
import java.lang.ref.WeakReference;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(SurfaceTexture.class)
public class ShadowDeviceSurfaceTexture extends ShadowSurfaceTexture {
    private volatile long queuedNs;
    private long timestampNs;

    /** A producer (a decoder releasing an output buffer to the texture's Surface) queued a frame of time timeNs. */
    static void frameAvailable(SurfaceTexture texture, long timeNs) {
        ((ShadowDeviceSurfaceTexture) Shadow.extract(texture)).queuedNs = timeNs;
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
    }

    @Implementation
    protected void nativeUpdateTexImage() {
        timestampNs = queuedNs;
    }

    @Implementation
    protected long nativeGetTimestamp() {
        return timestampNs;
    }
}
