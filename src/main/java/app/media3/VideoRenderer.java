/*
 * Drives video output for the engine on a dedicated HandlerThread that owns the EGL context and
 * window surface made by startGlRender; all GL work reaches that thread through queueGlRunnable.
 * Segments move from setNextSegment (optionally preloaded) through advanceSegment into
 * resetSegment, which loads the new segment's cuts through the ResourceCacheManager and releases
 * the old one asynchronously, with discardReleased dropping the returned textures on the GL
 * thread. Frame requests go cut by cut through requestFrames, which keeps each SeekRequest listed
 * while the cache works so cancelPendingSeek can flag it. Each draw clears the view, draws the
 * texture of each cut the cache has as a full-view quad, optionally copies the pixels into a
 * bitmap, swaps and reports to the listener. Only current and next are guarded by segmentLock;
 * flags read on the GL thread are volatile.
 */
package app.media3;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import app.facemask.FaceMaskFilter;
import app.media.timeline.Cut;
import app.media.timeline.Segment;
import app.media.timeline.SegmentCut;
import app.media4.SeekCalculator;
import app.media4.SeekRequest;
import app.overlay.Overlay;
import app.playback.RenderTarget;
import app.playback.SegmentPlan;
import app.playback.VideoSizeInfo;
import app.speech.SpeechData;
import app.sticker.StickerData;
import cesar.params.OesHandlerPool;
import com.torletro.cesar.glrenderer.RenderPipeline;
import com.torletro.clgpuimage.GPUImageBackgroundFilter;
import com.torletro.clgpuimage.PixelBuffer;
import com.torletro.youcammakeup.core.VenusLive;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * The video side of RenderEngine: owns the GL thread and the EGL window surface on the output
 * (the Flutter texture), keeps the current and the preloaded segment loaded in the
 * ResourceCacheManager, asks it for each cut's frame at a timeline time and draws a frame when
 * the engine ticks (each cut's decoder texture, an external OES texture, over the whole view),
 * reporting segments, swaps and cut times to its listener. Effects, transitions and layers are
 * not composed here.
 */
public class VideoRenderer {

    private static final String TAG = "VideoRenderer";

    /**
     * Written by the thread factory below each time the single executor makes a thread, so
     * onExecutorThread compares against the thread now running the scheduler's work; volatile so
     * other threads see that write.
     */
    private static volatile Thread executorThread;
    /** The one thread the renderers share for work on the live Venus instances off the callers' threads. */
    public static final Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VideoRenderer-executor");
        // A daemon thread, so queued work on it never keeps the JVM from exiting.
        t.setDaemon(true);
        executorThread = t;
        return t;
    }));

    /**
     * False before the executor has made its first thread, because executorThread is still null
     * then and no caller thread equals it.
     */
    public static boolean onExecutorThread() {
        return Thread.currentThread() == executorThread;
    }

    /** RenderEngine's callbacks; ListenerAdapter answers every call with nothing. */
    public interface RendererListener {
        void onReady();
        void onBegin(String name, long timeUs);
        void onProgress(String name, long timeUs);
        void onFrameSkip(long delayMs);
        void onEnd(String name, long timeUs);
        VenusLive createSink(String name, long timeUs);
        void onSegmentStart(String name, long timeUs);
        void onSegmentEnd(String name, long timeUs, FilterPipeline pipeline);
        FilterPipeline createChild(String name, long timeUs);
        FilterPipeline openChild(String name, long timeUs);
        boolean isTraceEnabled(String name);
        boolean isReady();
        VenusLayerResources createSegment(String name, long timeUs, FilterPipeline pipeline);
        boolean shouldDrawFrame(long timeUs, long durationUs);
        boolean isFrameLate(long timeUs);
        void notifyRenderEvent();
        void onSwap(int width, int height, long timeUs);
        void onRenderDone();
        void onCutTick(Cut cut, long timelineUs, long mediaUs, long segmentStartUs);

        /**
         * With this default, isReady and shouldDrawFrame answer true and isFrameLate answers
         * false, so onRenderTick never skips a frame and factory calls such as createSink return
         * null.
         */
        class ListenerAdapter implements RendererListener {
            @Override public void onReady() {}
            @Override public void onBegin(String name, long timeUs) {}
            @Override public void onProgress(String name, long timeUs) {}
            @Override public void onFrameSkip(long delayMs) {}
            @Override public void onEnd(String name, long timeUs) {}
            @Override public VenusLive createSink(String name, long timeUs) { return null; }
            @Override public void onSegmentStart(String name, long timeUs) {}
            @Override public void onSegmentEnd(String name, long timeUs, FilterPipeline pipeline) {}
            @Override public FilterPipeline createChild(String name, long timeUs) { return null; }
            @Override public FilterPipeline openChild(String name, long timeUs) { return null; }
            @Override public boolean isTraceEnabled(String name) { return false; }
            @Override public boolean isReady() { return true; }
            @Override public VenusLayerResources createSegment(String name, long timeUs, FilterPipeline pipeline) { return null; }
            @Override public boolean shouldDrawFrame(long timeUs, long durationUs) { return true; }
            @Override public boolean isFrameLate(long timeUs) { return false; }
            @Override public void notifyRenderEvent() {}
            @Override public void onSwap(int width, int height, long timeUs) {}
            @Override public void onRenderDone() {}
            @Override public void onCutTick(Cut cut, long timelineUs, long mediaUs, long segmentStartUs) {}
        }
    }

    /** Receives a copy of a drawn frame. */
    public interface FrameCallback {
        void onBitmap(Bitmap bitmap);
    }

    public final boolean lowMemory;
    public final boolean production;
    public final boolean previewQuality;
    public final boolean portrait;
    public final ResourceCacheManager cache;
    /** Set once the first frame after a prepare or seek has been drawn; the engine clears it. */
    public volatile boolean firstFrameDone = false;

    /**
     * Started in the constructor and ended by stop; every draw and every EGL call runs on it.
     */
    private final HandlerThread glThread = new HandlerThread("VideoRenderer");
    private final Handler glHandler;
    /**
     * Passed to every cache load and release; discardReleased hands released handler textures back
     * to it on the GL thread.
     */
    private final OesHandlerPool oesPool = new OesHandlerPool();
    /**
     * Guards only current and next; cache calls and listener callbacks are made outside it so a
     * slow load never holds the lock.
     */
    private final Object segmentLock = new Object();
    /**
     * Holds only the requests whose cache.requestFrame call is still running; requestFrames
     * removes each one in a finally block.
     */
    private final List<SeekRequest> pendingRequests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Map> clipInfo = new HashMap<>();

    /**
     * Never null: setRenderListener swaps a null argument for a fresh ListenerAdapter.
     */
    private RendererListener listener = new RendererListener.ListenerAdapter();
    private FrameCallback frameCallback;
    private SegmentPlan plan;
    private Segment current;
    private Segment next;
    /**
     * Written by callers and read on the GL thread when a queued redraw runs, so
     * renderCurrentFrame draws the time set last, not the time when it was queued.
     */
    private volatile long timelineUs;
    private volatile boolean paused;
    private volatile boolean videoEnabled = true;
    private boolean upsideDown;
    private boolean previewMode;
    private int viewWidth;
    private int viewHeight;
    private Surface outputSurface;
    /**
     * Non-null only when this class made outputSurface from a SurfaceTexture; only that surface is
     * released here, never one the caller passed in.
     */
    private Surface ownedSurface;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * Stays 0 until startGlRender builds it, and returns to 0 if linking fails; drawCut draws
     * nothing while it is 0.
     */
    private int program;

    private static final String VERTEX_SHADER =
            "attribute vec4 aPos;\nattribute vec2 aTex;\nvarying vec2 vTex;\n"
            + "void main() { gl_Position = aPos; vTex = aTex; }\n";
    private static final String OES_SHADER =
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\n"
            + "varying vec2 vTex;\nuniform samplerExternalOES uTex;\n"
            + "void main() { gl_FragColor = texture2D(uTex, vTex); }\n";
    /**
     * Texture target of the external-image extension the fragment shader requires; GLES20 has no
     * constant for it.
     */
    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
    /**
     * Four interleaved vertices of x, y, u, v (16 floats, 64 bytes) in strip order bottom-left,
     * bottom-right, top-left, top-right; the put leaves the position at 16, which is why drawCut
     * sets it before each use.
     */
    private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(new float[]{-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f});

    private FaceMaskFilter faceMaskFilter;
    private GPUImageBackgroundFilter blendFilter;
    private int blendTimeMs;
    private GPUImageBackgroundFilter backgroundFilter;
    private GPUImageBackgroundFilter foregroundFilter;
    private Overlay pipFilter;
    private SpeechData blendSource;
    private boolean blendYuv;
    private StickerData overlayCallback;
    private app.audio.FrameCrop frameSpec;
    private boolean portraitCapable;
    private RenderTarget layerOutput;
    private RenderTarget renderTarget;
    private PixelBuffer layerBuffer;
    private RenderPipeline layerRenderer;

    public VideoRenderer(boolean lowMemory, boolean production, boolean previewQuality, boolean portrait,
                         ResourceCacheManager cache) {
        this.lowMemory = lowMemory;
        this.production = production;
        this.previewQuality = previewQuality;
        this.portrait = portrait;
        this.cache = cache;
        // Starting the thread before getLooper matters: getLooper waits for the started thread to
        // prepare its looper.
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
    }

    public void setRenderListener(RendererListener listener) {
        this.listener = listener != null ? listener : new RendererListener.ListenerAdapter();
    }

    public void setFrameCallback(FrameCallback callback) {
        this.frameCallback = callback;
    }

    public void setClipListener(SegmentPlan plan) {
        this.plan = plan;
    }

    // ---- GL thread ----

    public void queueGlRunnable(Runnable r) {
        // Handler.post returns false once the GL looper is quitting, as after stop; the runnable
        // then runs at once on the calling thread instead of being dropped. A null runnable is
        // ignored.
        if (r != null && !glHandler.post(r)) {
            r.run();
        }
    }

    /** Returns once everything queued on the GL thread so far has run. */
    public void awaitPending() {
        // On the GL thread itself the latch task would be queued behind the current one and could
        // never run, so it returns at once.
        if (Looper.myLooper() == glThread.getLooper()) return;
        CountDownLatch latch = new CountDownLatch(1);
        // A refused post means the looper is quitting and there is nothing left to wait for.
        if (!glHandler.post(latch::countDown)) return;
        try {
            // Waits at most two seconds and ignores whether the latch reached zero, so on timeout
            // it returns with work still queued.
            latch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void setOutputSurface(SurfaceTexture texture, Surface surface) {
        // Releases only the surface made from a texture earlier; a surface the caller passed in
        // stays the caller's.
        if (ownedSurface != null) ownedSurface.release();
        // Given a Surface it is used as-is and ownedSurface becomes null; given only a texture a
        // new Surface is made from it and kept as ownedSurface; given neither the output becomes
        // null.
        this.outputSurface = surface != null ? surface : (texture != null ? new Surface(texture) : null);
        ownedSurface = surface == null ? outputSurface : null;
    }

    /** Makes the EGL context current on the GL thread, drawing into the output surface. */
    public void startGlRender() {
        queueGlRunnable(() -> {
            // Does nothing without an output surface or when a window surface already exists, so a
            // second call before stop is a no-op.
            if (outputSurface == null || eglSurface != EGL14.EGL_NO_SURFACE) return;
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
            // Asks for an RGBA 8888 config that can render OpenGL ES 2, taking only the first
            // match.
            int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, count, 0);
            // An ES 2 context, matching the GLSL ES 1.0 shaders the program is built from.
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], outputSurface,
                    new int[]{EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
            // Built only after eglMakeCurrent because GL calls need a current context on this
            // thread.
            program = buildProgram();
        });
    }

    /**
     * drawFrame uses this for glViewport and readPixels for its buffer size; with either side 0
     * the bitmap copy is skipped.
     */
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    // ---- segments ----

    public Segment currentSegment() {
        synchronized (segmentLock) {
            return current;
        }
    }

    /** Makes segment current, loading its cuts, and releases the previous one. */
    public void resetSegment(Segment segment) {
        Segment old;
        synchronized (segmentLock) {
            // Current and next change together under the lock; if the new segment is the preloaded
            // one next is cleared, so a later advanceSegment does not load it again.
            old = current;
            current = segment;
            if (next == segment) next = null;
        }
        // Release happens outside the lock; passing the current segment again skips the release
        // but still calls loadSegmentBlocking and onSegmentStart.
        if (old != null && old != segment) releaseSegment(old);
        if (segment != null) {
            // Runs on the caller's thread, so resetSegment returns only after this call does.
            cache.loadSegmentBlocking(segment, oesPool);
            listener.onSegmentStart(segmentName(segment), segment.getStartTime());
        }
    }

    public void seekToSegment(Segment segment) {
        // Flags in-flight requests before the switch so cache work for the old cuts can see it was
        // cancelled.
        cancelPendingSeek();
        resetSegment(segment);
    }

    /** Starts loading segment as the one after the current; with preload its cuts load now. */
    public void setNextSegment(Segment segment, boolean preload) {
        synchronized (segmentLock) {
            next = segment;
        }
        if (preload && segment != null) {
            cache.preloadSegmentAsync(segment, oesPool, null);
        }
    }

    /** Moves to the preloaded segment. */
    public void advanceSegment() {
        Segment target;
        synchronized (segmentLock) {
            target = next;
        }
        // The target stays in next until resetSegment clears it; with nothing preloaded the
        // current segment is kept.
        if (target != null) resetSegment(target);
    }

    public void clearSegment() {
        Segment old;
        synchronized (segmentLock) {
            old = current;
            current = null;
        }
        if (old != null) releaseSegment(old);
    }

    private void releaseSegment(Segment segment) {
        // Reports the end with the segment's end time and no pipeline, then hands the release to
        // the cache, whose completion goes to discardReleased.
        listener.onSegmentEnd(segmentName(segment), segment.getEndTime(), null);
        cache.releaseSegmentAsync(segment, oesPool, discardReleased);
    }

    /** The textures of a released segment's cuts are discarded on the GL thread. */
    private final ResourceCacheManager.TaskCallback discardReleased = new ResourceCacheManager.TaskCallback() {
        @Override
        public void onCompleted(ResourceCacheManager.PrepareTask item) {
            // Each resource is cast to a handler, so a task whose resources are not handlers
            // throws here; each discard is queued separately because it is GL work.
            for (Object texture : item.resources) {
                queueGlRunnable(() -> oesPool.discard((cesar.params.OesFrameHandler) texture));
            }
        }

        @Override
        public void onFailed(ResourceCacheManager.PrepareTask item) {
        }
    };

    private static String segmentName(Segment segment) {
        // A segment starting at 2000000 us is named "segment@2000000"; segments with the same
        // start time share a name.
        return "segment@" + segment.getStartTime();
    }

    /**
     * Takes the cuts in the order of the segment's effects and skips effects that are not
     * SegmentCut; this order is the draw order. Without a segment the list is empty.
     */
    private List<Cut> currentCuts() {
        List<Cut> cuts = new ArrayList<>();
        Segment segment = currentSegment();
        if (segment == null) return cuts;
        for (Object effect : segment.getEffects()) {
            if (effect instanceof SegmentCut) cuts.add(((SegmentCut) effect).getCut());
        }
        return cuts;
    }

    // ---- frames ----

    private long frameDurationUs() {
        // With a rate of 30 the duration is 1000000 / 30 = 33333 us, the remainder dropped.
        return 1_000_000L / (plan != null ? plan.getFrameRate(30) : 30);
    }

    /**
     * Asks every cut of the current segment for its frame at timelineUs; mediaUs is the plan's
     * frame time the cuts map into their own media.
     */
    public void prepareSegmentAt(long timelineUs, long mediaUs, boolean fastSeek, boolean seekToPrevSync, boolean formalExport) {
        requestFrames(mediaUs, fastSeek, seekToPrevSync, formalExport);
    }

    public void seekSegmentAt(long timelineUs, long mediaUs, boolean fastSeek, boolean seekToPrevSync,
                              boolean highBandwidth, boolean seekAudio) {
        // Cancels what is in flight, then requests anew; highBandwidth counts as a fast seek and
        // formalExport is always false on this path.
        cancelPendingSeek();
        requestFrames(mediaUs, fastSeek || highBandwidth, seekToPrevSync, false);
    }

    private void requestFrames(long timeUs, boolean fastSeek, boolean seekToPrevSync, boolean formalExport) {
        long frameUs = frameDurationUs();
        int index = 0;
        for (Cut cut : currentCuts()) {
            // Each cut maps the plan time into its own media time; at 30 fps a media time of
            // 1000000 gives the window 1000000..1033333.
            long media = SeekCalculator.computeMediaSeek(cut, timeUs, false, true, true);
            VideoSizeInfo info = cut.getFilter();
            SeekRequest request = SeekRequest.create(media, media + frameUs, fastSeek, seekToPrevSync,
                    info != null && info.highBandwidthSeek, formalExport, info);
            // frameIndex counts cuts in the order currentCuts returns them, starting at 0.
            request.frameIndex = index++;
            // Listed only for the length of the requestFrame call, so cancelPendingSeek from
            // another thread reaches just the request the cache is working on.
            pendingRequests.add(request);
            try {
                cache.requestFrame(cut, request);
            } finally {
                pendingRequests.remove(request);
            }
        }
    }

    public void cancelPendingSeek() {
        // Iterating a synchronizedList needs its monitor held; add and remove from requestFrames
        // wait until the flags are set.
        synchronized (pendingRequests) {
            for (SeekRequest request : pendingRequests) request.cancelled.set(true);
        }
    }

    public void setTimelineTime(long timeUs) {
        this.timelineUs = timeUs;
    }

    /** Draws the frame at timeUs on the GL thread unless it is paused, not due or already late. */
    public void onRenderTick(long timeUs) {
        // Computed on the caller's thread; a skip reports it in milliseconds, 33333 us giving 33.
        long duration = frameDurationUs();
        queueGlRunnable(() -> {
            // Paused or disabled ticks draw nothing and call no listener method.
            if (paused || !videoEnabled) return;
            // Lateness is checked only once firstFrameDone is set, so the first frame after a
            // prepare or seek is drawn even when the listener calls it late.
            if (firstFrameDone && listener.isFrameLate(timeUs)) {
                listener.onFrameSkip(duration / 1000L);
                return;
            }
            drawFrame(timeUs);
        });
    }

    public void renderCurrentFrame() {
        queueGlRunnable(() -> drawFrame(timelineUs));
    }

    public void updateRender() {
        renderCurrentFrame();
    }

    public void flushRender() {
        // The first wait drains draws already queued, glFinish then blocks the GL thread until GL
        // has finished them, and the second wait returns once that glFinish has run; each wait is
        // bounded to two seconds.
        awaitPending();
        queueGlRunnable(GLES20::glFinish);
        awaitPending();
    }

    public void resumeRender() {
        paused = false;
    }

    public void pauseRender() {
        // Only sets the flag; runnables already queued check it when they run, not when they were
        // posted.
        paused = true;
    }

    private void drawFrame(long timeUs) {
        Segment segment = currentSegment();
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        // The view is cleared to opaque black even without a segment, so an empty frame is still
        // swapped and reported.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (segment != null) {
            listener.onProgress(segmentName(segment), timeUs);
            for (Cut cut : currentCuts()) {
                // media goes only to onCutTick; drawCut shows whatever frame the cut's texture
                // holds now.
                long media = SeekCalculator.computeMediaSeek(cut, timeUs, false, true, true);
                drawCut(cut);
                listener.onCutTick(cut, timeUs, media, segment.getStartTime());
            }
        }
        if (frameCallback != null && viewWidth > 0 && viewHeight > 0) {
            // Read before the swap because after eglSwapBuffers the back buffer's contents are
            // undefined; the callback gets a new bitmap each frame on the GL thread.
            frameCallback.onBitmap(readPixels());
        }
        // Without a window surface the frame is drawn but not swapped, and the listener is still
        // told of the swap.
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        }
        listener.onSwap(viewWidth, viewHeight, timeUs);
        // Set after the swap and before onRenderDone, so onRenderDone already sees the flag set.
        firstFrameDone = true;
        listener.onRenderDone();
    }

    /** Draws the cut's latched decoder texture over the view, cuts later in the segment on top. */
    private void drawCut(Cut cut) {
        cesar.params.OesFrameHandler handler = cache.getCutTexture(cut);
        // A cut whose texture the cache does not have, or a missing program, leaves the view as it
        // is for that cut.
        if (handler == null || program == 0) return;
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // samplerExternalOES reads only from the external target, so the handler's texture is
        // bound there on unit 0.
        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, handler.getOutputTextureId());
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTex"), 0);
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int tex = GLES20.glGetAttribLocation(program, "aTex");
        // glVertexAttribPointer reads from the buffer's current position: 0 for x and y, 2 for u
        // and v, with a 16-byte stride stepping a whole vertex.
        QUAD.position(0);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, QUAD);
        GLES20.glEnableVertexAttribArray(pos);
        QUAD.position(2);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, QUAD);
        GLES20.glEnableVertexAttribArray(tex);
        // Two triangles covering clip space -1..1, the whole viewport; blending is never enabled
        // here, so each later quad replaces what was drawn before it.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, 0);
    }

    private static int buildProgram() {
        int vs = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fs = compile(GLES20.GL_FRAGMENT_SHADER, OES_SHADER);
        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, vs);
        GLES20.glAttachShader(p, fs);
        GLES20.glLinkProgram(p);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, linked, 0);
        // On a failed link the log is written and 0 returned, which makes every drawCut return
        // early.
        if (linked[0] == 0) {
            Log.e(TAG, "link: " + GLES20.glGetProgramInfoLog(p));
            GLES20.glDeleteProgram(p);
            return 0;
        }
        return p;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        // Compile status is not read here; a shader that failed to compile makes the link in
        // buildProgram fail.
        return shader;
    }

    private Bitmap readPixels() {
        // Four bytes per RGBA pixel; a 1080 by 1920 view needs 8294400 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(viewWidth * viewHeight * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer reads from the buffer's position, so it is set back to 0 first.
        pixels.rewind();
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    // ---- settings the draw pass hands on ----

    public VideoSizeInfo getVideoSize(String name) {
        // Compares the name with each cut's media path and returns the first match's filter; a
        // null name or no match gives null.
        for (Cut cut : currentCuts()) {
            if (cut.getMedia() != null && name != null && name.equals(cut.getMedia().getPath())) {
                return cut.getFilter();
            }
        }
        return null;
    }

    public void putClipInfo(String key, Map info) {
        // Guarded by the map's own monitor, since HashMap is not thread-safe.
        synchronized (clipInfo) {
            clipInfo.put(key, info);
        }
    }

    public void attachSurface(PixelBuffer buffer, RenderPipeline renderer) {
        this.layerBuffer = buffer;
        this.layerRenderer = renderer;
    }

    public void setUpsideDown(boolean upsideDown) {
        this.upsideDown = upsideDown;
    }

    public void setVideoEnabled(boolean enabled) {
        this.videoEnabled = enabled;
    }

    public void setFaceMaskFilter(FaceMaskFilter filter) {
        this.faceMaskFilter = filter;
    }

    public void setBlendFilter(GPUImageBackgroundFilter filter, int timeMs) {
        this.blendFilter = filter;
        this.blendTimeMs = timeMs;
    }

    public void setBackgroundFilters(GPUImageBackgroundFilter back, GPUImageBackgroundFilter fore) {
        this.backgroundFilter = back;
        this.foregroundFilter = fore;
    }

    public void setPipFilter(Overlay overlay) {
        this.pipFilter = overlay;
    }

    public void setBlendSize(SpeechData source, boolean yuv) {
        this.blendSource = source;
        this.blendYuv = yuv;
    }

    public void setOverlayCallback(StickerData callback) {
        this.overlayCallback = callback;
    }

    public void setRenderTarget(RenderTarget target) {
        this.renderTarget = target;
    }

    public void setPreviewMode(boolean enabled) {
        this.previewMode = enabled;
    }

    // ---- production: frames rendered one by one on request ----

    /** The crop spec of frames handed to a frame callback in production. */
    public void setFrameListener(app.audio.FrameCrop spec) {
        this.frameSpec = spec;
    }

    public void setPortraitCapable(boolean capable) {
        this.portraitCapable = capable;
    }

    public void setLayerOutputSource(RenderTarget target) {
        this.layerOutput = target;
    }

    /** While paused, engine ticks draw nothing; frames come only from renderFrame. */
    public void setPaused(boolean paused) {
        // The same flag pauseRender and resumeRender set.
        this.paused = paused;
    }

    /** Requests the cuts' frames at timeUs (sourceUs on the plan's grid) and draws it. */
    public void renderFrame(long timeUs, long sourceUs, boolean fastSeek, boolean seekToPrevSync, boolean formalExport) {
        // Stored first so a later renderCurrentFrame redraws this same time.
        setTimelineTime(timeUs);
        requestFrames(sourceUs, fastSeek, seekToPrevSync, formalExport);
        // The draw is queued only after every cut's requestFrame call has returned on the caller's
        // thread.
        queueGlRunnable(() -> drawFrame(timeUs));
    }

    /** Draws the frame at timeUs again and runs afterSwap on the GL thread once it is swapped. */
    public void renderWithCallback(long timeUs, Runnable afterSwap) {
        queueGlRunnable(() -> {
            drawFrame(timeUs);
            // Runs on the GL thread after drawFrame has swapped and made all its listener calls.
            if (afterSwap != null) afterSwap.run();
        });
    }

    public void dispatchRunnable(Runnable r) {
        queueGlRunnable(r);
    }

    /** Releases the segments and the EGL surface and ends the GL thread. */
    public void stop() {
        cancelPendingSeek();
        // Releases the current segment with onSegmentEnd; the preloaded one below is released
        // without that callback.
        clearSegment();
        Segment pending;
        synchronized (segmentLock) {
            pending = next;
            next = null;
        }
        if (pending != null) cache.releaseSegmentAsync(pending, oesPool, discardReleased);
        // Queued behind any draws already posted, so none of them runs after the context is gone.
        queueGlRunnable(() -> {
            if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                // The context is made non-current before the surface and context are destroyed.
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, eglSurface);
                if (eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(eglDisplay, eglContext);
                EGL14.eglTerminate(eglDisplay);
            }
            eglSurface = EGL14.EGL_NO_SURFACE;
            eglContext = EGL14.EGL_NO_CONTEXT;
            eglDisplay = EGL14.EGL_NO_DISPLAY;
            // Releases only a surface this class made itself.
            if (ownedSurface != null) {
                ownedSurface.release();
                ownedSurface = null;
            }
            Log.d(TAG, "GL released");
        });
        // quitSafely delivers the messages already due, including the teardown above, before the
        // loop ends; later posts are refused and run on the caller's thread.
        glThread.quitSafely();
    }
}
