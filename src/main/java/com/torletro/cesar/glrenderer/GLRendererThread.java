/*
 * Runs an OpenGL ES 2.0 render loop on a dedicated maximum-priority thread and draws a tree of
 * GLRenderObj nodes each frame. Other threads post Runnables, request renders and change sizes
 * under mRenderLock. The loop thread runs queued events first, waits in ON_DEMAND mode, and
 * otherwise sets the viewport and draws rootNodes under mTreeLock in three passes: resize, draw
 * (children before parents), then clearing the per-node drawn mark. After a frame, pending OES
 * frames collected in textureStates go back to their handlers and the listener gets frame
 * callbacks. When the loop ends, run() cancels queued tasks, stops the handler pool, destroys
 * render objects, then runs the staged destroy action and releaseResources().
 */
package com.torletro.cesar.glrenderer;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import app.exceptions.GlException;
import app.media3.ErrorHandler;
import app.media3.Adjustment;
import cesar.params.Effect;
import cesar.params.FboOesFrameHandler;
import cesar.params.OesFrameHandler;
import cesar.params.OesHandlerPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.atomic.AtomicReference;

public abstract class GLRendererThread extends RendererThreadBase implements Adjustment.RenderObjProvider {
    /**
     * Camera matrix shared by every instance; drawRootNode uses it for child subtrees, and
     * setupViewMatrix copies it as the base of viewMatrix.
     */
    public static final float[] DEFAULT_VIEW_MATRIX = new float[16];
    public final String threadName;
    static {
        // Eye at (0,0,2) looking at the origin with +y up, so geometry on the z=0 plane is 2 units
        // from the camera.
        Matrix.setLookAtM(DEFAULT_VIEW_MATRIX, 0, 0f, 0f, 2f, 0f, 0f, 0f, 0f, 1f, 0f);
        sRenderState = 0;
    }

    /**
     * Owns every GLRenderObj made through create(); run() releases whatever is left in it during
     * teardown.
     */
    public final GLRenderObjManager renderGraph;
    /**
     * Pool of OES frame handlers: filled before the loop starts, stopped and nulled under
     * mRenderLock in run(). The ON_DEMAND wait and releaseOesTexture events dereference it.
     */
    public OesHandlerPool eglCore;
    /**
     * Identity map from handler to the pending frame it had when drawn in the current frame. It is
     * cleared at the start and end of each frame and after a GL error, so entries never outlive
     * one frame. Identity keys keep handlers that compare equal as separate entries.
     */
    public final Map textureStates = new IdentityHashMap();

    /**
     * Guards {@link #rootNodes}. Always hold this lock when reading or writing the list.
     */
    public final Object mTreeLock = new Object();
    /**
     * Root render objects drawn by the render loop.
     */
    public final ArrayList<GLRenderObj> rootNodes = new ArrayList<>();
    /**
     * FIFO of tasks guarded by mRenderLock. The loop pops one only while no render is requested,
     * and run() cancels and clears it once stopped.
     */
    public final ArrayList<Runnable> mEventQueue = new ArrayList<>();
    /**
     * Guards mEventQueue, renderRequested, viewSizeChanged, the view size, renderMode, stopped and
     * eglCore. The loop waits on it, and each setter that can unblock the loop calls notifyAll.
     */
    public final Object mRenderLock = new Object();
    /**
     * One-shot action staged via {@link #setDestroyAction}, run on this render thread once it
     * finishes, before {@code releaseResources()}.
     */
    public final AtomicReference<Runnable> mDestroyAction = new AtomicReference<>();
    /**
     * Set after the first full frame; before that, setViewSize records the size without forcing a
     * render.
     */
    public boolean firstFrameRendered;
    public boolean renderRequested;
    public boolean presentationTimeEnabled;
    /**
     * -1 until setPresentationTime is called; passed unchanged to onFrameRendered and
     * onFrameReady.
     */
    public long presentationTime = -1;
    /**
     * Set once in run()'s teardown; after that, queueEvent and requestRender throw
     * IllegalStateException.
     */
    public boolean stopped;
    public RenderRequestMode renderMode = RenderRequestMode.CONTINUOUS;
    public RenderEngineListener listener;

    public boolean flipVertically;
    /**
     * 0 means no fixed render size; see isRenderSizeSet.
     */
    public int renderWidth;
    public int renderHeight;
    /**
     * Created on the render thread the first time a fixed render size is seen, and released in
     * run()'s teardown.
     */
    public RenderSession offscreenBuffer;
    /**
     * -1 until setViewSize supplies a size.
     */
    public int viewWidth = -1;
    public int viewHeight = -1;
    /**
     * Rebuilt only when the viewport size changes; the loop passes it to every draw.
     */
    public final float[] projectionMatrix = new float[16];
    public final float[] viewMatrix = new float[16];
    /**
     * Set by setViewSize. If it is still set after an offscreen frame, another render is requested
     * so the new size gets drawn.
     */
    public boolean viewSizeChanged;

