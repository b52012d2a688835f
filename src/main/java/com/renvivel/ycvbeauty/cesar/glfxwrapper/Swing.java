/*
 * Draws a single cropped, rotated plane that swings about a hinge line by an angle that ramps up
 * from zero and back down over the clip. prepare reads the angle, background colour, orientation
 * and effect type from parameters, builds a model matrix that rotates about a line one unit off
 * the origin, and applies it to the first shape. drawRenderObj clears with the stored colour and
 * draws every shape using the projection and view passed in args. prepare must run before
 * drawRenderObj so that the colour and transform are current.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;

import cesar.params.ColorParameter;
import cesar.params.FloatParam;
import cesar.params.SelectionParam;
import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.util.Map;

public class Swing extends GLRenderHandler {
    /**
     * Reset to identity and rebuilt on every prepare.
     */
    protected float[] mModelMatrix = new float[16];
    /**
     * Clear-colour channels in 0..1, set by prepare.
     */
    private float mRed;
    private float mBlue;
    private float mGreen;
    private float mAlpha;

    /**
     * The single plane built here is the shape that prepare transforms.
     */
    public Swing(Map<String, Object> args) {
        super(args);
        QuadRenderer shape = new Plane.ShapeBuilder().
                setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight")).
                setRotateAngle(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"), mGLFX.getParameter("rotateAngleZ")).build();
        mGLShapeList.add(shape);
    }

    @Override
    public void drawRenderObj(Map<String, Object> args) {
        // These values are unboxed or iterated without null checks, so args must hold renderToFBO,
        // both list pairs and renderMode.
        final boolean renderToFbo = (Boolean) args.get("renderToFBO");
        final String[] oesNameList = (String[]) args.get("oesNameList");
        final int[] oesTexIDList = (int[]) args.get("oesTexIDList");
        final String[] fboNameList = (String[]) args.get("fboNameList");
        final int[] fboTexIDList = (int[]) args.get("fboTexIDList");
        final float[] projectionMatrix = (float[]) args.get("projectionMatrix");
        final float[] viewMatrix = (float[]) args.get("viewMatrix");
        final String renderMode = (String) args.get("renderMode");


        if (mProgramObject == -1) {
            return;
        }

        if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            // Clears with the background colour from the last prepare.
            GLES20.glClearColor(mRed, mGreen, mBlue, mAlpha);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {

            bindPrimaryFramebuffer();
            GLRendererThread.checkGlError("glBindFramebuffer:0");
            GLES20.glClearColor(mRed, mGreen, mBlue, mAlpha);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        GLRendererThread.setRenderState(0);

        GLES20.glUseProgram(mProgramObject);
        GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

        for (TextureBase handler : mHandlerMap.keySet()) {
            handler.bind(mProgramObject);
            GLRendererThread.checkGlError("Handler doWork");
        }

        // Set OES Texture
        for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
            attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
        }

        // Set FBO Texture
        for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
            attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
        }

        // Unlike the strip transition, projection and view come from the caller.
        int pMatrixUniform = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(pMatrixUniform, 1, false, projectionMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        // set viewMatrix matrix
        int vMatrixUniform = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(vMatrixUniform, 1, false, viewMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        // Each shape draws itself with the program and the FBO flag.
        for (QuadRenderer shape : mGLShapeList) {
            shape.draw(mProgramObject, renderToFbo);
            GLRendererThread.checkGlError("draw shape:");
        }
    }

    @Override
    public void prepare(Map<String, Object> args) {
        super.prepare(args);
        // Times are in microseconds; stayTime below caps each ramp at 2,000,000 of them.
        final long startTime = (Long) args.get("startTime");
        final long endTime = (Long) args.get("endTime");
        final long durationUs = endTime - startTime;
        final long timeUs = (Long) args.get("timeUs");
        FloatParam param = (FloatParam) mGLFX.getParameter("IDS_Vi_Param_Angle_Name");
        float angle = param.getValue();
        ColorParameter colorParam = (ColorParameter) mGLFX.getParameter("IDS_Vi_Param_bColor_Name");
        // Channels arrive as 0..255; for example 128 becomes about 0.502.
        mAlpha = colorParam.getAlpha() / 255.f;
        mRed = colorParam.getRed() / 255.f;
        mGreen = colorParam.getGreen() / 255.f;
        mBlue = colorParam.getBlue() / 255.f;

        // Ramp the angle up at the start and down at the end, over at most 2 seconds each
        long stayTime = Math.min(2000000, durationUs / 2);
        // Example: 1 s into a 10 s clip, angle becomes angle * 1 / 2, half its full value.
        if (timeUs < startTime + stayTime) {
            angle = angle * (timeUs - startTime) / stayTime;
        } else if (timeUs > endTime - stayTime) {
            angle = angle * (endTime - timeUs) / stayTime;
        }

        int orientation = 0;
        if (mGLFX.getParameter("orientationAngle") != null) {
            float orientationAngle = ((FloatParam) mGLFX.getParameter("orientationAngle")).getValue();
            // Quarter turns are counted from the angle, and adding 4 lifts small negatives before
            // % 4: 90 gives 1, 180 gives 2 (180 / 89.9 = 2.002), 360 gives 0 and -90 gives (-1 +
            // 4) % 4 = 3.
            orientation = (int) (orientationAngle / 89.9f) + 4;
            orientation %= 4;
        }

        // Any index outside 0..3 leaves the model matrix at identity.
        int effectType = ((SelectionParam) mGLFX.getParameter("IDS_Vi_Param_EffectType_Name;Up;Dn;L;R")).getIndex();

        // Translate, rotate, translate back gives M = T(p) R T(-p), a rotation about the
        // axis-parallel line through p (one of (0,1), (-1,0), (0,-1), (1,0)) instead of through
        // the origin.
        Matrix.setIdentityM(mModelMatrix, 0);
        if (effectType == 0) {
            // Type 0 steps the hinge with orientation: +angle about x at y = 1, +angle about y at
            // x = -1, -angle about x at y = -1, -angle about y at x = 1.
            if (orientation == 0) {
                Matrix.translateM(mModelMatrix, 0, 0f, 1.f, 0f);
                Matrix.rotateM(mModelMatrix, 0, angle, 1f, 0f, 0f);
                Matrix.translateM(mModelMatrix, 0, 0f, -1.f, 0f);
            }

            if (orientation == 1) {
                Matrix.translateM(mModelMatrix, 0, -1.f, 0f, 0f);
                Matrix.rotateM(mModelMatrix, 0, angle, 0f, 1f, 0f);
                Matrix.translateM(mModelMatrix, 0, 1.f, 0f, 0f);
            }

            if (orientation == 2) {
                Matrix.translateM(mModelMatrix, 0, 0f, -1.f, 0f);
                Matrix.rotateM(mModelMatrix, 0, -angle, 1f, 0f, 0f);
                Matrix.translateM(mModelMatrix, 0, 0f, 1.f, 0f);
            }

            if (orientation == 3) {
                Matrix.translateM(mModelMatrix, 0, 1.f, 0f, 0f);
                Matrix.rotateM(mModelMatrix, 0, -angle, 0f, 1f, 0f);
                Matrix.translateM(mModelMatrix, 0, -1.f, 0f, 0f);
            }
        } else if (effectType == 1) {
            // Type 1 repeats type 0 two steps ahead: orientation o here matches type 0 orientation
            // (o + 2) % 4.
            if (orientation == 0) {
                Matrix.translateM(mModelMatrix, 0, 0f, -1.f, 0f);
                Matrix.rotateM(mModelMatrix, 0, -angle, 1f, 0f, 0f);
                Matrix.translateM(mModelMatrix, 0, 0f, 1.f, 0f);
            }

            if (orientation == 1) {
                Matrix.translateM(mModelMatrix, 0, 1.f, 0f, 0f);
                Matrix.rotateM(mModelMatrix, 0, -angle, 0f, 1f, 0f);
                Matrix.translateM(mModelMatrix, 0, -1.f, 0f, 0f);
            }

            if (orientation == 2) {
                Matrix.translateM(mModelMatrix, 0, 0f, 1.f, 0f);
                Matrix.rotateM(mModelMatrix, 0, angle, 1f, 0f, 0f);
                Matrix.translateM(mModelMatrix, 0, 0f, -1.f, 0f);
            }

            if (orientation == 3) {
                Matrix.translateM(mModelMatrix, 0, -1.f, 0f, 0f);
                Matrix.rotateM(mModelMatrix, 0, angle, 0.f, 1f, 0f);
                Matrix.translateM(mModelMatrix, 0, 1.f, 0f, 0f);
            }
        } else if (effectType == 2) {
            // Type 2 matches type 0 orientation (o + 1) % 4.
            if (orientation == 0) {
                Matrix.translateM(mModelMatrix, 0, -1.f, 0f, 0f);
                Matrix.rotateM(mModelMatrix, 0, angle, 0f, 1f, 0f);
                Matrix.translateM(mModelMatrix, 0, 1.f, 0f, 0f);
            }

            if (orientation == 1) {
                Matrix.translateM(mModelMatrix, 0, 0f, -1.f, 0f);
                Matrix.rotateM(mModelMatrix, 0, -angle, 1f, 0f, 0f);
                Matrix.translateM(mModelMatrix, 0, 0f, 1.f, 0f);
            }

            if (orientation == 2) {
                Matrix.translateM(mModelMatrix, 0, 1.f, 0f, 0f);
                Matrix.rotateM(mModelMatrix, 0, -angle, 0f, 1f, 0f);
                Matrix.translateM(mModelMatrix, 0, -1.f, 0f, 0f);
            }

            if (orientation == 3) {
                Matrix.translateM(mModelMatrix, 0, 0f, 1.f, 0f);
                Matrix.rotateM(mModelMatrix, 0, angle, 1f, 0f, 0f);
                Matrix.translateM(mModelMatrix, 0, 0f, -1.f, 0f);
            }
        } else if (effectType == 3) {
            // Type 3 matches type 0 orientation (o + 3) % 4.
            if (orientation == 0) {
                Matrix.translateM(mModelMatrix, 0, 1.f, 0f, 0f);
                Matrix.rotateM(mModelMatrix, 0, -angle, 0f, 1f, 0f);
                Matrix.translateM(mModelMatrix, 0, -1.f, 0f, 0f);
            }

            if (orientation == 1) {
                Matrix.translateM(mModelMatrix, 0, 0f, 1.f, 0f);
                Matrix.rotateM(mModelMatrix, 0, angle, 1f, 0f, 0f);
                Matrix.translateM(mModelMatrix, 0, 0f, -1.f, 0f);
            }

            if (orientation == 2) {
                Matrix.translateM(mModelMatrix, 0, -1.f, 0f, 0f);
                Matrix.rotateM(mModelMatrix, 0, angle, 0f, 1f, 0f);
                Matrix.translateM(mModelMatrix, 0, 1.f, 0f, 0f);
            }

            if (orientation == 3) {
                Matrix.translateM(mModelMatrix, 0, 0f, -1.f, 0f);
                Matrix.rotateM(mModelMatrix, 0, -angle, 1f, 0f, 0f);
                Matrix.translateM(mModelMatrix, 0, 0f, 1.f, 0f);
            }
        }

        // Only the first shape, the plane from the constructor, receives the transform.
        QuadRenderer shape = mGLShapeList.get(0);
        shape.applyTransform(mModelMatrix);
    }
}
