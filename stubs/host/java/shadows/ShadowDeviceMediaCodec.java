// Stand-in for the device's hardware codecs (a Robolectric shadow over Robolectric's MediaCodec):
// an encoder fed through its input Surface, and a decoder that renders to a SurfaceTexture's Surface
// or hands out its output image: the frame its sample stands for (device.DeviceMedia's pictures), in YUV_420_888.
package shadows;

import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * Encoder: createInputSurface gives a Surface; each frame swapped onto an EGL window surface made
 * from it (see ShadowDeviceEGL14) comes out as one encoded H.264 sample (an IDR slice: GL draws
 * nothing, so every picture is the same) with the frame's presentation time, and
 * signalEndOfInputStream ends the output with end-of-stream. Decoder: releaseOutputBuffer(index,
 * true) on a codec configured with a SurfaceTexture's Surface hands the frame, with the sample's
 * time, to that SurfaceTexture (see ShadowDeviceSurfaceTexture); getOutputImage gives the picture
 * the sample names (device.DeviceMedia). Every codec has a name, one made by type that of its codec
 * list entry.
 */
@Implements(MediaCodec.class)
public class ShadowDeviceMediaCodec extends ShadowMediaCodec {
    private static final Map<Surface, ShadowDeviceMediaCodec> inputSurfaces = Collections.synchronizedMap(new WeakHashMap<>());
    private static final byte[] IDR_SLICE = {0, 0, 0, 1, 0x65};
    private final Queue<MediaCodec.BufferInfo> encoded = new ArrayDeque<>();
    private Surface outputSurface;
    private long lastFrameUs;
    private String canonicalName;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        canonicalName = name;
        if (nameIsType) for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() == encoder && Arrays.asList(info.getSupportedTypes()).contains(name)) {
                canonicalName = info.getName();
                break;
            }
        }
    }

    /** A device names every codec, one made by type too: the first in its codec list for that type. */
    @Implementation
    protected String getCanonicalName() {
        return canonicalName;
    }

    @Implementation(minSdk = 27)
    @Override
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
        outputSurface = surface;
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface();
        inputSurfaces.put(surface, this);
        return surface;
    }

    /** A frame posted to window at timeNs: one encoded sample when window is an encoder's input Surface. */
    static void encodeFrame(Object window, long timeNs) {
        ShadowDeviceMediaCodec encoder = inputSurfaces.get(window);
        if (encoder == null) return;
        encoder.lastFrameUs = timeNs / 1000;
        encoder.queueEncoded(IDR_SLICE.length, MediaCodec.BUFFER_FLAG_KEY_FRAME);
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queueEncoded(0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    private void queueEncoded(int size, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, size, lastFrameUs, flags);
        synchronized (encoded) {
            encoded.add(info);
        }
    }

    /** Encoded samples wait until an output buffer is free, then are handed out in order. */
    @Implementation
    @Override
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        synchronized (encoded) {
            BlockingQueue<Integer> free = ReflectionHelpers.getField(this, "inputBuffersPendingDequeue");
            BlockingQueue<Integer> ready = ReflectionHelpers.getField(this, "outputBuffersPendingDequeue");
            MediaCodec.BufferInfo[] infos = outputInfos();
            Integer index;
            while (!encoded.isEmpty() && (index = free.poll()) != null) {
                MediaCodec.BufferInfo sample = encoded.remove();
                ByteBuffer out = getBuffers(false)[index];
                out.clear();
                out.put(IDR_SLICE, 0, sample.size).flip();
                infos[index].set(0, sample.size, sample.presentationTimeUs, sample.flags);
                ready.add(index);
            }
        }
        return super.native_dequeueOutputBuffer(info, timeoutUs);
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        SurfaceTexture texture = outputSurface == null ? null : ShadowDeviceSurfaceTexture.of(outputSurface);
        if (render && texture != null) {
            ShadowDeviceSurfaceTexture.frameAvailable(texture, outputInfos()[index].presentationTimeUs * 1000);
        }
        super.releaseOutputBuffer(index, render);
    }

    /** getOutputImage's native part: the picture the output buffer's sample names (none for input, or other data). */
    @Implementation
    protected Image getImage(boolean input, int index) {
        ByteBuffer output = input ? null : getBuffer(false, index);
        if (output == null) return null;
        return device.DeviceMedia.frame(output, outputInfos()[index].presentationTimeUs * 1000);
    }

    /** The sample info of each output buffer, which Robolectric's codec keeps to itself. */
    private MediaCodec.BufferInfo[] outputInfos() {
        return ReflectionHelpers.getField(this, "outputBufferInfos");
    }
}