    /**
     * Only stores state; the loop does not begin until start() runs run() on this thread.
     */
    public GLRendererThread(OesHandlerPool eglCore, String name) {
        threadName = name;
        renderGraph = new GLRenderObjManager();
        this.eglCore = eglCore;
        renderRequested = false;
        sRenderState = 0;
        // Maximum thread priority to keep frame timing steady against other work.
        setPriority(Thread.MAX_PRIORITY);
        setName(threadName);
    }

    @Override
    public void run() {
        // Holds the throwable that ended the loop, or null after a normal exit (interruption seen
        // by the loop condition, or a null handler pool).
        Throwable error = null;
        try {
            runRenderLoop();
        } catch(Throwable t) {
            error = t;
            // InterruptedException is the normal way to stop a thread blocked in
            // mRenderLock.wait(), so it is not logged as an error.
            if ( ! (t instanceof InterruptedException) )
                Log.e(threadName, "GLRenderer stopped abnormally", t);
        } finally {
            logWarning("GLRenderer Thread is finished.");
            // Notify about the thread death before tearing anything down.
            try {
                // The listener learns of the thread's end before any teardown; a failing callback
                // is only logged, so teardown still happens.
                if(null != listener) {
                    listener.onRenderError(error);
                }
            } catch (Throwable listenerErr) {
                Log.e(threadName, "GLRenderer stop callback failed", listenerErr);
            }
            // Cancel any outstanding tasks so that blocked callers are released
            synchronized(mRenderLock) {
                // stopped is set under the same lock queueEvent checks, so no task can slip in
                // after the clear. Cancelling each FutureTask wakes its caller blocked in
                // task.get() with CancellationException. Plain Runnables queued with sync=true are
                // dropped without running.
                stopped = true;
                for(Runnable task : mEventQueue) {
                    if(task instanceof RunnableFuture) {
                        ((RunnableFuture<?>)task).cancel(false);
                    }
                }
                mEventQueue.clear();
            }
            try {
                // Tear down GL resources on the render thread that owns the context.
                // A failure here is only logged.
                try {
                    // eglCore is nulled under mRenderLock so no later event can reach a stopped
                    // pool through this field.
                    synchronized (mRenderLock) {
                        if (null != eglCore) {
                            eglCore.stop();
                            eglCore = null;
                        }
                    }
                    synchronized (mTreeLock) {
                        // Destroys the root trees first, then releases any objects still tracked
                        // by renderGraph. This order means nodes reached through rootNodes are
                        // released once, via destroyRenderObjList.
                        renderGraph.destroyRenderObjList(rootNodes);
                        renderGraph.release();
                        rootNodes.clear();
                        if(null != offscreenBuffer) {
                            try {
                                // A release failure here is ignored so the field is still nulled
                                // and the rest of teardown continues.
                                offscreenBuffer.release(false);
                            } catch(Exception e) {}
                            offscreenBuffer = null;
                        }
                    }
                } catch (Throwable teardownErr) {
                    Log.e(threadName, "GLRenderer resource teardown failed", teardownErr);
                }
            } finally {
                // Always run the staged action and release the remaining resources
                runDestroyAction();
                releaseResources();
            }
        }
    }

    /**
     * Stages a one-shot action to run on this render thread once it finishes
     * (see {@link #mDestroyAction}). Replaces any previously staged action.
     */
    public void setDestroyAction(Runnable action) {
        mDestroyAction.set(action);
    }

    public void runDestroyAction() {
        // getAndSet(null) takes the action and clears the slot in one step, so the action runs at
        // most once even if this is called again. Its failures are logged, which lets
        // releaseResources() still run.
        Runnable action = mDestroyAction.getAndSet(null);
        if(null == action) {
            return;
        }
        try {
            action.run();
        } catch(Throwable err) {
            Log.e(threadName, "Before-EGL-destroy action failed", err);
        }
    }

    /**
     * Subclass hook called last on this thread, after GL objects and the handler pool are torn
     * down.
     */
    public abstract void releaseResources();

    // Only render thread access!
    public abstract void createGlContext();

    // Only render thread access!
    public final void initGlState() {
    }

