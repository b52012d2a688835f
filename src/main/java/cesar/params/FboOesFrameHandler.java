package cesar.params;

import android.graphics.Bitmap;

import com.torletro.clgpuimage.TextureLoader;

/**
 * A texture handler fed with still pictures instead of a decoder: the stored bitmap is uploaded
 * into a plain 2D texture on the GL thread the next time the texture is asked for.
 */
public class FboOesFrameHandler extends OesFrameHandler {

    private Bitmap pending;
    private boolean pendingReused;
    private int pixelTexture = -1;
    private int pixelWidth;
    private int pixelHeight;

    public FboOesFrameHandler(String label) {
        super(label);
        setUseFrameBufferTexture(true);
    }

    /** A reused bitmap belongs to a cache and is left alone; any other one is recycled once uploaded. */
    public synchronized void storePixelData(Bitmap bitmap, boolean reused) {
        if (pending != null && !pendingReused && pending != bitmap) pending.recycle();
        pending = bitmap;
        pendingReused = reused;
    }

    @Override
    public synchronized int getOutputTextureId() {
        updatePixelData();
        return pixelTexture;
    }

    /** GL thread: uploads the stored bitmap, if any, into the texture. */
    public synchronized void updatePixelData() {
        if (pending != null && !pending.isRecycled()) {
            // A bitmap of another size needs a new texture; one of the same size refills it.
            int reuse = pending.getWidth() == pixelWidth && pending.getHeight() == pixelHeight ? pixelTexture : -1;
            pixelWidth = pending.getWidth();
            pixelHeight = pending.getHeight();
            pixelTexture = TextureLoader.loadTexture(pending, reuse, !pendingReused);
            pending = null;
        }
    }

    @Override
    public synchronized void resetBoundTexture() {
        pixelTexture = -1;
        pixelWidth = 0;
        pixelHeight = 0;
    }
}
