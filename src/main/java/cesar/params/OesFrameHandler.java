package cesar.params;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.RenderStateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One decoder output as a GL texture: a SurfaceTexture (the decoder renders into its Surface) over
 * an external OES texture. The SurfaceTexture starts detached; the GL thread attaches it the first
 * time it asks for the texture and latches each new frame there, then tells the frame listener
 * which frame token became visible.
 */
public class OesFrameHandler implements SurfaceTexture.OnFrameAvailableListener {

    private static final long FRAME_WAIT_MS = 500;

    private final String label;
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;
    private final Object frameLock = new Object();
    private int textureId;
    private boolean frameAvailable;
    private boolean waitForFrameAvailable = true;
    private boolean useFrameBufferTexture;
    private int displayWidth;
    private int displayHeight;
    private RectF crop = new RectF(0f, 0f, 1f, 1f);
    private RenderStateListener frameListener;
    /** Render objects drawn with this texture's crop. */
    private final List<GLRenderObj> cropListeners = new CopyOnWriteArrayList<>();
    private long frameToken = -1;
    private PendingFrame pendingFrame;
    private PendingFrame heldFrame;

    /** A frame latched into the texture: its token. */
    public static final class PendingFrame {
        public final long frameToken;

        PendingFrame(long frameToken) {
            this.frameToken = frameToken;
        }
    }

    public OesFrameHandler(String label) {
        this.label = label;
        this.surfaceTexture = new SurfaceTexture(false);
        this.surfaceTexture.setOnFrameAvailableListener(this);
        this.surface = new Surface(surfaceTexture);
    }

    public String getLabel() {
        return label;
    }

    public Surface getSurface() {
        return surface;
    }

    /** Source buffer size, the size the frame is shown at, and the part of the texture shown. */
    public void setTextureSize(int width, int height, int outWidth, int outHeight, RectF crop) {
        surfaceTexture.setDefaultBufferSize(width, height);
        this.displayWidth = outWidth;
        this.displayHeight = outHeight;
        boolean cropChanged = !this.crop.equals(crop);
        this.crop = new RectF(crop);
        if (cropChanged) {
            for (GLRenderObj renderObj : cropListeners) renderObj.updateCrop(this.crop);
        }
    }

    /** The render object is told when setTextureSize changes the crop. */
    public void addListener(GLRenderObj renderObj) {
        cropListeners.add(renderObj);
    }

    public RectF getCrop() {
        return crop;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    /** Size of the shown frame turned by a quarter. */
    public int getRotatedDisplayWidth() {
        return displayHeight;
    }

    public int getRotatedDisplayHeight() {
        return displayWidth;
    }

    public void setUseFrameBufferTexture(boolean use) {
        this.useFrameBufferTexture = use;
    }

    public boolean usesFrameBufferTexture() {
        return useFrameBufferTexture;
    }

    public void setFrameListener(RenderStateListener listener) {
        this.frameListener = listener;
    }

    /** Token of the frame now being decoded into the surface; reported once it is latched. */
    public void setFrameToken(long token) {
        this.frameToken = token;
    }

    public void resetFrameToken() {
        this.frameToken = -1;
        RenderStateListener listener = frameListener;
        if (listener != null) listener.onRenderReset();
    }

    /** The external texture name, 0 while no GL context holds it. */
    public int getTextureId() {
        return textureId;
    }

    /** GL thread: attaches the texture if needed, latches a pending frame and returns the texture to sample. */
    public int getOutputTextureId() {
        if (textureId == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
            surfaceTexture.attachToGLContext(textureId);
        }
        latchFrame();
        return textureId;
    }

    protected void latchFrame() {
        synchronized (frameLock) {
            if (!frameAvailable) return;
            surfaceTexture.updateTexImage();
            frameAvailable = false;
            pendingFrame = new PendingFrame(frameToken);
            frameLock.notifyAll();
        }
        RenderStateListener listener = frameListener;
        if (listener != null && frameToken != -1) listener.onRenderProgress(frameToken);
    }

    /** Forgets the GL texture (its context is gone or being torn down); the next use attaches anew. */
    public void resetBoundTexture() {
        if (textureId == 0) return;
        surfaceTexture.detachFromGLContext();
        textureId = 0;
    }

    /** The handler is done with: its Surface and SurfaceTexture are released. */
    public void release() {
        surface.release();
        surfaceTexture.release();
    }

    public void enableWaitForFrameAvailable(boolean enable) {
        synchronized (frameLock) {
            waitForFrameAvailable = enable;
            frameLock.notifyAll();
        }
    }

    /** Decoder thread: waits until the frame last rendered into the surface has been latched by the GL thread. */
    public void awaitTextureUpdated() {
        long deadline = System.currentTimeMillis() + FRAME_WAIT_MS;
        synchronized (frameLock) {
            while (waitForFrameAvailable && (frameAvailable || heldFrame != null)) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return;
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * GL thread: takes the frame latched since the last draw, null if none. Until it is handed back
     * through onFrameRendered the decoder waits in awaitTextureUpdated, as for an unlatched frame.
     */
    public PendingFrame getPendingFrame() {
        synchronized (frameLock) {
            heldFrame = pendingFrame;
            pendingFrame = null;
            frameLock.notifyAll();
            return heldFrame;
        }
    }

    /** GL thread: the frame taken by getPendingFrame has been drawn; the decoder may go on. */
    public void onFrameRendered(PendingFrame frame, long presentationTime) {
        synchronized (frameLock) {
            if (heldFrame != frame) return;
            heldFrame = null;
            frameLock.notifyAll();
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        synchronized (frameLock) {
            frameAvailable = true;
        }
    }
}
