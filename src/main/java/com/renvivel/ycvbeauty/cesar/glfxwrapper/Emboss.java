/*
 * Renders an emboss effect as one plane drawn with a shader program, feeding it twelve float
 * uniforms taken from the effect's parameters. The constructor adds the plane with crop and
 * rotation values. prepare reads the mask box, direction, mask type and depth parameters into
 * fields. drawRenderObj then binds the target framebuffer, program, textures and matrices, uploads
 * those fields under uniform names equal to the field names, and draws each shape. prepare has to
 * run before drawing for the uniforms to reflect the parameters; until then every field is 0.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;

import cesar.params.BoundingBoxParameter;
import cesar.params.IntParam;
import cesar.params.SelectionParam;
import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.util.Map;

public class Emboss extends GLRenderHandler {
    /**
     * Mask box edges filled by prepareMask; when the mask parameter is absent they keep their
     * previous values.
     */
    private float fLeft;
    private float fTop;
    private float fRight;
    private float fBottom;
    private float fSqrWidth;
    private float fSqrHeight;
    /**
     * Pair 1 is reset to 0 on every direction update, and pair 2 holds the offset chosen by
     * direction index.
     */
    private float fOffsetX1;
    private float fOffsetY1;
    private float fOffsetX2;
    private float fOffsetY2;
    private float fGradientDepth;
    private float fMaskType;

    public Emboss(Map<String, Object> attribute) {
        super(attribute);

        mGLShapeList.add(new Plane.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .setRotate(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"),
                        mGLFX.getParameter("rotateAngleZ"))
                .build());
    }

    @Override
    public void prepare(Map<String, Object> attribute) {
        // The base prepare runs first; the four readers write separate fields, so their order
        // among themselves does not matter.
        super.prepare(attribute);

        prepareMask();
        prepareDirection();
        prepareMaskType();
        prepareGradientDepth();
    }

    private void prepareDirection() {
        SelectionParam direction = (SelectionParam) mGLFX.getParameter("IDS_Vi_Param_Direction_Name");
        if (direction != null) {
            fOffsetX1 = 0f;
            fOffsetY1 = 0f;

            // Indices 1 to 8 step around in 45-degree moves. Diagonal components of 0.0035, close
            // to 0.005 / sqrt(2), keep every offset about the same length. Index 0 means no
            // offset, and any other index leaves pair 2 unchanged.
            switch (direction.getIndex()) {
            case 0:
                fOffsetX2 = 0f;
                fOffsetY2 = 0f;
                break;
            case 1:
                fOffsetX2 = 0.0035f;
                fOffsetY2 = 0.0035f;
                break;
            case 2:
                fOffsetX2 = 0f;
                fOffsetY2 = 0.005f;
                break;
            case 3:
                fOffsetX2 = -0.0035f;
                fOffsetY2 = 0.0035f;
                break;
            case 4:
                fOffsetX2 = -0.005f;
                fOffsetY2 = 0f;
                break;
            case 5:
                fOffsetX2 = -0.0035f;
                fOffsetY2 = -0.0035f;
                break;
            case 6:
                fOffsetX2 = 0f;
                fOffsetY2 = -0.005f;
                break;
            case 7:
                fOffsetX2 = 0.0035f;
                fOffsetY2 = -0.0035f;
                break;
            case 8:
                fOffsetX2 = 0.005f;
                fOffsetY2 = 0f;
                break;
            }
        }
    }

    private void prepareGradientDepth() {
        IntParam depth = (IntParam) mGLFX.getParameter("IDS_Vi_Param_Depth_Name");
        if (depth != null) {
            // The value is cast before dividing so the result keeps its fraction: a depth of 100
            // becomes 0.5.
            fGradientDepth = ((float) depth.getValue()) / 200.f;
        }
    }

    private void prepareMask() {
        BoundingBoxParameter mask = (BoundingBoxParameter) mGLFX.getParameter("IDS_Vi_Param_Mask_Name");
        if (mask != null) {
            fBottom = mask.getBottom();
            fRight = mask.getRight();
            fTop = mask.getTop();
            fLeft = mask.getLeft();
            // Derived from the same box in this subtraction order, e.g. left 0.2 and right 0.8
            // give 0.6.
            fSqrWidth = fRight - fLeft;
            // Bottom minus top, so the height is positive only when the bottom value exceeds the
            // top.
            fSqrHeight = fBottom - fTop;
        }
    }

    private void prepareMaskType() {
        SelectionParam maskType = (SelectionParam) mGLFX.getParameter("IDS_Vi_Param_MaskType_Name");
        if (maskType != null) {
            // Stored as a float because every emboss value reaches the shader through glUniform1f.
            fMaskType = (float) maskType.getIndex();
        }
    }

    private void uploadFloat(String u_name, float param) {
        // The location is looked up on every upload; a name the shader lacks yields -1, and OpenGL
        // ES ignores writes to -1. glUniform targets the current program, so this must follow
        // glUseProgram.
        int uniformLoc = GLES20.glGetUniformLocation(mProgramObject, u_name);
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1f(uniformLoc, param);
        GLRendererThread.checkGlError("glUniform1f");
    }

    @Override
    public void drawRenderObj(Map<String, Object> renderContext) {
        // The context must hold all these keys with these types; a missing renderToFBO or
        // renderMode fails on unboxing or on equals.
        boolean renderToFBO = (boolean) renderContext.get("renderToFBO");
        String[] vecStrOES_Name2 = (String[]) renderContext.get("oesNameList");
        int[] vecnTexID_OES2 = (int[]) renderContext.get("oesTexIDList");
        String[] vecStrFBO_Name2 = (String[]) renderContext.get("fboNameList");
        int[] vecnTexID_FBO2 = (int[]) renderContext.get("fboTexIDList");
        float[] p2 = (float[]) renderContext.get("projectionMatrix");
        float[] v2 = (float[]) renderContext.get("viewMatrix");
        String renderMode = (String) renderContext.get("renderMode");

        // A program id of -1 skips the whole draw before any framebuffer or GL state is touched.
        if (mProgramObject == -1) {
            return;
        }

        // Only these two modes bind a framebuffer, and any other mode draws into whatever is
        // already bound; the FBO path also clears to opaque black first.
        if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
            // 指定 FBO
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
            // bind FrameBuffer
            bindPrimaryFramebuffer();
            GLRendererThread.checkGlError("glBindFramebuffer:" + 0);
        }

        GLRendererThread.setRenderState(0);
        GLES20.glUseProgram(mProgramObject);
        GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

        // Each texture parameter binds itself to the program before the frame textures are
        // attached.
        for (TextureBase t : mHandlerMap.keySet()) {
            t.bind(mProgramObject);
            GLRendererThread.checkGlError("Handler doWork");
        }

        // Names and ids are paired by index, and the loop stops at the shorter array, so extra
        // entries in either one are ignored.
        for (int i = 0; i < vecStrOES_Name2.length && i < vecnTexID_OES2.length; i++) {
            attachOESTex(mProgramObject, vecStrOES_Name2[i], vecnTexID_OES2[i]);
        }

        for (int i = 0; i < vecStrFBO_Name2.length && i < vecnTexID_FBO2.length; i++) {
            attach2DTex(mProgramObject, vecStrFBO_Name2[i], vecnTexID_FBO2[i]);
        }

        int mPMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        // Pass the projection matrix into the shader
        GLES20.glUniformMatrix4fv(mPMatrixHandle, 1, false, p2, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        int mVMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        // Pass the view matrix into the shader
        GLES20.glUniformMatrix4fv(mVMatrixHandle, 1, false, v2, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        // emboss parameter
        uploadFloat("fLeft", fLeft);
        uploadFloat("fTop", fTop);
        uploadFloat("fRight", fRight);
        uploadFloat("fBottom", fBottom);
        uploadFloat("fSqrWidth", fSqrWidth);
        uploadFloat("fSqrHeight", fSqrHeight);
        uploadFloat("fOffsetX1", fOffsetX1);
        uploadFloat("fOffsetY1", fOffsetY1);
        uploadFloat("fOffsetX2", fOffsetX2);
        uploadFloat("fOffsetY2", fOffsetY2);
        uploadFloat("fGradientDepth", fGradientDepth);
        uploadFloat("fMaskType", fMaskType);

        for (QuadRenderer qo : mGLShapeList) {
            qo.draw(mProgramObject, renderToFBO);
            GLRendererThread.checkGlError("draw shape:");
        }
    }
}
