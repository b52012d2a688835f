/*
 * Draws one textured plane scaled down on both axes over a solid background colour, so the frame
 * appears zoomed out. The constructor builds that plane from the crop and rotation parameters.
 * prepare turns the two ratio parameters into scale factors, stores the background colour, and
 * applies a scale matrix to the plane. drawRenderObj then binds the target, clears it with that
 * colour, binds the shader inputs and draws. prepare must run before drawRenderObj, because the
 * colour fields and the plane's transform are set only there.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import cesar.params.ColorParameter;
import cesar.params.FloatParam;
import cesar.params.TextureBase;

import java.util.Map;

public class ZoomOut extends GLRenderHandler {
    /**
     * Scale factors computed in prepare as 1 / (1 + ratio * 3.5): a ratio of 0 gives 1 (no shrink)
     * and a ratio of 1 gives about 0.222.
     */
    float mfRatioW, mfRatioH;
    /**
     * Background colour channels, each divided by 255 in prepare so they can go straight to
     * glClearColor.
     */
    private float mAlpha, mRed, mGreen, mBlue;
    protected float[] mModelMatrix = new float[16];

    public ZoomOut(Map<String, Object> params) {
        super(params);
        // This plane becomes element 0 of mGLShapeList, which is the shape prepare scales.
        mGLShapeList.add(new Plane.ShapeBuilder().setCrop(mGLFX.getParameter("cropLeft"),
                mGLFX.getParameter("cropTop"),
                mGLFX.getParameter("cropWidth"),
                mGLFX.getParameter("cropHeight"))
                .setRotation(mGLFX.getParameter("rotateAngleX"),
                        mGLFX.getParameter("rotateAngleY"),
                        mGLFX.getParameter("rotateAngleZ"))
                .build());

    }

    @Override
    public void prepare(Map<String, Object> params) {
        super.prepare(params);
        mfRatioW = ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_RatioW_Name")).getValue();
        float ratioH = ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_RatioH_Name")).getValue();
        // mfRatioW first holds the raw width ratio and is overwritten here with the scale factor,
        // for example 0.5 becomes 1 / (1 + 1.75) ≈ 0.364.
        mfRatioW = 1f / (1.0f + mfRatioW * 3.5f);
        mfRatioH = 1f / (1.0f + ratioH * 3.5f);

        ColorParameter backgroundColor = (ColorParameter) mGLFX.getParameter("IDS_Vi_Param_bColor_Name");

        mAlpha = backgroundColor.getAlpha() / 255f;
        mRed = backgroundColor.getRed() / 255f;
        mGreen = backgroundColor.getGreen() / 255f;
        mBlue = backgroundColor.getBlue() / 255f;

        // The matrix is rebuilt from identity on each call, so it holds only the current scale; z
        // stays at 1 so depth is unchanged.
        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.scaleM(mModelMatrix, 0, mfRatioW, mfRatioH, 1.f);
        mGLShapeList.get(0).applyTransform(mModelMatrix);
    }

    @Override
    public void drawRenderObj(Map<String, Object> params) {
        boolean bRenderToFBO = (boolean) params.get("renderToFBO");
        String[] oesNameList = (String[]) params.get("oesNameList");
        int[] oesTexIdList = (int[]) params.get("oesTexIDList");
        String[] fboNameList = (String[]) params.get("fboNameList");
        int[] fboTexIdList = (int[]) params.get("fboTexIDList");
        float[] mProjMatrix = (float[]) params.get("projectionMatrix");
        float[] mViewMatrix = (float[]) params.get("viewMatrix");

        String renderMode = (String) params.get("renderMode");
        // Without a linked program the method returns before binding or clearing anything.
        if (mProgramObject == -1) {
            return;
        }

        // Either target is cleared to the background colour first, so the area outside the
        // shrunken plane shows that colour; any other render mode skips both the bind and the
        // clear.
        if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(mRed, mGreen, mBlue, mAlpha);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
            GLRendererThread.checkGlError("glBindFramebuffer:" + 0);
            GLES20.glClearColor(mRed, mGreen, mBlue, mAlpha);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        GLRendererThread.setRenderState(0);

        // Use the program object
        GLES20.glUseProgram(mProgramObject);
        GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

        //bind texture parameters
        for (TextureBase param : mHandlerMap.keySet()) {
            param.bind(mProgramObject);
            GLRendererThread.checkGlError("Handler doWork");
        }

        //attach oes tex
        for (int i = 0; i < oesNameList.length && i < oesTexIdList.length; ++i) {
            attachOESTex(mProgramObject, oesNameList[i], oesTexIdList[i]);
        }

        //attach fbo tex
        for (int i = 0; i < fboNameList.length && i < fboTexIdList.length; ++i) {
            attach2DTex(mProgramObject, fboNameList[i], fboTexIdList[i]);
        }

        //always bind project Matrix
        int id = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(id, 1, false, mProjMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        int id1 = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(id1, 1, false, mViewMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        // Shapes are drawn only after the program, textures and uniforms are all bound.
        for (QuadRenderer shape : mGLShapeList) {
            shape.draw(mProgramObject, bRenderToFBO);
            GLRendererThread.checkGlError("draw shape:");
        }
    }
}