    /**
     * Runs on this thread only. It returns when the thread is interrupted, or throws
     * InterruptedException if interrupted while waiting.
     */
    public final void runRenderLoop() throws InterruptedException{
        logVerbose("GLThread start");

        // The subclass must make a GL context current here; every GLES20 call below depends on it.
        createGlContext();
        initGlState();

        // enable alpha blending
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending: result = src·alpha + dst·(1 − alpha). For example, alpha 0.25
        // keeps 75% of the background.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Without a handler pool the loop never starts; run()'s finally still notifies the
        // listener with a null error and tears down.
        if (eglCore != null) {
            eglCore.fillPool();
        } else {
            logWarning("OESHandlerPool is null!");
            return;
        }

        // pre-calculate view matrix
        setupViewMatrix();

        // Size of the last viewport actually applied; starting at 0 makes the first real size
        // trigger glViewport and a projection rebuild.
        int realRenderWidth = 0;
        int realRenderHeight = 0;
        Runnable currEvent;
        while(!isInterrupted()) {
            final boolean renderSizeSet = isRenderSizeSet();

            // setRenderSize can succeed only once, so the buffer never needs resizing after this
            // one-time creation.
            if(renderSizeSet && null == offscreenBuffer) {
                // Resizing is not allowed so create now
                offscreenBuffer = new RenderSession(renderWidth, renderHeight);
            }

            currEvent = null;
            try {
                // Decides under mRenderLock between three outcomes: run one event, wait, or render
                // a frame. A pending render always wins over queued events. In CONTINUOUS mode an
                // empty queue leads straight to rendering.
                synchronized(mRenderLock) {
                    while(true) {
                        final int currRenderWidth, currRenderHeight;
                        if(! renderRequested && ! mEventQueue.isEmpty()) { // got event...
                            currEvent = mEventQueue.remove(0);
                            break; // pop up from mRenderLock loop
                        } else if (renderMode != RenderRequestMode.CONTINUOUS && ! renderRequested) {
                            // When the pool adds a handler, the loop checks again without waiting;
                            // otherwise it sleeps until a setter calls notifyAll.
                            if(eglCore.addNewHandler()) {
                                // Re-enter the while loop to process any events
                            } else {
                                // Not rendering unless somebody calls requestRender()
                                mRenderLock.wait();
                            }
                        } else {
                            // A fixed render size takes priority over the view size; see
                            // getOutputWidth.
                            if (renderSizeSet) {
                                currRenderWidth = renderWidth;
                                currRenderHeight = renderHeight;
                            } else {
                                currRenderWidth = viewWidth;
                                currRenderHeight = viewHeight;
                            }

                            // The frustum is fixed at left −1, right 1, bottom −1, top 1, near
                            // 1.9999, far 10. The plane z=0 is 2 units away, so it spans ±2/1.9999
                            // ≈ ±1.00005 and a quad from −1 to 1 fills the viewport. The width and
                            // height do not change the frustum.
                            if(realRenderWidth != currRenderWidth || realRenderHeight != currRenderHeight) {
                                logVerbose("glViewport(%d, %d)", currRenderWidth, currRenderHeight);

                                GLES20.glViewport(0, 0, currRenderWidth, currRenderHeight);
                                realRenderWidth = currRenderWidth;
                                realRenderHeight = currRenderHeight;

                                float top, bottom;
                                float nearZ = 1.9999f;
                                float farZ = 10.0f;
                                top = 1f;
                                bottom = -top;
                                setupProjectionMatrix(realRenderWidth, realRenderHeight, bottom, top, nearZ, farZ);
                            }

                            // Once it is handled, the renderRequested flag is cleared
                            viewSizeChanged = false;
                            renderRequested = false;
                            break;
                        }
                    }
                }

                // Process event (Runnable)
                if(currEvent != null) {
                    // Events run outside mRenderLock so callers can queue more work without
                    // blocking. continue goes back to re-check the queue and the render flags.
                    currEvent.run();
                    continue;
                }

                // Frame cost is measured in whole milliseconds. For example, 16,700,000 ns becomes
                // 16.
                final long startTime = System.nanoTime();

                // Prepare OesFrameHandlers
                textureStates.clear();
                // Hold mTreeLock while traversing rootNodes so it cannot change mid-traversal
                synchronized (mTreeLock) {
                    // A frame is drawn only when the first root is prepared. Otherwise the frame's
                    // cost is reported and the loop starts over; in CONTINUOUS mode it comes
                    // straight back and checks again.
                    if (rootNodes.isEmpty() || !rootNodes.get(0).isPrepared()) {
                        logWarning("Render: currRenderers is not ready");
                        final long renderFrameCost = (System.nanoTime() - startTime) / 1000000;
                        if (null != listener) {
                            listener.onFrameCost(renderFrameCost);
                        }
                        continue;
                    }

                    // Subclass hook run before drawing, while mTreeLock is held.
                    onBeforeDraw();

                    // render to offscreen buffer on current opengl context
                    if ( renderSizeSet ) {
                        logVerbose("glViewport(%d, %d) (RSP)", realRenderWidth, realRenderHeight);
                        // With a fixed render size the viewport is set to that size and the
                        // offscreen buffer is flushed before the clear and the draw passes.
                        GLES20.glViewport(0, 0, realRenderWidth, realRenderHeight);
                        offscreenBuffer.flush();
                    }

                    // Clear the screen before drawing
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                    // The three passes must run in this order. resizeNode calls predraw on every
                    // node; drawNode marks each node it draws and skips marked ones;
                    // finishRenderNode clears the marks so the next frame draws them again.
                    final int resizeWidth = realRenderWidth;
                    final int resizeHeight = realRenderHeight;

                    for(GLRenderObj ro : rootNodes) {
                        resizeNode(ro, resizeWidth, resizeHeight);
                    }
                    for(GLRenderObj ro : rootNodes) {
                        drawRootNode(ro, projectionMatrix);
                    }

                    // reset the per-frame drawn state
                    for(GLRenderObj ro : rootNodes) {
                        finishRenderNode(ro);
                    }

                    // render offscreen buffer to screen
                    // must come after drawFrame(roots, ...)
                    if (renderSizeSet) {
                        // Rendering the offscreen buffer and checking viewSizeChanged share
                        // mRenderLock with setViewSize, so a resize during the draw is either seen
                        // here or arrives after this check.
                        synchronized(mRenderLock) {
                            offscreenBuffer.render();
                            if (viewSizeChanged) {
                                renderRequested = true;
                                viewSizeChanged = false;
                            }
                        }
                    }

                    // this is drawFrame event listener
                    onDrawFrame();
                }

                // Release texture if needed
                if(shouldUpdateTextures()){
                    // The raw map is cast back to the types that recordTextureState puts into it.
                    for(Map.Entry<OesFrameHandler, OesFrameHandler.PendingFrame> e : (Set<Map.Entry<OesFrameHandler, OesFrameHandler.PendingFrame>>)textureStates.entrySet()) {
                        e.getKey().onFrameRendered(e.getValue(), presentationTime);
                    }
                }
                textureStates.clear();
                if(null != listener) {
                    // Sent on each drawn frame, whether or not pending frames were returned to
                    // their handlers.
                    listener.onFrameReady(realRenderWidth, realRenderHeight, presentationTime);
                }

                if(! firstFrameRendered) {
                    firstFrameRendered = true;
                    if(null != listener) {
                        listener.onFirstFrame();
                    }
                }

                final long renderFrameCost = (System.nanoTime() - startTime) / 1000000;

                logVerbose("COST drawFrame:%d", renderFrameCost);

                if(null != listener) {
                    listener.onFrameCost(renderFrameCost);
                }
            } catch (GlException glErr) {
                // A GL error abandons only this frame: pending states are dropped, the error is
                // reported, the listener gets a cost of −1, and the loop goes on.
                textureStates.clear();
                ErrorHandler.reportError(ErrorHandler.createError(ErrorHandler.MediaErrorCode.MEDIA_ERROR_OPEN_GL,
                        ErrorHandler.ExtraType.EXTRA_NONE, glErr.getLocalizedMessage(), glErr));
                if(null != listener) {
                    listener.onFrameCost(-1);
                }
            }
        }

        logVerbose("GLThread end");
    }

