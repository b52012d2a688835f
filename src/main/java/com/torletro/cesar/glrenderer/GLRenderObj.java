/*
 * Holds one node of a render graph and passes its lifecycle to a GLRenderHandlerBase through
 * string-keyed parameter maps. init sends the view size and async flag, prepare sends the time and
 * span, predraw sends the draw size, and draw sends the texture name and ID lists and the
 * matrices. prepare decides from timeUs whether the node is enabled and sets progress, and predraw
 * hands that progress to the listener, so prepare runs first within a frame. Adding a child sets
 * the child's parent link. The handler is reference counted, and a node takes a hold in its
 * constructor and gives it back in release.
 */
package com.torletro.cesar.glrenderer;

import android.graphics.RectF;

import app.media3.FrameCallback;
import cesar.params.Effect;
import cesar.params.FboOesFrameHandler;
import cesar.params.FloatParam;
import cesar.params.OesFrameHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One node of the render graph: an effect's handler with its time span, its input textures (media
 * handlers and sub objects drawn first into their FBOs) and where it draws to.
 */
public class GLRenderObj {

    public enum RenderTarget {
        RENDER_TO_FBO,
        RENDER_TO_SCREEN,
        /** Draws into whatever its parent has bound. */
        RENDER_TO_PARENT
    }

    public final Effect effect;
    public final GLRenderHandlerBase handler;
    public GLRenderObj parent;
    public final ArrayList<GLRenderObj> subRenderObjs = new ArrayList<>();
    public final ArrayList<GLRenderObj> singleFBRenderObjs = new ArrayList<>();
    public final ArrayList<OesFrameHandler> mediaHandlers = new ArrayList<>();
    public RenderTarget renderTarget = RenderTarget.RENDER_TO_SCREEN;
    public String textureName;
    public long startTime;
    public long endTime;
    public boolean enabled = true;
    public boolean prepared;
    public boolean flipY;
    /** The progress range the handler maps this node's span onto (a transition's cut held at 0 or 1 stays still). */
    public float progressStart = 0f;
    public float progressEnd = 1f;
    /**
     * Fraction of the span reached at the last prepare, from 0 to 1; it keeps its last value while
     * the node is disabled.
     */
    public float progress;
    /** Told the draw size and progress of each frame before the node draws (a title's glyph layout). */
    public FrameCallback listener;

    public GLRenderObj(Effect effect, GLRenderHandlerBase handler) {
        this.effect = effect;
        this.handler = handler;
        // Takes a hold on the handler so that another node's release cannot free it while this
        // node still uses it.
        handler.incRefCount();
    }

    public Effect getEffect() {
        return effect;
    }

    public GLRenderObj getParent() {
        return parent;
    }

    public ArrayList<GLRenderObj> getSubRenderObjs() {
        return subRenderObjs;
    }

    public void addSubRenderObj(GLRenderObj child) {
        child.parent = this;
        subRenderObjs.add(child);
    }

    public ArrayList<GLRenderObj> getSingleFBRenderObjs() {
        return singleFBRenderObjs;
    }

    public void addSingleFBRenderObj(GLRenderObj child) {
        child.parent = this;
        singleFBRenderObjs.add(child);
    }

    public void addMediaHandler(OesFrameHandler mediaHandler) {
        mediaHandlers.add(mediaHandler);
    }

    /**
     * The media inputs of one kind: still pictures (FBO handlers) or decoder surfaces (OES).
     */
    public ArrayList<OesFrameHandler> getMediaHandlers(boolean oes, boolean fbo) {
        ArrayList<OesFrameHandler> list = new ArrayList<>();
        for (OesFrameHandler mediaHandler : mediaHandlers) {
            // A handler counts as FBO if it is an FboOesFrameHandler or reports
            // usesFrameBufferTexture. With both flags true every handler is returned, and with
            // both false the list is empty.
            boolean isFbo = mediaHandler instanceof FboOesFrameHandler || mediaHandler.usesFrameBufferTexture();
            if (isFbo ? fbo : oes) {
                list.add(mediaHandler);
            }
        }
        return list;
    }

    public RenderTarget getRenderTarget() {
        return renderTarget;
    }

    public void setRenderTarget(RenderTarget renderTarget) {
        this.renderTarget = renderTarget;
    }

    public String getTextureName() {
        return textureName;
    }

