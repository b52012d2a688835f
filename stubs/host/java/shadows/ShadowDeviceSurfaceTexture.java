// Stand-in for the device's SurfaceTexture buffer queue (a Robolectric shadow): a frame rendered to
// its Surface is reported to the OnFrameAvailableListener and latched, with its time, by updateTexImage.
package shadows;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(SurfaceTexture.class)
public class ShadowDeviceSurfaceTexture extends ShadowSurfaceTexture {
    /** Live textures by name: Surface(SurfaceTexture) names the Surface after its texture, which links the two. */
    private static final Map<String, WeakReference<SurfaceTexture>> byName = new ConcurrentHashMap<>();
    @RealObject private SurfaceTexture realTexture;
    private volatile long queuedNs;
    private long timestampNs;

    @Implementation
    protected void nativeInit(boolean detached, int texture, boolean singleBuffer, WeakReference<SurfaceTexture> self) {
        byName.put(realTexture.toString(), self);
    }

    @Implementation
    protected void nativeRelease() {
        byName.remove(realTexture.toString());
    }

    /** The SurfaceTexture a Surface was made from, or null. */
    static SurfaceTexture of(Surface surface) {
        String name = ReflectionHelpers.getField(surface, "mName");
        WeakReference<SurfaceTexture> texture = name == null ? null : byName.get(name);
        return texture == null ? null : texture.get();
    }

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