    public void onBeforeDraw() {
    }

    public void onDrawFrame() {
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    /**
     * Fixed render size if set, else view size. For example, render size 0×0 with view 720×1280
     * gives 720 here.
     */
    public int getOutputWidth() {
        return isRenderSizeSet() ? renderWidth : viewWidth;
    }

    public int getOutputHeight() {
        return isRenderSizeSet() ? renderHeight : viewHeight;
    }

    /**
     * Only the bounds and depth range affect the matrix; left and right are always −1 and 1, and
     * srcWidth and srcHeight are unused.
     */
    public final void setupProjectionMatrix(int srcWidth, int srcHeight, float bottom, float top, float nearZ, float farZ) {
        logVerbose("setupProjectionMatrix");
        Matrix.frustumM(projectionMatrix, 0/*offset*/,
                -1f, 1f, /* left, right */
                bottom, top,
                nearZ, farZ);
    }

    /**
     * Copies the shared default so it is never modified, then mirrors y with scale (1, −1, 1) when
     * flipVertically is set.
     */
    public final void setupViewMatrix() {
        logVerbose("setupViewMatrix");
        System.arraycopy(DEFAULT_VIEW_MATRIX, 0, viewMatrix, 0, viewMatrix.length);
        if (flipVertically) {// y up is positive
            Matrix.scaleM(viewMatrix, 0, 1, -1, 1);
        }
    }

    /**
     * Child subtrees draw with the unflipped default view matrix; only the root uses viewMatrix,
     * so a vertical flip applies once, to the final output.
     */
    public final void drawRootNode(GLRenderObj rootNode, float[] projectionMatrix) {
        logDebug("drawFrame(p) %s, in", rootNode.getEffect().getName());
        drawChildNodes(rootNode, projectionMatrix, DEFAULT_VIEW_MATRIX);
        drawNode(rootNode, projectionMatrix, viewMatrix);
        logDebug("drawFrame(p) %s, done", rootNode.getEffect().getName());
    }

    /**
     * Draws a subtree depth first, children before parent, passing the same matrices down.
     */
    public final void drawNodeWithMatrices(GLRenderObj renderObj, float[] projectionMatrix, float[] viewMatrix) {
        logDebug("drawFrame(pv) %s, in", renderObj.getEffect().getName());
        drawChildNodes(renderObj, projectionMatrix, viewMatrix);
        drawNode(renderObj, projectionMatrix, viewMatrix);
        logDebug("drawFrame(pv) %s, done", renderObj.getEffect().getName());
    }

    public final void drawNode(GLRenderObj ro, float[] projectionMatrix, float[] viewMatrix) {
        // isFlipY serves as the per-frame "already drawn" mark: set at the end of this method and
        // cleared by finishRenderNode. A node reached twice in one frame therefore draws once, and
        // disabled nodes never draw.
        if(! ro.isEnabled() || ro.isFlipY()) {
            logWarning("drawFrame: Disabled!");
            return;
        }

        // render setting ...
        GLRenderObj.RenderTarget rMode;
        // RENDER_TO_PARENT is resolved by walking up to the first ancestor with a concrete target;
        // see resolveRenderMode.
        if(ro.getRenderTarget().equals(GLRenderObj.RenderTarget.RENDER_TO_PARENT)) {
            // a sub effect rendering to PARENT takes the mode of its parent
            rMode = resolveRenderMode(ro);
        } else {
            rMode = ro.getRenderTarget();
        }
        boolean doesRenderToFBO = rMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO);
        logDebug("drawThisFrame %s, in, mode %s", ro.getEffect().getName(), rMode);
        logInfo("projectionMatrix: %s", formatMatrix(projectionMatrix));
        logInfo("viewMatrix: %s", formatMatrix(viewMatrix));


        ArrayList<OesFrameHandler> fboHandlers = ro.getMediaHandlers(false, true);
        ArrayList<OesFrameHandler> oesHandlers = ro.getMediaHandlers(true, false);

        int idx = 0;
        // Insertion order fixes the order of texLabels and texIds: handler textures first, then
        // sub-object outputs. A repeated label keeps its first position but takes the later id.
        Map<String, Integer> texLabelAndId = new LinkedHashMap<>(); // use LinkedHashMap to keep insertion ordering
        for(OesFrameHandler fboHandler : fboHandlers) {
            // FBO-backed handlers refresh their pixel data before their texture id is read.
            if (fboHandler instanceof FboOesFrameHandler) {
                ((FboOesFrameHandler) fboHandler).updatePixelData();
            }
            texLabelAndId.put(fboHandler.getLabel(), fboHandler.getOutputTextureId());
        }

        // sub render objects provide further textures
        for(int i = 0; i < ro.getSubRenderObjs().size(); ++i) {
            GLRenderObj subRo = ro.getSubRenderObjs().get(i);
            if(! subRo.isEnabled()) {
                subRo = getEnabledSubRendererObj(subRo);
                if (null == subRo) {
                    continue;
                }
            }
            texLabelAndId.put(subRo.getTextureName(), subRo.getOutputTexId());
        }

        // Flattens the map into parallel arrays in insertion order, so texLabels[i] names
        // texIds[i].
        int textCount = texLabelAndId.size();
        String texLabels[] = new String[textCount];
        int texIds[] = new int[textCount];
        idx = 0;
        for(String label : texLabelAndId.keySet()) {
            texLabels[idx] = label;
            texIds[idx] = texLabelAndId.get(label);
            idx++;
        }

        // OES textures go in separate parallel arrays in handler list order.
        int oesTextCount = oesHandlers.size();
        String texOesLabels[] = new String[oesTextCount];
        int texOesIds[] = new int[oesTextCount];
        for(idx = 0; idx < oesTextCount; ++idx) {
            OesFrameHandler oesHandler = oesHandlers.get(idx);
            texOesLabels[idx] = oesHandler.getLabel();
            texOesIds[idx] = oesHandler.getOutputTextureId();
        }

        // Record pending frames so they can be released after rendering
        for (OesFrameHandler handler : oesHandlers) {
            recordTextureState(handler);
        }
        // An FBO handler is recorded only if its id still sits under its label. For example, a
        // handler "tex0" with id 5 followed by a sub object "tex0" with id 9 leaves 9 in the map,
        // so the handler is not recorded.
        for(OesFrameHandler handler : fboHandlers){
            Integer id = texLabelAndId.get(handler.getLabel());
            if (id != null && id == handler.getOutputTextureId()) {
                recordTextureState(handler);
            }
        }

        ro.draw(doesRenderToFBO, texOesLabels, texOesIds, texLabels, texIds, projectionMatrix, viewMatrix);

        // process single FB RenderObjects if any
        for(GLRenderObj roSSFB : ro.getSingleFBRenderObjs()) {
            drawNodeWithMatrices(roSSFB, projectionMatrix, viewMatrix);
        }

        logVerbose("drawThisFrame %s, done", ro.getEffect().getName());

        // Marks the node as drawn for this frame; finishRenderNode clears the mark.
        ro.setFlipY(true);
    }

