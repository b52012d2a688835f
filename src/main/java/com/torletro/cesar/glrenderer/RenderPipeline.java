/*
 * Renders YUV camera-style frames, or an RGB image uploaded as a texture, through a GlFilter onto
 * a GLSurfaceView. Producer threads call updateYuvFrame or updateRgbFrame: YUV planes are copied
 * into direct buffers under frameLock, and GL work is queued with enqueueTask and drained inside
 * drawFrame on the render thread. For YUV scale modes, drawYuvFrame uploads the Y and UV planes,
 * has VenusPipeline convert them into outputTexture at full frame size, then draws that texture
 * through the filter into a viewport fitted to the view. onSurfaceCreated must run before any
 * draw, since it initialises the filter and the converter. onSurfaceChanged supplies the view size
 * that the fitted viewport is computed from.
 */
package com.torletro.cesar.glrenderer;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.torletro.clgpuimage.VenusPipeline;
import com.torletro.clgpuimage.ScaleType;
import com.torletro.clgpuimage.GlFilter;
import com.torletro.clgpuimage.TextureLoader;
import com.torletro.clgpuimage.Rotation;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import coords.RotationCoords;

public class RenderPipeline implements GLSurfaceView.Renderer {

    public interface EmptyCallback {
        public static EmptyCallback INSTANCE = new EmptyCallback() {
            // no op
        };
    }

    /**
     * Per-frame hook that can be subclassed; onDrawFrame calls onFrame after every draw, and NO_OP
     * does nothing.
     */
    public static class FrameHook {

        public static final FrameHook NO_OP = new FrameHook();

        public void onFrame() {

        }
    }

    /**
     * YUV frame data: a Y plane of width * height bytes followed by a UV plane of
     * width * height / 2 bytes.
     */
    public static final class YuvFrame {

        /**
         * updateYuvFrame reads width*height Y bytes and then width*height/2 UV bytes from this
         * array, so it must hold at least width*height*3/2 bytes; for example, 640x480 needs
         * 460800.
         */
        public final byte[] data;
        public final int width;
        public final int height;
        public final long timestampNs;
        public final Object tag;

        public static YuvFrameBuilder newBuilder() {
            return new YuvFrameBuilder();
        }

        public static final class YuvFrameBuilder {

            public byte[] data;
            public int width;
            public int height;
            public Object tag;
            /**
             * Stays -1 when setTimestampNs is never called.
             */
            public long timestampNs = -1;

            public YuvFrameBuilder setData(byte[] data) {
                this.data = data;
                return this;
            }

            public YuvFrameBuilder setWidth(int width) {
                this.width = width;
                return this;
            }

            public YuvFrameBuilder setHeight(int height) {
                this.height = height;
                return this;
            }

            public YuvFrameBuilder setTimestampNs(long timestampNs) {
                this.timestampNs = timestampNs;
                return this;
            }

            public YuvFrame build() {
                return new YuvFrame(this);
            }
        }

        /**
         * Copies the builder's fields as they are, without checks; width and height default to 0.
         */
        public YuvFrame(YuvFrameBuilder builder) {
            this.data = builder.data;
            this.width = builder.width;
            this.height = builder.height;
            this.timestampNs = builder.timestampNs;
            this.tag = builder.tag;
        }
    }

    public interface FrameCallback {

    }

    public interface ProcessCallback {

    }

    /**
     * Hook for draw frame.
     */
    public interface RenderHook {
        /**
         * Called in drawYuvFrame after the YUV conversion pass; when a hook is set, the switch to
         * fittedViewport is skipped, so the hook chooses the viewport for the filter pass.
         */
        void onBeforeRender();

        /**
         * Called first in drawFrame, before the clear and before queued tasks run.
         */
        void onFrameStart();

        /**
         * Called last, after glFinish, so all GL work for the frame has completed when it runs.
         */
        void onFrameFinish();
    }

    /**
     * Clip-space quad as x,y pairs in the order top-left, top-right, bottom-left, bottom-right.
     */
    public static final float[] VERTEX_COORDS = {
            -1.0f, 1.0f,
            1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, -1.0f,
    };

    public static EmptyCallback DEFAULT_LISTENER = EmptyCallback.INSTANCE;

    /**
     * Filter used to process each frame.
     */
    public GlFilter filter;

    public GLSurfaceView surfaceView;

