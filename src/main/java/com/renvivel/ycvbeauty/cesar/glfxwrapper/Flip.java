/*
 * Draws a transition as a thin six-panel slab (front, back and four edge quads) that turns through
 * 180° as progress runs from 0 to 1. init builds a fixed perspective frustum, reads the direction
 * choice and bakes each panel's placement into six shapes, appended in the order drawRenderObj
 * later picks by index. prepare runs per frame, turning the clip time into a progress value and
 * rebuilding mWorldMatrix. drawRenderObj then uploads that matrix, the frustum and the caller's
 * view matrix, and draws each panel with its own texture index. So init must come first, and
 * prepare before each draw.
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

public class Flip extends GLRenderHandler {
    /**
     * Half the slab's depth. Front and back panels sit this far either side of z = 0, edge panels
     * are squeezed to it in one local axis, and prepare pushes the slab back by it so the front
     * panel rests at z = 0.
     */
    protected float mHalfThinkness = 0.2f;

    /**
     * Frustum built once in init and uploaded as u_PMatrix in place of the caller's
     * projectionMatrix.
     */
    protected float[] localProjectionMatrix = new float[16];
    /**
     * Model transform rebuilt from identity by prepare on each frame and uploaded as u_WMatrix.
     */
    protected float[] mWorldMatrix = new float[16];

    /**
     * 0 and 1 turn the slab about x in opposite senses, 2 and 3 about y; init also uses it to
     * orient the back panel.
     */
    protected int mDirection;

    public Flip(Map<String, Object> param) {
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
        // -1 marks no program; then nothing is bound, cleared, drawn or changed in GL state.
        if (this.mProgramObject != -1) {
            // If renderMode matches neither target, the current framebuffer binding is used as it
            // is.
            if (GLRenderObj.RenderTarget.RENDER_TO_FBO.toString().equals(renderMode)) {
                // bind framebuffer : bind a FBO
                this.bindFrameBuffer(this.mOutFBObj, this.mOutFBTexID);
                // Clearing to opaque black means pixels the slab does not cover show black rather
                // than what the buffer held before.
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else if (GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString().equals(renderMode)) {
                // render to primary framebuffer
                this.bindPrimaryFramebuffer();
                GLRendererThread.checkGlError("glBindFramebuffer:0");
            }

            // With clockwise as front and back faces culled, panels turned away from the viewer
            // are skipped. For a closed convex slab this alone keeps hidden far panels from
            // showing.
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
                // Names pair with IDs by index, and the loop stops at the shorter array, so
                // surplus entries in either are ignored.
                for (int i = 0; i < oesNameList.length; i++) {
                    if (i >= oesTexIDList.length) {
                        break;
                    }
                    this.attachOESTex(this.mProgramObject, oesNameList[i], oesTexIDList[i]);
                }
            }

            // (3) set External FrameBufferTexture to shader
            if (fboNameList != null && fboTexIDList != null) {
                // Same pairing rule as the external textures: extra names or IDs beyond the
                // shorter array are dropped.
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
            // transpose is false because android.opengl.Matrix stores column-major arrays, the
            // layout GL expects.
            GLES20.glUniformMatrix4fv(worldMatrixLoc, 1, false, this.mWorldMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            int projectionMatrixLoc = GLES20.glGetUniformLocation(this.mProgramObject, "u_PMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(projectionMatrixLoc, 1, false, this.localProjectionMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            int viewMatrixLoc = GLES20.glGetUniformLocation(this.mProgramObject, "u_VMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(viewMatrixLoc, 1, false, mVMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");
            // u_TxIndex tells the shader which texture a panel samples: 0 for the front, 1 for the
            // back, 2 for all four edges. The uniform persists between draws, so it is changed
            // only where the texture changes.
            int textureIndexLoc = GLES20.glGetUniformLocation(this.mProgramObject, "u_TxIndex");
            GLES20.glUniform1i(textureIndexLoc, 0);

            // draw front
            this.mGLShapeList.get(0).draw(this.mProgramObject, isToFBO);

            // draw back
            GLES20.glUniform1i(textureIndexLoc, 1);
            this.mGLShapeList.get(1).draw(this.mProgramObject, isToFBO);

            // draw sides
            GLES20.glUniform1i(textureIndexLoc, 2);
            // Indices 2 to 5 are bottom, top, left and right, the order init appends them;
            // reordering there changes nothing here because all four share index 2.
            this.mGLShapeList.get(2).draw(this.mProgramObject, isToFBO);
            this.mGLShapeList.get(3).draw(this.mProgramObject, isToFBO);
            this.mGLShapeList.get(4).draw(this.mProgramObject, isToFBO);
            this.mGLShapeList.get(5).draw(this.mProgramObject, isToFBO);

            // Culling is switched off again so later draws on the same context are not culled.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        }
    }

    @Override
    public void init(Map<String, Object> param) {
        super.init(param);

        float aspectRatio = (float) this.mViewWidth / (float) this.mViewHeight;
        // For aspectRatio 1.778 (1920/1080) the near plane at distance 1 spans x ±0.889 and y
        // ±0.5; the far plane is at 10.
        Matrix.frustumM(this.localProjectionMatrix, 0, -aspectRatio * 0.5f, aspectRatio * 0.5f, -0.5f, 0.5f, 1f, 1f + 9f);

        // Stays 0 when the direction parameter is absent.
        this.mDirection = 0;
        SelectionParam p = (SelectionParam) this.mGLFX.getParameter("IDS_Tr_Param_Direction_Name");
        if (p != null) {
            this.mDirection = p.getIndex();
        }

        // Scratch matrix shared by all six panels. It is reset to identity before each one because
        // translateM, rotateM and scaleM multiply onto what is already there.
        float[] matrix = new float[16];

        // front
        QuadRenderer shape = new Plane.ShapeBuilder().crop(this.mGLFX.getParameter("cropLeft"), this.mGLFX.getParameter("cropTop"),
                this.mGLFX.getParameter("cropWidth"), this.mGLFX.getParameter("cropHeight")).build();
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, 0f, 0f, this.mHalfThinkness);
        // The product is translate × scale, so scaling acts first. The quad is stretched by
        // aspectRatio in x, then moved forward by mHalfThinkness.
        Matrix.scaleM(matrix, 0, aspectRatio, 1f, 1f);
        shape.applyTransform(matrix);
        this.mGLShapeList.add(shape);

        // back
        shape = new Plane.ShapeBuilder().crop(this.mGLFX.getParameter("cropLeft"), this.mGLFX.getParameter("cropTop"),
                this.mGLFX.getParameter("cropWidth"), this.mGLFX.getParameter("cropHeight")).build();
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, 0f, 0f, -this.mHalfThinkness);
        // The back is turned about the same axis the world rotation uses for this direction. After
        // a full 180° flip the two half turns cancel, so its image reads the same way the front
        // did at the start. Indices other than 0 and 1 use y.
        if (this.mDirection == 0 || this.mDirection == 1) {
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
        // Local y is squeezed to mHalfThinkness first. Rotating 90° about x then carries +z to -y,
        // so the panel faces down at y = -1.
        Matrix.rotateM(matrix, 0, 90f, 1f, 0f, 0f);
        Matrix.scaleM(matrix, 0, aspectRatio, this.mHalfThinkness, 1f);
        shape.applyTransform(matrix);
        this.mGLShapeList.add(shape);

        // top
        shape = new Plane.ShapeBuilder().crop(this.mGLFX.getParameter("cropLeft"), this.mGLFX.getParameter("cropTop"),
                this.mGLFX.getParameter("cropWidth"), this.mGLFX.getParameter("cropHeight")).build();
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, 0f, 1f, 0f);
        // -90° about x carries +z to +y, so this panel faces up at y = 1.
        Matrix.rotateM(matrix, 0, -90f, 1f, 0f, 0f);
        Matrix.scaleM(matrix, 0, aspectRatio, this.mHalfThinkness, 1f);
        shape.applyTransform(matrix);
        this.mGLShapeList.add(shape);

        // left side
        shape = new Plane.ShapeBuilder().crop(this.mGLFX.getParameter("cropLeft"), this.mGLFX.getParameter("cropTop"),
                this.mGLFX.getParameter("cropWidth"), this.mGLFX.getParameter("cropHeight")).build();
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, -aspectRatio, 0f, 0f);
        // -90° about y carries +z to -x at x = -aspectRatio. Local x is squeezed by
        // mHalfThinkness, the same factor as the front and back z offsets.
        Matrix.rotateM(matrix, 0, -90f, 0f, 1f, 0f);
        Matrix.scaleM(matrix, 0, this.mHalfThinkness, 1f, 1f);
        shape.applyTransform(matrix);
        this.mGLShapeList.add(shape);

        // right side
        shape = new Plane.ShapeBuilder().crop(this.mGLFX.getParameter("cropLeft"), this.mGLFX.getParameter("cropTop"),
                this.mGLFX.getParameter("cropWidth"), this.mGLFX.getParameter("cropHeight")).build();
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, aspectRatio, 0f, 0f);
        // Mirror of the left side: +90° about y carries +z to +x at x = aspectRatio.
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
        // Maps clip time linearly onto the progress window. Start 0, end 1,000,000, timeUs 250,000
        // with window 0 to 1 gives 0.25.
        float progress = (float) (timeUs - startTime) / (float) (endTime - startTime) * (progressEnd - progressStart) + progressStart;

        // Reset on every frame. Without the percentage parameter the slab stays untransformed,
        // with its front panel at z = +mHalfThinkness.
        Matrix.setIdentityM(this.mWorldMatrix, 0);

        FloatParam p = (FloatParam) this.mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
        if (p != null) {
            // range 1 and offset 0 leave 0.25 as it is; range 0.5 and offset 0.5 turn it into
            // 0.625.
            progress = progress * p.getRange() + p.getOffset();
            // The slab backs away and returns. At 0.25 the push is sin(π·0.25)·-3 - 0.2 ≈ -2.32;
            // at 0.5 it is -3.2; at 0 and 1 it is -0.2.
            Matrix.translateM(this.mWorldMatrix, 0, 0.0f, 0.0f, (float) Math.sin((float) Math.PI * progress) * -3.0f - this.mHalfThinkness);
            float angle = 180f * progress;

            // Translation then rotation, so the slab spins about its own centre before being
            // pushed back. At progress 0.25 the angle is 45°. For indices outside 0 to 3 only the
            // translation applies.
            if (this.mDirection == 0) {
                Matrix.rotateM(this.mWorldMatrix, 0, -angle, 1.0f, 0.0f, 0.0f);
            } else if (this.mDirection == 1) {
                Matrix.rotateM(this.mWorldMatrix, 0, angle, 1.0f, 0.0f, 0.0f);
            } else if (this.mDirection == 2) {
                Matrix.rotateM(this.mWorldMatrix, 0, -angle, 0.0f, 1.0f, 0.0f);
            } else if (this.mDirection == 3) {
                Matrix.rotateM(this.mWorldMatrix, 0, angle, 0.0f, 1.0f, 0.0f);
            }
        }
    }
}
