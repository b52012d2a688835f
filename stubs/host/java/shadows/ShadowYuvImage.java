// Stand-in for the device's JPEG encoder behind android.graphics.YuvImage (a Robolectric shadow of its native
// compress): an NV21 image becomes RGB (BT.601) and is written as a JPEG by the JDK's image writer.
package shadows;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
                                                  int[] strides, int quality, OutputStream stream, byte[] storage) {
        // Only NV21 is drawn here; a YUY2 image, which YuvImage's own encoder also compresses,
        // gives false.
        if (format != ImageFormat.NV21) return false;
        BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = offsets[1] + y / 2 * strides[1] + x / 2 * 2;
                float luma = 1.164f * ((yuv[offsets[0] + y * strides[0] + x] & 0xFF) - 16);
                int cr = (yuv[c] & 0xFF) - 128, cb = (yuv[c + 1] & 0xFF) - 128;
                rgb.setRGB(x, y, clamp(luma + 1.596f * cr) << 16 | clamp(luma - 0.392f * cb - 0.813f * cr) << 8
                        | clamp(luma + 2.017f * cb));
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        // The storage buffer passed in by YuvImage is not used here; the JPEG is written straight
        // to the stream.
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(stream)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(rgb, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