    /**
     * onSurfaceChanged calls notifyAll on this lock after the view size and buffers are updated,
     * so other threads can wait on it for the surface.
     */
    public final Object surfaceLock = new Object();

    /**
     * Passed to the filter through setTargetSize in the constructor, where it is still 0, and
     * again in each onSurfaceChanged.
     */
    public int targetWidth;
    public int targetHeight;

    /**
     * Frame width.
     */
    public int frameWidth;

    /**
     * Frame height.
     */
    public int frameHeight;

    /**
     * x, y, width and height of the on-screen area for the filter pass, set by computeViewport; in
     * center-crop mode it can exceed the view and have negative offsets.
     */
    public final int[] fittedViewport = new int[4];
    /**
     * x, y, width and height of the whole frame after the rotation swap, used for the YUV
     * conversion pass.
     */
    public final int[] fullViewport = new int[4];
    public volatile int viewWidth;
    public volatile int viewHeight;

    /**
     * Guards the plane buffers, frame size changes and the three hook Runnables between
     * updateYuvFrame on a producer thread and drawYuvFrame on the render thread.
     */
    public final Object frameLock = new Object();

    /**
     * -1 means there is no texture yet; TextureLoader is given the current id and returns the id
     * to keep. Both ids are reset to -1 when the surface is created or the frame size changes.
     */
    public int yTexture = -1;
    public int uvTexture = -1;

    /**
     * Holds either the texture from updateRgbFrame or the converter's result; the non-YUV path in
     * drawFrame draws it only when it is not -1.
     */
    public int outputTexture = -1;

    /**
     * Direct buffers that are reallocated whenever the frame size changes; they stay null until
     * the first YUV frame, and drawYuvFrame returns early while they are null.
     */
    public ByteBuffer yPlane;
    public ByteBuffer uvPlane;

    /**
     * Used for the conversion pass, or for the filter pass in non-YUV modes; resetBuffers rewrites
     * texCoordBuffer with the rotation and flip.
     */
    public final FloatBuffer vertexBuffer;
    public final FloatBuffer texCoordBuffer;

    public final VenusPipeline yuvRenderer;
    /**
     * Fixed, unrotated quad and coordinates for the filter pass that follows conversion, because
     * rotation and flip are applied in the conversion pass.
     */
    public final FloatBuffer fullVertexBuffer;
    public final FloatBuffer fullTexCoordBuffer;

    public Rotation rotation;
    /**
     * The three *_CAMERA_YUV_BUFFER modes select the YUV path in drawFrame and rotated texture
     * coordinates; any other mode draws outputTexture directly with only the flips applied.
     */
    public ScaleType scaleMode = ScaleType.CENTER_CROP_CAMERA_YUV_BUFFER;
    public boolean flipHorizontal;
    public boolean flipVertical;

    public EGLContext eglContext;
    public EGLConfig eglConfig;

    public volatile FrameHook frameCallback = FrameHook.NO_OP;

    public RenderHook renderHook;

    /**
     * EGL10 handles captured on the render thread in onSurfaceCreated and refreshed in
     * onSurfaceChanged.
     */
    public javax.microedition.khronos.egl.EGLContext currentEglContext = EGL10.EGL_NO_CONTEXT;
    public EGLDisplay eglDisplay;
    public EGLSurface readSurface;
    public EGLSurface drawSurface;
    /**
     * When non-null, onDrawFrame holds this monitor for the whole drawFrame, so a thread holding
     * it keeps frames from being drawn.
     */
    public volatile Object drawLock;

    /**
     * Runnable hooks for each frame of yuv image.
     */
    public Runnable onFrameUpload;
    /**
     * drawYuvFrame takes this hook and clears it under frameLock, then runs it outside the lock
     * before the conversion pass.
     */
    public Runnable onPreRender;
    /**
     * Taken and cleared the same way, and run after the filter pass.
     */
    public Runnable onPostRender;

    /**
     * enqueueTask adds to preDrawQueue, which is drained after the clear and before drawing;
     * postDrawQueue is drained after drawing. Both are concurrent queues, so any thread can add to
     * them.
     */
    public final Queue preDrawQueue;
    public final Queue postDrawQueue;
    /**
     * RGBA values passed to glClearColor on every frame.
     */
    public final float[] clearColor = new float[]{0, 0, 0, 0};