    public final String formatMatrix(float[] matrix) {
        return null;
    }

    /**
     *  Records the handler's pending frame state, if any.
     */
    public final void recordTextureState(OesFrameHandler handler) {
        OesFrameHandler.PendingFrame state = handler.getPendingFrame();
        if(null != state){
            textureStates.put(handler, state);
        }
    }

    public final void drawChildNodes(GLRenderObj renderObj, float[] projectionMatrix, float[] viewMatrix) {
        for (GLRenderObj subRo : renderObj.getSubRenderObjs()) {
            drawNodeWithMatrices(subRo, projectionMatrix, viewMatrix);
        }
    }

    /**
     * Follows only the first child at each level and returns the first enabled one, or null when
     * the chain ends. For example, A disabled → first child B disabled → B's first child C enabled
     * returns C.
     */
    public final GLRenderObj getEnabledSubRendererObj(GLRenderObj renderObj) {
        GLRenderObj rtn = null;
        for (GLRenderObj subRO : renderObj.getSubRenderObjs()) {
            rtn = subRO;
            break;
        }
        if(null != rtn) {
            if(! rtn.isEnabled()) {
                rtn = getEnabledSubRendererObj(rtn);
            }
        } else {
            logWarning("getEnabledSubRendererObj: s=%d,e=%d,n=%s",
                    renderObj.getStartTime(), renderObj.getEndTime(),
                    renderObj.getEffect().getName());
        }
        return rtn;
    }

