/*
 * Draws a transition as the same kind of six-panel slab, but with three motion styles chosen by a
 * type index. init builds the frustum, reads the type and bakes six panel placements in the order
 * drawRenderObj draws them by index. prepare runs per frame, mapping clip time to progress and
 * building mWorldMatrix for the chosen style. drawRenderObj uploads that matrix with the frustum
 * and the caller's view matrix, then draws the panels with per-panel texture indices. init must
 * run first, and prepare before each draw.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import app.log.ValueDefaults;

import android.opengl.GLES20;
import android.opengl.Matrix;

import cesar.params.FloatParam;
import cesar.params.SelectionParam;
import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.QuadRenderer;
import com.torletro.cesar.glrenderer.Plane;

import java.util.Map;
import java.util.Set;

public class FlipTwo extends GLRenderHandler {
    /**
     * Half the slab's depth: front and back panels are offset by it in z, edge panels are squeezed
     * to it, and prepare subtracts it so the front panel rests at z = 0.
     */
    protected float mHalfThinkness = 0.2f;

    /**
     * Perspective frustum from init, sent as u_PMatrix.
     */
    protected float[] localProjectionMatrix = new float[16];
    /**
     * Rebuilt from identity on each prepare and sent as u_WMatrix.
     */
    protected float[] mWorldMatrix = new float[16];

    /**
     * Motion style from the type parameter: 0 a tumble, 1 an orbit with a flip about x, 2 an eased
     * deep tumble. It also picks the back panel's turn axis.
     */
    protected int mType;

    public FlipTwo(Map<String, Object> param) {
        super(param);
    }

    @Override
    public void drawRenderObj(Map<String, Object> param) {
        boolean isToFBO = ValueDefaults.booleanOrDefault((Boolean) param.get("renderToFBO"));
        String[] oesNameList = (String[]) param.get("oesNameList");
        int[] oesTexIDList = (int[]) param.get("oesTexIDList");
        String[] fboNameList = (String[]) param.get("fboNameList");
        int[] fboTexIDList = (int[]) param.get("fboTexIDList");
        float[] projectionMatrix = (float[]) param.get("projectionMatrix");
        float[] mVMatrix = (float[]) param.get("viewMatrix");

        String renderMode = (String) param.get("renderMode");
        // With program -1 the method returns without touching GL state.
        if (this.mProgramObject != -1) {
            // Any other renderMode leaves the framebuffer binding as found.
            if (GLRenderObj.RenderTarget.RENDER_TO_FBO.toString().equals(renderMode)) {
                // bind framebuffer : bind a FBO
                this.bindFrameBuffer(this.mOutFBObj, this.mOutFBTexID);
                // The FBO is cleared to opaque black so pixels outside the slab come out black.
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else if (GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString().equals(renderMode)) {
                // render to primary framebuffer
                this.bindPrimaryFramebuffer();
                GLRendererThread.checkGlError("glBindFramebuffer:0");
            }

            // Clockwise faces are front and back faces are culled, so panels facing away are
            // skipped. Because the slab is convex, that alone hides the far panels.
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glFrontFace(GLES20.GL_CW);
            GLES20.glCullFace(GLES20.GL_BACK);

            GLRendererThread.setRenderState(0);

            // select program
            GLES20.glUseProgram(this.mProgramObject);
            GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=" + this.mProgramObject);

            // set uniforms
            // (1) set handlers' param to shader.
            Set<TextureBase> handlerSet = this.mHandlerMap.keySet();
            for (TextureBase tb : handlerSet) {
                tb.bind(this.mProgramObject);
                GLRendererThread.checkGlError("Handler doWork");
            }

            // (2) set External Texture(oes) to shader
            if (oesNameList != null && oesTexIDList != null) {
                // Pairing stops at the shorter of the two arrays.
                for (int i = 0; i < oesNameList.length; i++) {
                    if (i >= oesTexIDList.length) {
                        break;
                    }
                    this.attachOESTex(this.mProgramObject, oesNameList[i], oesTexIDList[i]);
                }
            }

            // (3) set External FrameBufferTexture to shader
            if (fboNameList != null && fboTexIDList != null) {
                // Same pairing rule: surplus names or IDs are skipped.
                for (int i = 0; i < fboNameList.length; i++) {
                    if (i >= fboTexIDList.length) {
                        break;
                    }
                    this.attach2DTex(this.mProgramObject, fboNameList[i], fboTexIDList[i]);
                }
            }

            // (4) set custom params: mWorldMatrix, localProjectionMatrix and mVMatrix to shader
            int worldMatrixLoc = GLES20.glGetUniformLocation(this.mProgramObject, "u_WMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(worldMatrixLoc, 1, false, this.mWorldMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            int projectionMatrixLoc = GLES20.glGetUniformLocation(this.mProgramObject, "u_PMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            // Uses the frustum built in init.
            GLES20.glUniformMatrix4fv(projectionMatrixLoc, 1, false, this.localProjectionMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            int viewMatrixLoc = GLES20.glGetUniformLocation(this.mProgramObject, "u_VMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(viewMatrixLoc, 1, false, mVMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");
            // Texture selector per panel: 0 front, 1 back, 2 for all edges.
            int textureIndexLoc = GLES20.glGetUniformLocation(this.mProgramObject, "u_TxIndex");
            GLES20.glUniform1i(textureIndexLoc, 0);

            // draw front
            this.mGLShapeList.get(0).draw(this.mProgramObject, isToFBO);

            // draw back
            GLES20.glUniform1i(textureIndexLoc, 1);
            this.mGLShapeList.get(1).draw(this.mProgramObject, isToFBO);

            // draw sides
            GLES20.glUniform1i(textureIndexLoc, 2);
            // Shapes 2 to 5 (bottom, top, left, right in init's order) share texture index 2.
            this.mGLShapeList.get(2).draw(this.mProgramObject, isToFBO);
            this.mGLShapeList.get(3).draw(this.mProgramObject, isToFBO);
            this.mGLShapeList.get(4).draw(this.mProgramObject, isToFBO);
            this.mGLShapeList.get(5).draw(this.mProgramObject, isToFBO);

            // Restores culling to off for whatever draws next.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        }
    }

    @Override
    public void init(Map<String, Object> param) {
        super.init(param);

        float aspectRatio = (float) this.mViewWidth / (float) this.mViewHeight;
        // Near plane at distance 1 spanning x ±aspectRatio/2 and y ±0.5, far plane at 10.
        Matrix.frustumM(this.localProjectionMatrix, 0, -aspectRatio * 0.5f, aspectRatio * 0.5f, -0.5f, 0.5f, 1f, 1f + 9f);

        // Defaults to 0 (tumble) when no type parameter exists.
        this.mType = 0;
        SelectionParam p = (SelectionParam) this.mGLFX.getParameter("IDS_Tr_Param_Type_Name");
        if (p != null) {
            this.mType = p.getIndex();
        }

        // Reused for every panel and reset to identity each time, since the Matrix helpers
        // post-multiply.
        float[] matrix = new float[16];

        // front
        QuadRenderer shape = new Plane.ShapeBuilder().crop(this.mGLFX.getParameter("cropLeft"), this.mGLFX.getParameter("cropTop"),
                this.mGLFX.getParameter("cropWidth"), this.mGLFX.getParameter("cropHeight")).build();
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, 0f, 0f, this.mHalfThinkness);
        // Scale is applied first, then the forward shift, so the front spans aspectRatio in x at z
        // = +mHalfThinkness.
        Matrix.scaleM(matrix, 0, aspectRatio, 1f, 1f);
        shape.applyTransform(matrix);
        this.mGLShapeList.add(shape);

        // back
        shape = new Plane.ShapeBuilder().crop(this.mGLFX.getParameter("cropLeft"), this.mGLFX.getParameter("cropTop"),
                this.mGLFX.getParameter("cropWidth"), this.mGLFX.getParameter("cropHeight")).build();
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, 0f, 0f, -this.mHalfThinkness);
        // Only type 1 flips about x in prepare, so only its back is turned about x; the half turns
        // then cancel at the end of the flip. Types 0 and 2 end in half turns about the (-1,-1,0)
        // diagonal, and their back is turned about y.
        if (this.mType == 1) {
            Matrix.rotateM(matrix, 0, 180f, 1f, 0f, 0f);
        } else {
            Matrix.rotateM(matrix, 0, 180f, 0f, 1f, 0f);
        }
        Matrix.scaleM(matrix, 0, aspectRatio, 1f, 1f);
        shape.applyTransform(matrix);
        this.mGLShapeList.add(shape);

        // bottom
        shape = new Plane.ShapeBuilder().crop(this.mGLFX.getParameter("cropLeft"), this.mGLFX.getParameter("cropTop"),
                this.mGLFX.getParameter("cropWidth"), this.mGLFX.getParameter("cropHeight")).build();
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, 0f, -1f, 0f);
        // After squeezing local y to mHalfThinkness, 90° about x maps +z to -y: a downward-facing
        // panel at y = -1.
        Matrix.rotateM(matrix, 0, 90f, 1f, 0f, 0f);
        Matrix.scaleM(matrix, 0, aspectRatio, this.mHalfThinkness, 1f);
        shape.applyTransform(matrix);
        this.mGLShapeList.add(shape);

        // top
        shape = new Plane.ShapeBuilder().crop(this.mGLFX.getParameter("cropLeft"), this.mGLFX.getParameter("cropTop"),
                this.mGLFX.getParameter("cropWidth"), this.mGLFX.getParameter("cropHeight")).build();
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, 0f, 1f, 0f);
        // -90° about x maps +z to +y: an upward-facing panel at y = 1.
        Matrix.rotateM(matrix, 0, -90f, 1f, 0f, 0f);
        Matrix.scaleM(matrix, 0, aspectRatio, this.mHalfThinkness, 1f);
        shape.applyTransform(matrix);
        this.mGLShapeList.add(shape);

        // left side
        shape = new Plane.ShapeBuilder().crop(this.mGLFX.getParameter("cropLeft"), this.mGLFX.getParameter("cropTop"),
                this.mGLFX.getParameter("cropWidth"), this.mGLFX.getParameter("cropHeight")).build();
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, -aspectRatio, 0f, 0f);
        // -90° about y maps +z to -x at x = -aspectRatio. Local x is squeezed to mHalfThinkness,
        // matching the z offsets of front and back.
        Matrix.rotateM(matrix, 0, -90f, 0f, 1f, 0f);
        Matrix.scaleM(matrix, 0, this.mHalfThinkness, 1f, 1f);
        shape.applyTransform(matrix);
        this.mGLShapeList.add(shape);

        // right side
        shape = new Plane.ShapeBuilder().crop(this.mGLFX.getParameter("cropLeft"), this.mGLFX.getParameter("cropTop"),
                this.mGLFX.getParameter("cropWidth"), this.mGLFX.getParameter("cropHeight")).build();
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, aspectRatio, 0f, 0f);
        // +90° about y maps +z to +x at x = aspectRatio.
        Matrix.rotateM(matrix, 0, 90f, 0f, 1f, 0f);
        Matrix.scaleM(matrix, 0, this.mHalfThinkness, 1f, 1f);
        shape.applyTransform(matrix);
        this.mGLShapeList.add(shape);
    }

    @Override
    public void prepare(Map<String, Object> param) {
        super.prepare(param);

        long startTime = ValueDefaults.longOrDefault((Long) param.get("startTime"));
        long endTime = ValueDefaults.longOrDefault((Long) param.get("endTime"));
        long timeUs = ValueDefaults.longOrDefault((Long) param.get("timeUs"));
        float progressStart = ValueDefaults.floatOrDefault((Float) param.get("progressStart"));
        float progressEnd = ValueDefaults.floatOrDefault((Float) param.get("progressEnd"));
        // Linear map from clip time to the progress window. Timing 0 to 2,000,000 µs at 500,000
        // with window 0 to 1 gives 0.25.
        float progress = (float) (timeUs - startTime) / (float) (endTime - startTime) * (progressEnd - progressStart) + progressStart;

        // Each frame starts from identity. If the percentage parameter or a known type is missing,
        // the slab is drawn untransformed.
        Matrix.setIdentityM(this.mWorldMatrix, 0);

        FloatParam p = (FloatParam) this.mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
        if (p != null) {
            // Remaps progress by the parameter's range and offset before any motion uses it.
            progress = progress * p.getRange() + p.getOffset();
            float angle = 180f * progress;

            if (this.mType == 0) {
                // Push-back depth sin(πp)·-2 - 0.2: -2.2 at p = 0.5 and -0.2 at p = 0 and 1.
                Matrix.translateM(this.mWorldMatrix, 0, 0.0f, 0.0f, (float) Math.sin(progress * (float) Math.PI) * -2.0f - this.mHalfThinkness);
                // Spin of -1.5·angle about z, e.g. -135° at p = 0.5, followed by -angle about the
                // (-1,-1,0) diagonal, which is a half turn at p = 1.
                Matrix.rotateM(this.mWorldMatrix, 0, -angle * 1.5f, 0.0f, 0.0f, 1.0f);
                Matrix.rotateM(this.mWorldMatrix, 0, -angle, -1.0f, -1.0f, 0.0f);
            } else if (this.mType == 1) {
                // The -mHalfThinkness shift keeps the resting front panel at z = 0.
                Matrix.translateM(this.mWorldMatrix, 0, 0.0f, 0.0f, -this.mHalfThinkness);
                // Move to a pivot 2 units back, swing by -2·angle about x, then move out again, so
                // the slab orbits that pivot while the last rotation turns it about its own x
                // axis. At p = 0.5 the slab centre lands at z = -4.2. At p = 1 the -360° swing
                // cancels, leaving a 180° flip at z = -0.2.
                Matrix.translateM(this.mWorldMatrix, 0, 0.0f, 0.0f, -2.0f);
                Matrix.rotateM(this.mWorldMatrix, 0, -angle * 2.0f, 1.0f, 0.0f, 0.0f);
                Matrix.translateM(this.mWorldMatrix, 0, 0.0f, 0.0f, 2.0f);
                Matrix.rotateM(this.mWorldMatrix, 0, angle, 1.0f, 0.0f, 0.0f);
            } else if (this.mType == 2) {
                // Depth follows an inverted parabola: 1 - (2p - 1)² is 0 at both ends and 1 at p =
                // 0.5, giving -0.2 at the ends and -5.2 in the middle.
                Matrix.translateM(this.mWorldMatrix, 0, 0.0f, 0.0f, (1.0f - (progress * 2.0f - 1.0f) * (progress * 2.0f - 1.0f)) * -5.0f - this.mHalfThinkness);
                // Ease-out weight 1 - (1 - p)² gives 0.75 at p = 0.5, so -202.5° about z. At p = 1
                // the diagonal turn of -1260° equals a half turn modulo 360°.
                Matrix.rotateM(this.mWorldMatrix, 0, (1 - (1 - progress) * (1 - progress)) * -270.0f, 0.0f, 0.0f, 1.0f);
                Matrix.rotateM(this.mWorldMatrix, 0, (1 - (1 - progress) * (1 - progress)) * -1260.0f, -1.0f, -1.0f, 0.0f);
            }
        }
    }
}