    /**
     * Used to compute fps.
     */
    public int fpsFrameCount = 0;
    /**
     * Recomputed on every fifth frame by countFrame.
     */
    public float fps;
    /**
     * Stays 0 until the first update, so the first fps value is measured against the epoch and
     * comes out near zero.
     */
    public long lastFrameTime = 0;

    /**
     * If filter is null, setup is skipped here; setTargetSize receives 0, 0 because the target
     * size is not set yet.
     */
    public RenderPipeline(GlFilter filter) {
        this.filter = filter;

        if (filter != null) {
            filter.setScaleType(scaleMode);
            filter.setTargetSize(targetWidth, targetHeight);
        }

        preDrawQueue = new ConcurrentLinkedQueue();
        postDrawQueue = new ConcurrentLinkedQueue();

        vertexBuffer = ByteBuffer.allocateDirect(VERTEX_COORDS.length * 4)
                .order(ByteOrder.nativeOrder()).
                        asFloatBuffer();
        // Rewinds after put so GL reads the buffer from its start.
        vertexBuffer.put(VERTEX_COORDS).position(0);

        texCoordBuffer = ByteBuffer.allocateDirect(RotationCoords.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Only stores the rotation and flags; texCoordBuffer is filled later, when the render
        // thread runs the queued resetBuffers.
        setRotationAndFlip(Rotation.NORMAL, false, false);

        yuvRenderer = new VenusPipeline();

        fullVertexBuffer = ByteBuffer.allocateDirect(VERTEX_COORDS.length * 4)
                .order(ByteOrder.nativeOrder()).
                        asFloatBuffer();
        fullVertexBuffer.put(VERTEX_COORDS).position(0);

        fullTexCoordBuffer = ByteBuffer.allocateDirect(RotationCoords.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Fixed coordinates, written once, that no later call changes.
        fullTexCoordBuffer.put(RotationCoords.TEXTURE_NO_ROTATION).position(0);
    }

    /**
     * The upload is queued because GL calls need the render thread's context; buf is read only
     * when the task runs, so the caller must leave it unchanged until then. Setting the frame size
     * and calling resetBuffers makes the viewport follow the new image.
     */
    public void updateRgbFrame(final Buffer buf, final int w, final int h) {
        if (buf == null) {
            return;
        }
        enqueueTask(new Runnable() {

            @Override
            public void run() {
                outputTexture = TextureLoader.loadTexture(buf, w, h, outputTexture);
                frameWidth = w;
                frameHeight = h;
                resetBuffers();
            }
        });
    }

    /**
     * rotation is stored at once, but the coordinates and viewport change only when the queued
     * resetBuffers runs on the render thread.
     */
    public void setRotation(final Rotation rotation) {
        this.rotation = rotation;
        enqueueTask(new Runnable() {
            @Override
            public void run() {
                resetBuffers();
            }
        });
    }

    /**
     * The flip flags are stored before setRotation, so the queued resetBuffers sees all three
     * values together.
     */
    public void setRotationAndFlip(final Rotation rotation,
                                   final boolean flipHorizontal,
                                   final boolean flipVertical) {
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        setRotation(rotation);
    }

    /**
     * Copies the Y and UV planes of the given frame and requests a render.
     *
     * @param frame         YUV image
     * @param onFrameUpload if not null, a hook runs after the frame's textures are uploaded.
     * @param onPostRender  if not null, hooks run before the upload and after the frame is drawn.
     */
    public void updateYuvFrame(final YuvFrame frame, FrameCallback onFrameUpload, final ProcessCallback onPostRender) {
        synchronized (frameLock) {
            // Reallocates only when there is no buffer yet or the size changed; for example,
            // 1280x720 gives a 921600-byte Y plane and a 460800-byte UV plane.
            if (yPlane == null
                    || frameWidth != frame.width
                    || frameHeight != frame.height) {
                yPlane = ByteBuffer.allocateDirect(frame.width * frame.height)
                        .order(ByteOrder.nativeOrder());
                uvPlane = ByteBuffer.allocateDirect(frame.width * frame.height / 2)
                        .order(ByteOrder.nativeOrder());
                frameWidth = frame.width;
                frameHeight = frame.height;

                // The old textures have the old size, so deleting them and resizing the converter
                // are queued to the render thread, and the next upload starts again from -1.
                enqueueTask(new Runnable() {
                    @Override
                    public void run() {
                        if (yTexture != -1) {
                            GLES20.glDeleteTextures(1, new int[]{
                                    yTexture
                            }, 0);
                            yTexture = -1;
                        }

                        if (uvTexture != -1) {
                            GLES20.glDeleteTextures(1, new int[]{
                                    uvTexture
                            }, 0);
                            uvTexture = -1;
                        }

                        yuvRenderer.setFrameSize(frameWidth, frameHeight);
                        resetBuffers();
                    }
                });
            }

            // clear resets position and limit so put writes from index 0; position(0) then readies
            // the buffer for the texture upload.
            yPlane.clear();
            yPlane.put(frame.data, 0, frame.width * frame.height);
            yPlane.position(0);

            uvPlane.clear();
            // UV data starts right after the Y plane, at offset width*height.
            uvPlane.put(frame.data, frame.width * frame.height, frame.width * frame.height / 2);
            uvPlane.position(0);

            // Every hook slot is replaced on each call, so a frame without callbacks clears those
            // left by an earlier frame that was never drawn.
            if (onFrameUpload != null) {
                this.onPreRender = new Runnable() {
                    @Override
                    public void run() {
                        throw null;
                    }
                };
            } else {
                this.onPreRender = null;
            }

            if (onPostRender != null) {
                this.onPostRender = new Runnable() {
                    @Override
                    public void run() {
                        throw null;
                    }
                };
            } else {
                this.onPostRender = null;
            }

            if (onPostRender != null) {
                this.onFrameUpload = new Runnable() {
                    @Override
                    public void run() {
                        throw null;
                    }
                };
            } else {
                this.onFrameUpload = null;
            }
        }

        // Asks the view to call onDrawFrame; if no view is attached, the frame is only stored.
        if (surfaceView != null)
            surfaceView.requestRender();
    }

    public final void updateViewport() {
        int frameWidth = this.frameWidth;
        int frameHeight = this.frameHeight;

        // At 90 or 270 degrees the output is the frame with width and height swapped, so a
        // 1280x720 frame becomes 720x1280.
        if (rotation == Rotation.ROTATION_270
                || rotation == Rotation.ROTATION_90) {
            frameWidth = this.frameHeight;
            frameHeight = this.frameWidth;
        }

        if (filter != null)
            filter.onOutputSizeChanged(frameWidth, frameHeight);

        yuvRenderer.onOutputSizeChanged(frameWidth, frameHeight);

        fullViewport[0] = 0;
        fullViewport[1] = 0;
        fullViewport[2] = frameWidth;
        fullViewport[3] = frameHeight;

        // Recomputes the on-screen area for the possibly swapped size.
        computeViewport(frameWidth, frameHeight);
    }

    public final void computeViewport(int frameWidth, int frameHeight) {
        final float viewportRatio;
        final float frameRatio;
        final float tmpFloat;
        // Center crop scales the frame to cover the view and keeps its aspect; for a 1080x1920
        // view (0.5625) and a 720x960 frame (0.75), the height is 1920, the width is
        // round(1920*0.75)=1440 and x is (1080-1440)/2=-180.
        if (scaleMode == ScaleType.CENTER_CROP_CAMERA_YUV_BUFFER) {
            int resizeWidth;
            int resizeHeight;

            viewportRatio = (float) viewWidth / viewHeight;
            frameRatio = (float) frameWidth / frameHeight;
            if (frameRatio > viewportRatio) {
                resizeHeight = viewHeight;
                resizeWidth = Math.round(resizeHeight * frameRatio);
            } else {
                resizeWidth = viewWidth;
                resizeHeight = Math.round(resizeWidth / frameRatio);
            }

            fittedViewport[0] = (viewWidth - resizeWidth) / 2;
            fittedViewport[1] = (viewHeight - resizeHeight) / 2;
            fittedViewport[2] = resizeWidth;
            fittedViewport[3] = resizeHeight;
        } else if (scaleMode == ScaleType.FIT_XY_CAMERA_YUV_BUFFER) {
            fittedViewport[0] = 0;
            fittedViewport[1] = 0;
            fittedViewport[2] = viewWidth;
            fittedViewport[3] = viewHeight;
        } else {
            // Other modes fit the frame inside the view with bars; for a 1920x1080 view and a
            // 960x720 frame, the width is (int)(1080*1.3333)=1440 and x is 960-720=240.
            viewportRatio = (float) viewWidth / viewHeight;
            frameRatio = (float) frameWidth / frameHeight;
            if (viewportRatio > frameRatio) {
                fittedViewport[1] = 0;
                fittedViewport[3] = viewHeight;
                tmpFloat = (float) frameWidth / frameHeight;
                fittedViewport[0] = (viewWidth / 2) - (int) (((viewHeight / 2) * tmpFloat));
                fittedViewport[2] = (int) (viewHeight * tmpFloat);
            } else {
                fittedViewport[0] = 0;
                fittedViewport[2] = viewWidth;
                tmpFloat = (float) frameHeight / frameWidth;
                fittedViewport[1] = (viewHeight / 2)
                        - (int) (((viewWidth / 2) * tmpFloat));
                fittedViewport[3] = (int) (viewWidth * tmpFloat);
            }
        }
    }

    /**
     * On every fifth call, fps = 5000 / elapsed ms; for example, 5 frames over 100 ms gives
     * 1/(100/1000/5)=50.
     */
    public final void countFrame() {
        fpsFrameCount++;
        if (fpsFrameCount == 5) {
            final long now = System.currentTimeMillis();
            this.fps = 1.0f / ((now - lastFrameTime) / 1000.0f / 5.0f);
            this.lastFrameTime = now;
            this.fpsFrameCount = 0;
        }
    }

    /**
     * Called from tasks queued on the render thread and from onSurfaceChanged. YUV modes use the
     * stored rotation with the vertical flip inverted, while other modes ignore the rotation.
     */
    public final void resetBuffers() {
        float[] textureCoords;
        if (scaleMode == ScaleType.CENTER_CROP_CAMERA_YUV_BUFFER
                || scaleMode == ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER
                || scaleMode == ScaleType.FIT_XY_CAMERA_YUV_BUFFER) {
            textureCoords = RotationCoords.getRotatedCoords(rotation, flipHorizontal, !flipVertical);
        } else {
            textureCoords = RotationCoords.getRotatedCoords(Rotation.NORMAL, flipHorizontal, flipVertical);
        }

        // Update viewport
        updateViewport();

        // Update vertex and texture coordinates.
        vertexBuffer.clear();
        vertexBuffer.put(VERTEX_COORDS).position(0);

        texCoordBuffer.clear();
        texCoordBuffer.put(textureCoords).position(0);
    }

    /**
     * Drops the id without deleting the texture; onSurfaceCreated calls it because ids from the
     * old context no longer apply.
     */
    public final void clearOutputTexture() {
        outputTexture = -1;
    }

    /**
     * Uploads under frameLock so a producer cannot rewrite the planes during the upload, then runs
     * the conversion and filter passes outside the lock.
     */
    public final void drawYuvFrame() {
        Runnable processYuvFrameCallback = null;
        Runnable processOutputFrameCallback = null;

        synchronized (frameLock) {
            if (yPlane == null) {
                return;
            }

            if (onFrameUpload != null) {
                onFrameUpload.run();
            }
            onFrameUpload = null;
            yTexture = TextureLoader.loadByteTexture(yPlane, frameWidth, frameHeight, yTexture);
            uvTexture = TextureLoader.loadUvTexture(uvPlane, frameWidth, frameHeight, uvTexture);

            processYuvFrameCallback = onPreRender;
            onPreRender = null;

            processOutputFrameCallback = onPostRender;
            onPostRender = null;
        }

        // Conversion draws at fullViewport into outputTexture; the filter then draws that texture
        // into fittedViewport unless a RenderHook sets the viewport.
        if (yTexture != -1 && uvTexture != -1) {
            if (processYuvFrameCallback != null) {
                processYuvFrameCallback.run();
            }

            GLES20.glViewport(fullViewport[0], fullViewport[1], fullViewport[2], fullViewport[3]);
            this.outputTexture = yuvRenderer.drawYuv(
                    yTexture, uvTexture,
                    vertexBuffer, texCoordBuffer);

            if (renderHook != null) {
                renderHook.onBeforeRender();
            } else {
                GLES20.glViewport(fittedViewport[0], fittedViewport[1], fittedViewport[2],
                        fittedViewport[3]);
            }
            // Apply Filter
            filter.draw(
                    this.outputTexture,
                    fullVertexBuffer,
                    fullTexCoordBuffer);

            if (processOutputFrameCallback != null) {
                processOutputFrameCallback.run();
            }
        }
    }

    public void onFrameDrawn() {
    }

    /**
     * GL objects do not survive a new surface, so the old output and YUV texture ids are dropped. EGL
     * handles are captured for use outside the render thread. filter must be non-null from here
     * on.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        clearOutputTexture();
        yTexture = -1;
        uvTexture = -1;
        EGL10 egl10 = (EGL10) javax.microedition.khronos.egl.EGLContext.getEGL();
        currentEglContext = egl10.eglGetCurrentContext();
        eglDisplay = egl10.eglGetCurrentDisplay();
        readSurface = egl10.eglGetCurrentSurface(EGL10.EGL_READ);
        drawSurface = egl10.eglGetCurrentSurface(EGL10.EGL_DRAW);

        this.eglConfig = config;
        this.eglContext = EGL14.eglGetCurrentContext();
        // Only flat quads are drawn, so depth testing is turned off.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        filter.init();
        yuvRenderer.init();
    }

    /**
     * EGL14 context that was current when the surface was created.
     */
    public EGLContext getEglContext() {
        return eglContext;
    }

    public GlFilter getFilter() {
        return filter;
    }

    /**
     * Gets the current {@code Rotation} for this pipeline.
     */
    public Rotation getRotation() {
        return rotation;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The filter first gets the view size here; resetBuffers then calls updateViewport, which
        // resizes it to the frame size and recomputes fittedViewport from the new view size.
        EGL10 egl10 = (EGL10) javax.microedition.khronos.egl.EGLContext.getEGL();
        currentEglContext = egl10.eglGetCurrentContext();
        eglDisplay = egl10.eglGetCurrentDisplay();
        readSurface = egl10.eglGetCurrentSurface(EGL10.EGL_READ);
        drawSurface = egl10.eglGetCurrentSurface(EGL10.EGL_DRAW);

        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(filter.getProgram());
        filter.onOutputSizeChanged(viewWidth, viewHeight);
        filter.setTargetSize(targetWidth, targetHeight);
        resetBuffers();

        // Wakes threads waiting on surfaceLock once the view size and buffers are updated.
        synchronized (surfaceLock) {
            surfaceLock.notifyAll();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        Object lock = drawLock;
        if (lock != null) {
            synchronized (lock) {
                drawFrame();
            }
        } else {
            drawFrame();
        }
        // Runs after the draw and outside drawLock.
        frameCallback.onFrame();
    }

    public void drawFrame() {
        if (renderHook != null) {
            renderHook.onFrameStart();
        }

        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Queued tasks run after the clear and before the draw, so size and rotation changes
        // queued by producers apply to this same frame.
        runPendingTasks(preDrawQueue);

        if (scaleMode == ScaleType.CENTER_CROP_CAMERA_YUV_BUFFER
                || scaleMode == ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER
                || scaleMode == ScaleType.FIT_XY_CAMERA_YUV_BUFFER) {
            drawYuvFrame();
        } else {
            int inputTexture = outputTexture;
            if (inputTexture != -1) {
                filter.draw(
                        inputTexture,
                        vertexBuffer,
                        texCoordBuffer);
            }
        }

        runPendingTasks(postDrawQueue);

        countFrame();

        // glFinish, which blocks until GL work completes, is called only when a hook needs the
        // finished frame.
        if (renderHook != null) {
            GLES20.glFinish();
            renderHook.onFrameFinish();
        }
    }

    /**
     * Runs all tasks enqueued in the given queue.
     */
    public final void runPendingTasks(Queue queue) {
        // Polls until the queue is empty, so tasks added while it drains also run in this pass; if
        // a task throws, the remaining tasks stay queued.
        for (; ; ) {
            Runnable r = (Runnable) queue.poll();
            if (r == null) {
                return;
            }
            r.run();
        }
    }

    /**
     * 주어진 task를 (OpenGL) Pipeline에서 실행한다.
     * Enqueue given task for executing in (OpenGL) rendering loop.
     */
    public void enqueueTask(Runnable runnable) {
        // Queued tasks run only in the next drawFrame, so nothing runs until a render happens.
        preDrawQueue.add(runnable);
    }

    /**
     * Read on every drawFrame, so a new hook takes effect from the next frame.
     */
    public void setRenderHook(RenderHook renderHook) {
        this.renderHook = renderHook;
    }

}
