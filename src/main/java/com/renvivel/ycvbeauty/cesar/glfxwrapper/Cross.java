/*
 * Transition that fades and zooms between two inputs. Two cropped planes share one program: the
 * first samples texture index 0 at full alpha, the second samples index 1 with an alpha equal to
 * the progress. prepare computes that progress from the time and the percentage parameter, then
 * scales the first plane from 1 up to 4 while the second shrinks from 4 to 1. drawRenderObj binds
 * the target and draws the planes in list order, so prepare must run first for the alpha and sizes
 * to follow the current time.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import app.log.ValueDefaults;

import android.opengl.GLES20;
import android.opengl.Matrix;

import cesar.params.FloatParam;
import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;

import java.util.Map;

/**
 * The GLSL operator for Cross FX.
 */
public class Cross extends GLRenderHandler {
    ////////////////////////////////////
    // PROTECTED VARIABLE DEFINITION
    ////////////////////////////////////
    protected float mfProgress;
    /**
     * Scratch matrix reused for both planes in prepare.
     */
    protected float[] mTransformMatrix;

    ////////////////////////////////////
    // PUBLIC FUNCTION DEFINITION
    ////////////////////////////////////

    public Cross(Map<String, Object> paramMap) {
        // The two planes are identical; their list positions 0 and 1 tie each one to a texture
        // index and a scale direction.
        super(paramMap);
        mTransformMatrix = new float[16];
        mGLShapeList.add(new Plane.ShapeBuilder()
            .setCrop(mGLFX.getParameter("cropLeft"),
                mGLFX.getParameter("cropTop"),
                mGLFX.getParameter("cropWidth"),
                mGLFX.getParameter("cropHeight"))
            .build());
        mGLShapeList.add(new Plane.ShapeBuilder()
            .setCrop(mGLFX.getParameter("cropLeft"),
                mGLFX.getParameter("cropTop"),
                mGLFX.getParameter("cropWidth"),
                mGLFX.getParameter("cropHeight"))
            .build());
    }

    @Override
    public void drawRenderObj(Map<String, Object> drawObj) {
        final boolean bRenderToFBO = ValueDefaults.booleanOrDefault((Boolean)drawObj.get("renderToFBO"));
        final String[] oesNameList = (String[])drawObj.get("oesNameList");
        final int[] oesTexIDList = (int[])drawObj.get("oesTexIDList");
        final String[] fboNameList = (String[])drawObj.get("fboNameList");
        final int[] fboTexIDList = (int[])drawObj.get("fboTexIDList");
        final float[] projectionMatrix = (float[])drawObj.get("projectionMatrix");
        final float[] viewMatrix = (float[])drawObj.get("viewMatrix");
        final String renderMode = (String)drawObj.get("renderMode");

        // Returns before binding any framebuffer when the program is absent.
        if( mProgramObject == -1 ) {
            return;
        }

        // Putting the constant first keeps a null renderMode from throwing. If neither mode
        // matches, nothing is bound here and drawing goes to the current framebuffer.
        if (GLRenderObj.RenderTarget.RENDER_TO_FBO.toString().equals(renderMode)) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString().equals(renderMode)) {
            bindPrimaryFramebuffer();
            GLRendererThread.checkGlError("glBindFramebuffer:0");
        }

        // program start
        GLRendererThread.setRenderState(0);
        GLES20.glUseProgram(mProgramObject);
        GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=" + mProgramObject);

        // Perform the initialization operations before GL drawing
        for (final TextureBase handler : mHandlerMap.keySet()) {
            handler.bind(mProgramObject);
            GLRendererThread.checkGlError("Handler doWork");
        }

        // Null lists are skipped; otherwise names pair with IDs up to the shorter of the two
        // arrays.
        if (oesNameList != null && oesTexIDList != null) {
            for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
                attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
            }
        }
        if (fboNameList != null && fboTexIDList != null) {
            for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
                attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
            }
        }

        // Perform the operations before GL drawing
        // Sets the projection matrix
        int u_PMatrix_Loc = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(u_PMatrix_Loc, 1, false, projectionMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        // Sets the view matrix
        int u_VMatrix_Loc = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(u_VMatrix_Loc, 1, false, viewMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        // Sets transparency
        int u_Alpha_Loc = GLES20.glGetUniformLocation(mProgramObject, "u_Alpha");
        // Both uniforms are set again before each plane because the planes share the program.
        int u_TxIndex_Loc = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");

        GLES20.glUniform1f(u_Alpha_Loc, 1.0f);
        GLES20.glUniform1i(u_TxIndex_Loc, 0);
        // Drawn first so that the second plane lands on top.
        mGLShapeList.get(0).draw(mProgramObject, bRenderToFBO);

        // Alpha follows the progress, for example 0.25 a quarter of the way through.
        GLES20.glUniform1f(u_Alpha_Loc, mfProgress);
        GLES20.glUniform1i(u_TxIndex_Loc, 1);
        mGLShapeList.get(1).draw(mProgramObject, bRenderToFBO);

        // program end
    }

    @Override
    public void prepare(Map<String, Object> paramMap) {
        super.prepare(paramMap);

        final long startTime = ValueDefaults.longOrDefault((Long)paramMap.get("startTime"));
        final long endTime = ValueDefaults.longOrDefault((Long)paramMap.get("endTime"));
        final long timeUs = ValueDefaults.longOrDefault((Long)paramMap.get("timeUs"));

        final float progressStartValue = ValueDefaults.floatOrDefault((Float)paramMap.get("progressStart"));
        final float progressEndValue = ValueDefaults.floatOrDefault((Float)paramMap.get("progressEnd"));

        // Example: start 0, end 1,000,000, timeUs 250,000 and a progress range of 0 to 1 give
        // 0.25.
        mfProgress = ((float)(timeUs - startTime) / (endTime - startTime)) * (
            progressEndValue - progressStartValue) + progressStartValue;

        FloatParam percentageParam = (FloatParam)mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
        // Without the parameter the transforms are not updated and keep whatever the last call
        // set.
        if (percentageParam == null) {
            return;
        }
        // Remaps the progress; a range of 1 with offset 0 leaves it unchanged.
        mfProgress = (mfProgress * percentageParam.getRange()) + percentageParam.getOffset();

        Matrix.setIdentityM(mTransformMatrix, 0);
        // Progress 0 gives sizes 1 and 4, and progress 1 gives 4 and 1, so the planes swap sizes.
        // At 0.25 they are 1.75 and 3.25.
        Matrix.scaleM(mTransformMatrix, 0, 1.0f + 3.0f * mfProgress, 1.0f + 3.0f * mfProgress, 1.0f);
        mGLShapeList.get(0).applyTransform(mTransformMatrix);

        Matrix.setIdentityM(mTransformMatrix, 0);
        Matrix.scaleM(mTransformMatrix, 0, 4.0f - 3.0f * mfProgress, 4.0f - 3.0f * mfProgress, 1.0f);
        mGLShapeList.get(1).applyTransform(mTransformMatrix);
    }
}