    /**
     * Returns the first non-PARENT target among the ancestors. A node with no parent falls back to
     * RENDER_TO_SCREEN.
     */
    public final GLRenderObj.RenderTarget resolveRenderMode(GLRenderObj renderObj) {
        if (renderObj.getParent() == null) {
            logWarning("getParentROMode: null ParentRO");
            return GLRenderObj.RenderTarget.RENDER_TO_SCREEN;
        }
        GLRenderObj.RenderTarget ro = renderObj.getParent().getRenderTarget();
        if(ro.equals(GLRenderObj.RenderTarget.RENDER_TO_PARENT)) {
            // get parent's parent ro
            ro = resolveRenderMode(renderObj.getParent());
        }
        return ro;
    }

    /**
     * Calls predraw in pre-order over sub objects only; single-FB objects are not visited by this
     * pass.
     */
    public final void resizeNode(GLRenderObj renderObj, int width, int height) {
        renderObj.predraw(width, height);
        for(GLRenderObj subRenderObj : renderObj.getSubRenderObjs()){
            resizeNode(subRenderObj, width, height);
        }
    }

    /**
     * Clears the drawn mark on the node, its sub objects and its single-FB objects, covering
     * everything drawNode may have marked.
     */
    public final void finishRenderNode(GLRenderObj renderObj) {
        renderObj.setFlipY(false);

        for(GLRenderObj child : renderObj.getSubRenderObjs()) {
            finishRenderNode(child);
        }

        ArrayList<GLRenderObj> singleFboRO = renderObj.getSingleFBRenderObjs();
        for(GLRenderObj roSSFB : singleFboRO) {
            finishRenderNode(roSSFB);
        }
    }

    public boolean isRenderSizeSet() {
        // Both sides must be positive. For example, 0×720 counts as unset, and the view size is
        // used instead.
        return (renderWidth > 0 && renderHeight > 0);
    }

    @Override
    public GLRenderObj create(Effect effect) {
        return renderGraph.createRenderObj(effect);
    }

    /**
     * Overridable log hooks that do nothing here; arguments at call sites are still evaluated.
     */
    public void logDebug(String fmt, Object... args) {
        // NOOP
    }

    // Normal log
    public void logInfo(String fmt, Object... args) {
        // NOOP
    }

    // Critical log
    public void logWarning(String fmt, Object... args) {
        // NOOP
    }

    public void logVerbose(String fmt, Object... args) {
        // NOOP
    }

    /**
     * CONTINUOUS renders whenever no event is pending; ON_DEMAND renders only after requestRender
     * or another setter sets renderRequested.
     */
    public enum RenderRequestMode {
        CONTINUOUS,
        ON_DEMAND
    }

    /**
     * Every callback is invoked on the render thread.
     */
    public interface RenderEngineListener {
        // Called with the cost of each render pass in milliseconds, or -1 after a GL error
        void onFrameCost(long millisec);

        // Called once after the first frame has been drawn
        void onFirstFrame();

        // Called after each frame has been drawn
        void onFrameReady(int width, int height, long presentationTimeUs);

        // Called when the render thread finishes, with the error that stopped it if any
        void onRenderError(Throwable err);
    }

    // set view size by glviewport
    public void setViewSize(int width, int height) {
        // Negative sizes are rejected; zero is allowed.
        if(width < 0 || height < 0) {
            throw new IllegalArgumentException("width or height must not less than 0");
        }
        logVerbose("setViewSize (%d,%d)", width, height);
        synchronized(mRenderLock) {
            // Acts only on a real change. A render is forced only after the first frame, but
            // viewSizeChanged is always set, and notifyAll wakes a waiting loop to re-check.
            if(viewWidth != width || viewHeight != height) {
                viewWidth = width;
                viewHeight = height;
                if(firstFrameRendered) {
                    renderRequested = true;
                }
                viewSizeChanged = true;
                mRenderLock.notifyAll();
            }
        }
    }

    public void setFlipVertically(boolean flipVertically) {
        // default is NOT flipVertically
        this.flipVertically = flipVertically;
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
    }

    public void setSurface(Surface surface) {
    }

    /**
     * Replaces the roots under mTreeLock so the loop never sees a half-updated list; null just
     * clears it.
     */
    public void setRootNodes(List<GLRenderObj> roList) {
        synchronized (mTreeLock) {
            rootNodes.clear();
            if(null != roList) {
                rootNodes.addAll(roList);
            }
        }
    }

    public void requestRender() {
        logVerbose("requestRender");
        synchronized(mRenderLock) {
            if(stopped) {
                // Throws once the thread has finished; otherwise it wakes the loop even in
                // ON_DEMAND mode.
                throw new IllegalStateException("GL renderer has stopped");
            }
            renderRequested = true;
            mRenderLock.notifyAll();
        }
    }