    public void setTextureName(String textureName) {
        this.textureName = textureName;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isFlipY() {
        return flipY;
    }

    public void setFlipY(boolean flipY) {
        this.flipY = flipY;
    }

    public void setOESInput(boolean oesInput) {
        handler.setIsOESInput(oesInput);
    }

    public void setBlendFactors(float progressStart, float progressEnd) {
        this.progressStart = progressStart;
        this.progressEnd = progressEnd;
    }

    public void setListener(FrameCallback listener) {
        this.listener = listener;
    }

    /** The media's texture crop changed: the crop uniforms take the new rectangle and the handler rereads them. */
    public void updateCrop(RectF crop) {
        // RectF width and height give a size, so the uniforms hold origin plus size rather than
        // right and bottom; for example left 0.1 and right 0.6 give cropWidth 0.5.
        float[] values = {crop.left, crop.top, crop.width(), crop.height()};
        String[] names = {"cropLeft", "cropTop", "cropWidth", "cropHeight"};
        for (int i = 0; i < names.length; i++) {
            // Parameters that are absent or are not a FloatParam are skipped, so an effect without
            // crop uniforms ignores the rectangle, and the handler is still told to reread.
            if (effect.getParameter(names[i]) instanceof FloatParam) {
                ((FloatParam) effect.getParameter(names[i])).setValue(values[i]);
            }
        }
        handler.updateCrop();
    }

    public ShapeList getShapeModifier() {
        return handler.asShapeModifier();
    }

    public int getOutputTexId() {
        return handler.getOutFBTexID();
    }

    public void init(int viewWidth, int viewHeight, boolean async) {
        Map<String, Object> params = new HashMap<>();
        params.put("viewWidth", viewWidth);
        params.put("viewHeight", viewHeight);
        params.put("async", async);
        handler.init(params);
    }

    /**
     * Enables the node when timeUs lies in its span and hands the handler its progress there.
     */
    public void prepare(long timeUs) {
        // The span is inclusive at both ends. Outside it the handler is not prepared at all, yet
        // prepared still becomes true.
        enabled = timeUs >= startTime && timeUs <= endTime;
        if (enabled) {
            // A zero-length span gives progress 0 instead of dividing by zero; for example start
            // 1000, end 3000 and time 2500 give 1500 / 2000 = 0.75.
            progress = endTime > startTime ? (float) (timeUs - startTime) / (endTime - startTime) : 0f;
            Map<String, Object> params = new HashMap<>();
            params.put("timeUs", timeUs);
            params.put("startTime", startTime);
            params.put("endTime", endTime);
            params.put("progressStart", progressStart);
            params.put("progressEnd", progressEnd);
            handler.prepare(params);
        }
        prepared = true;
    }

    public void predraw(int width, int height) {
        // The listener is only told while the node is enabled and receives the progress from the
        // last prepare; the handler's predraw runs either way.
        if (listener != null && enabled) listener.onFrame(width, height, this, progress);
        handler.predrawRenderObj(width, height);
    }

    public void draw(boolean renderToFBO, String[] oesNames, int[] oesTexIds, String[] fboNames, int[] fboTexIds,
                     float[] projectionMatrix, float[] viewMatrix) {
        // RENDER_TO_PARENT is kept whatever the flag says; otherwise renderToFBO picks FBO or
        // screen. The mode reaches the handler as its enum name.
        RenderTarget mode = renderTarget == RenderTarget.RENDER_TO_PARENT ? renderTarget
                : renderToFBO ? RenderTarget.RENDER_TO_FBO : RenderTarget.RENDER_TO_SCREEN;
        Map<String, Object> params = new HashMap<>();
        params.put("renderToFBO", renderToFBO);
        params.put("renderMode", mode.toString());
        params.put("oesNameList", oesNames);
        params.put("oesTexIDList", oesTexIds);
        params.put("fboNameList", fboNames);
        params.put("fboTexIDList", fboTexIds);
        params.put("projectionMatrix", projectionMatrix);
        params.put("viewMatrix", viewMatrix);
        handler.drawRenderObj(params);
    }

    /**
     * Drops this node's hold on its handler; the last holder releases its GL objects.
     */
    public void release() {
        // Only the node that brings the count to zero frees the handler's GL objects. prepared is
        // cleared in both cases, so isPrepared reads false afterwards.
        if (handler.decRefCount() == 0) {
            handler.release();
        }
        prepared = false;
    }
}
