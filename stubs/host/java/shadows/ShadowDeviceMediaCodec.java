// Stand-in for the device's media codecs (a Robolectric shadow over Robolectric's pass-through codec): a
// decoder's output image is the frame its sample stands for (device.DeviceMedia's pictures), in YUV_420_888.
package shadows;

import android.media.Image;
import android.media.MediaCodec;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodec.class)
public class ShadowDeviceMediaCodec extends ShadowMediaCodec {
    /** getOutputImage's native part: the picture the output buffer's sample names (none for input, or other data). */
    @Implementation
    protected Image getImage(boolean input, int index) {
        ByteBuffer output = input ? null : getBuffer(false, index);
        if (output == null) return null;
        MediaCodec.BufferInfo[] infos = ReflectionHelpers.getField(this, "outputBufferInfos");
        return device.DeviceMedia.frame(output, infos[index].presentationTimeUs * 1000);
    }
}
