// Stand-in for the GIFDecoder native library (loaded by
// com.torletro.cesar.media.animationGIF.GifDecoder): a Robolectric shadow of its JNI methods that
// decodes the GIF with the JDK's image reader, drawing each frame onto the logical screen as the
// frame's disposal method says. The class's own static initializer runs: Robolectric makes
// System.loadLibrary a no-op in instrumented classes.
package shadows;

import android.graphics.Bitmap;
import com.torletro.cesar.media.animationGIF.GifDecoder;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Node;

@Implements(GifDecoder.class)
public class ShadowGifDecoder {
    private static final Map<Long, Gif> gifs = new HashMap<>();
    private static long nextHandle = 1;

    private static class Gif {
        int width, height, loopCount = 1;
        final List<int[]> frames = new ArrayList<>();
        final List<Integer> delaysMs = new ArrayList<>();
    }

    @Implementation
    protected long nativeInit() {
        synchronized (gifs) {
            gifs.put(nextHandle, new Gif());
            return nextHandle++;
        }
    }

    @Implementation
    protected void nativeClose(long handle) {
        synchronized (gifs) {
            gifs.remove(handle);
        }
    }

    private static Gif gif(long handle) {
        synchronized (gifs) {
            return gifs.get(handle);
        }
    }

    @Implementation
    protected boolean nativeLoad(long handle, String filePath) {
        Gif gif = gif(handle);
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(filePath))) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            gif.width = number(screen, "logicalScreenWidth");
            gif.height = number(screen, "logicalScreenHeight");
            BufferedImage canvas = new BufferedImage(gif.width, gif.height, BufferedImage.TYPE_INT_ARGB);
            int count = reader.getNumImages(true);
            for (int i = 0; i < count; i++) {
                BufferedImage image = reader.read(i);
                Node meta = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                Node place = child(meta, "ImageDescriptor");
                int left = number(place, "imageLeftPosition"), top = number(place, "imageTopPosition");
                Node control = child(meta, "GraphicControlExtension");
                String disposal = control == null ? "none" : attribute(control, "disposalMethod");
                BufferedImage previous = "restoreToPrevious".equals(disposal) ? copy(canvas) : null;
                Graphics2D g = canvas.createGraphics();
                g.drawImage(image, left, top, null);
                g.dispose();
                gif.frames.add(canvas.getRGB(0, 0, gif.width, gif.height, null, 0, gif.width));
                // GIF delays count hundredths of a second.
                gif.delaysMs.add(control == null ? 0 : number(control, "delayTime") * 10);
                if ("restoreToBackgroundColor".equals(disposal)) {
                    Graphics2D clear = canvas.createGraphics();
                    clear.setComposite(java.awt.AlphaComposite.Clear);
                    clear.fillRect(left, top, image.getWidth(), image.getHeight());
                    clear.dispose();
                } else if (previous != null) {
                    canvas = previous;
                }
                Node loop = child(child(meta, "ApplicationExtensions"), "ApplicationExtension");
                if (loop != null && "NETSCAPE".equals(attribute(loop, "applicationID"))) {
                    byte[] data = (byte[]) ((IIOMetadataNode) loop).getUserObject();
                    gif.loopCount = (data[1] & 0xff) | (data[2] & 0xff) << 8;
                }
            }
            reader.dispose();
            return count > 0;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected int nativeGetWidth(long handle) {
        return gif(handle).width;
    }

    @Implementation
    protected int nativeGetHeight(long handle) {
        return gif(handle).height;
    }

    @Implementation
    protected int nativeGetFrameCount(long handle) {
        return gif(handle).frames.size();
    }

    @Implementation
    protected int nativeGetLoopCount(long handle) {
        return gif(handle).loopCount;
    }

    @Implementation
    protected int nativeGetDelay(long handle, int index) {
        return gif(handle).delaysMs.get(index);
    }

    @Implementation
    protected Bitmap nativeGetFrame(long handle, int index) {
        Gif gif = gif(handle);
        return Bitmap.createBitmap(gif.frames.get(index), gif.width, gif.height, Bitmap.Config.ARGB_8888);
    }

    private static BufferedImage copy(BufferedImage image) {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        copy.setData(image.getData());
        return copy;
    }

    private static Node child(Node node, String name) {
        for (Node c = node == null ? null : node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (name.equals(c.getNodeName())) {
                return c;
            }
        }
        return null;
    }

    private static String attribute(Node node, String name) {
        return node.getAttributes().getNamedItem(name).getNodeValue();
    }

    private static int number(Node node, String name) {
        return Integer.parseInt(attribute(node, name));
    }
}