    public void setListener(RenderEngineListener listener) {
        logVerbose("setGLRenderEngineListener");
        this.listener = listener;
    }

    public void setRenderMode(RenderRequestMode renderMode) {
        logVerbose("setRenderMode: renderMode=%s", renderMode);
        synchronized(mRenderLock) {
            // Notifying lets a loop blocked in ON_DEMAND wake and re-check under the new mode.
            this.renderMode = renderMode;
            mRenderLock.notifyAll();
        }
    }

    public abstract void setEglContext(EGLContext eglContext);

    /**
     * Sets a fixed render size. The render size can be set only once.
     *
     * @param width in pixels
     * @param height in pixels
     */
    public void setRenderSize(int width, int height) {
        // Only one successful call is allowed. A call with a non-positive side leaves the size
        // unset, so another call may follow.
        if(isRenderSizeSet()) {
            throw new IllegalStateException("setRenderSize() can be called only once.");
        }

        renderWidth = width;
        renderHeight = height;
        logVerbose("setRenderSize: %dx%d", renderWidth, renderHeight);
    }

    public void setPresentationTimeEnabled(boolean enabled) {
        logVerbose("EnablePresentationTime");
        presentationTimeEnabled = enabled;
    }

    public void setPresentationTime(long presentationTimeUsec) {
        logVerbose("setPresentationTime");
        presentationTime = presentationTimeUsec;
    }

    public void initRenderers(final List<GLRenderObj> objs, final boolean sync) {
        logVerbose("initGLRendererObjList");

        // The output size is read when the event runs on the render thread, not when it is queued.
        // sync is passed both to queueEvent and as initRenderObjList's async flag.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                long start = System.nanoTime();
                logVerbose("initGLRendererObjList: do event");
                renderGraph.initRenderObjList(objs, getOutputWidth(), getOutputHeight(), sync);
                logVerbose("initGLRendererObjList, cost %d", System.nanoTime() - start);
            }
        },sync);
    }

    public void prepareRenderObjList(final List<GLRenderObj> objs, final long startTime, final long endTime,
                                     final boolean seeking, final boolean forced, final boolean sync,
                                     final boolean preview) {
        logVerbose("prepareGLRenderObjList");

        // Runs on the render thread; the output size is likewise read when the event runs.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                long start = System.nanoTime();
                logVerbose("prepareGLRenderObjList: do event");
                renderGraph.prepareRenderObjList(objs, startTime, endTime, seeking, forced,
                        getOutputWidth(), getOutputHeight(), preview);
                logVerbose("prepareGLRenderObjList, cost %d", System.nanoTime() - start);
            }
        },sync);
    }

    public void destroyRenderObjects(final List<GLRenderObj> objs, final boolean sync) {
        logVerbose("destroyGLRendererObjList");

        queueEvent(new Runnable() {
            @Override
            public void run() {
                logVerbose("destroyGLRendererObjList: do event");
                // The destruction touches the lists that the render loop iterates under
                // mTreeLock, so hold it to avoid mutating them mid-traversal.
                synchronized (mTreeLock) {
                    renderGraph.destroyRenderObjList(objs);
                    for(GLRenderObj ro : objs) {
                        rootNodes.remove(ro);
                    }
                }
            }
        },sync);
    }

    public void releaseOesTexture(final OesFrameHandler handler, final boolean sync) {
        logVerbose("releaseOESHandler");

        queueEvent(new Runnable() {
            @Override
            public void run() {
                logVerbose("releaseOESHandler: do event");
                // eglCore is read when the event runs, on the render thread that owns the pool.
                eglCore.discard(handler);
            }
        },sync);
    }

    /**
     * With sync=false, a call from the render thread runs inline, so the thread never waits on
     * itself. From any other thread the event is wrapped in a FutureTask and the caller blocks
     * until it has run, rethrowing its failure. With sync=true the event is queued and this
     * returns at once.
     */
    public void queueEvent(Runnable event, boolean sync) {
        logVerbose("queueEvent: Runnable=%s", event);

        if(event == null) {
            throw new IllegalArgumentException("runnable must not be null");
        }
        if(!sync && Thread.currentThread() == this) {
            event.run();
            return;
        }

        FutureTask<Void> task = null;
        if(!sync) {
            task = new FutureTask<>(event, null);
            event = task;
        }
        // The stopped check and the add share mRenderLock with run()'s cancel-and-clear, so a task
        // is either cancelled there or refused here.
        synchronized(mRenderLock) {
            if(stopped) {
                throw new IllegalStateException("GL renderer has stopped");
            }
            mEventQueue.add(event);
            mRenderLock.notifyAll();
        }
        if(sync) {
            return;
        }
        // If running on the GL thread, we have already detected this case
        // and run the task inline above
        boolean interrupted = false;
        // An interrupt does not abandon the wait; the flag is restored in finally after the task
        // completes.
        try {
            while(true) {
                try {
                    task.get();
                    return;
                } catch(InterruptedException e) {
                    interrupted = true;
                } catch(ExecutionException e) {
                    // RuntimeExceptions and Errors from the task are rethrown as they are; other
                    // causes are wrapped in IllegalStateException.
                    Throwable guestThrowable = e.getCause();
                    if(guestThrowable instanceof RuntimeException) {
                        // Rethrow task exception in thread that queued
                        throw (RuntimeException)guestThrowable;
                    } else if(guestThrowable instanceof Error) {
                        // Rethrow task exception in thread that queued
                        throw (Error)guestThrowable;
                    } else {
                        // Wrap checked exceptions
                        throw new IllegalStateException("GL task failed", guestThrowable);
                    }
                } catch(CancellationException e) {
                    // The task was cancelled by run()'s teardown before it could execute.
                    throw new IllegalStateException("GL renderer stopped before executing task", e);
                }
            }
        } finally {
            if(interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public abstract boolean shouldUpdateTextures();

    public abstract void captureFrameToFile(Bitmap.CompressFormat format, String filePath) throws IOException;

    // RenderState
    public static synchronized void setRenderState(int state) {
        sRenderState = state;
    }

    public static synchronized int getRenderState() {
        return sRenderState;
    }

    public void uploadBitmapTexture(final Bitmap bmp, final int texID, final boolean sync, final Runnable onDone) {
        logVerbose("uploadTexture2D");
        // With sync=true the upload and onDone run later on the render thread, without waiting
        // here. With sync=false they run on the calling thread, which must have a current GL
        // context.
        if (sync) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    loadBitmapToTexture(bmp, texID);
                    onDone.run();
                }
            }, sync);
        } else {
            loadBitmapToTexture(bmp, texID);
            onDone.run();
        }
    }

    public final void loadBitmapToTexture(Bitmap bmp, int target) {
        // A null bitmap with a valid id does nothing; id 0 (GL_NONE) skips the upload and then
        // throws.
        if(target != GLES20.GL_NONE && null != bmp) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, target);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            // Clamp to edge instead of wrapping
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // Load the bitmap into the bound texture.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bmp, 0);
            checkGlError("load bitmap texImage2D");
        }

        if(target == GLES20.GL_NONE) {
            throw new RuntimeException("Error loading texture.");
        }
    }

    public static void checkGlError(String fmt, Object... args) {
        // Reads one pending GL error flag; the message is formatted only when an error is present.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR)
        {
            String msg = String.format(Locale.US, fmt, args);
            throw new GlException(msg, error);
        }
    }

    /**
     * The render graph's objects: builds each effect's node with its handler (the effect's own
     * foreign class when the catalogue names one) and runs init, prepare and release over a node
     * list and every node hanging under it.
     */
    public static class GLRenderObjManager {
        /**
         * Guarded by its own monitor, since create() can be called from threads other than the
         * render thread.
         */
        public final List<GLRenderObj> created = new ArrayList<>();

        public GLRenderObj createRenderObj(Effect effect) {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("mGLFX", effect);
            // The effect is passed to the handler under the "mGLFX" key; a foreign handler is
            // chosen when the effect names a foreign class.
            GLRenderHandlerBase handler = effect.getForeignClass() != null
                    ? new GLRenderHandlerForeign(params) : new GLRenderHandler(params);
            GLRenderObj renderObj = new GLRenderObj(effect, handler);
            synchronized (created) {
                created.add(renderObj);
            }
            return renderObj;
        }

        /**
         * Initialises each node before its sub objects, then its single-FB objects.
         */
        public void initRenderObjList(List<GLRenderObj> objs, int width, int height, boolean async) {
            for (GLRenderObj ro : objs) {
                ro.init(width, height, async);
                initRenderObjList(ro.getSubRenderObjs(), width, height, async);
                initRenderObjList(ro.getSingleFBRenderObjs(), width, height, async);
            }
        }

        /**
         * Each node is enabled for the frame at startTime when its own span holds it, and its
         * handler gets its progress there.
         */
        public void prepareRenderObjList(List<GLRenderObj> objs, long startTime, long endTime, boolean seeking,
                                         boolean forced, int width, int height, boolean preview) {
            // Each node gets only startTime; the other arguments are passed down the tree
            // unchanged.
            for (GLRenderObj ro : objs) {
                ro.prepare(startTime);
                prepareRenderObjList(ro.getSubRenderObjs(), startTime, endTime, seeking, forced, width, height, preview);
                prepareRenderObjList(ro.getSingleFBRenderObjs(), startTime, endTime, seeking, forced, width, height, preview);
            }
        }

        public void destroyRenderObjList(List<GLRenderObj> objs) {
            for (GLRenderObj ro : objs) {
                // Post-order: subtrees are destroyed before their parent. remove() succeeds only
                // for objects still tracked, so each is released at most once and untracked nodes
                // are skipped.
                destroyRenderObjList(ro.getSubRenderObjs());
                destroyRenderObjList(ro.getSingleFBRenderObjs());
                synchronized (created) {
                    if (created.remove(ro)) {
                        ro.release();
                    }
                }
            }
        }

        public void release() {
            // Releases every object still tracked and empties the list; run() calls it after
            // destroying the root trees.
            synchronized (created) {
                for (GLRenderObj ro : created) {
                    ro.release();
                }
                created.clear();
            }
        }
    }
}
