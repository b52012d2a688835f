/*
 * Draws a two-layer transition in which a second plane turns into place over a first, both using
 * the same crop. prepare turns the clip time into a percentage and builds a transform for plane 1
 * alone, pairing a rotation about z, corrected for the view's aspect ratio, with an optional
 * pop-out scale. drawRenderObj binds the output target, the program, the handler parameters and
 * the supplied textures, then draws plane 0 with texture index 0 and plane 1 with index 1. init
 * must run before prepare, because prepare divides by the ratio that init stores.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import app.log.ValueDefaults;

import android.opengl.GLES20;
import android.opengl.Matrix;

import cesar.params.BooleanParameter;
import cesar.params.FloatParam;
import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;

import java.util.Iterator;
import java.util.Map;

public class RotateCW extends GLRenderHandler {
    /**
     * Rebuilt from identity on each prepare and given to plane 1 only.
     */
    protected float[] mTransformMatrix = new float[16];
    /**
     * View width over height, set in init and 0 until then.
     */
    private float mRatio;

    public RotateCW(Map<String, Object> params) {
        super(params);

        // Plane 0 is drawn first, with u_TxIndex 0, and is never given a transform here.
        mGLShapeList.add(new Plane.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight"))
                .build());

        // Plane 1 has the same crop; prepare animates it, and it is drawn second, over plane 0.
        mGLShapeList.add(new Plane.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight"))
                .build());
    }

    @Override
    public void drawRenderObj(Map<String, Object> param) {
        //-- extract parameters required
        boolean renderToFBO = ValueDefaults.booleanOrDefault(((Boolean) param.get("renderToFBO")));
        String[] oesNameList = (String[]) param.get("oesNameList");
        int[] oesTexIDList = (int[]) param.get("oesTexIDList");
        String[] fboNameList = (String[]) param.get("fboNameList");
        int[] fboTexIDList = (int[]) param.get("fboTexIDList");
        float[] mPMatrix = (float[]) param.get("projectionMatrix");
        float[] viewMatrix = (float[]) param.get("viewMatrix");
        String renderMode = (String) param.get("renderMode");

        if (mProgramObject != -1) {

            //-- switch render object's output
            if (GLRenderObj.RenderTarget.RENDER_TO_FBO.toString().equals(renderMode)) {
                this.bindFrameBuffer(mOutFBObj, mOutFBTexID);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else if (GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString().equals(renderMode)) {
                this.bindPrimaryFramebuffer();
                GLRendererThread.checkGlError("glBindFramebuffer:" + 0);
            }

            GLRendererThread.setRenderState(0);

            //-- bind shader program
            GLES20.glUseProgram(mProgramObject);
            GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=" + mProgramObject);

            //-- binding instances
            Iterator itr = mHandlerMap.keySet().iterator();
            while (itr.hasNext()) {
                TextureBase handler = (TextureBase) itr.next();
                handler.bind(mProgramObject);
                GLRendererThread.checkGlError("Handler doWork");
            }

            //-- attach OES textures by given names
            if (null != oesNameList && null != oesTexIDList) {
                // Only index pairs found in both arrays are attached: with 3 names and 2 IDs, 2
                // textures are attached. If either array is null, this step is skipped.
                int guard = (oesNameList.length < oesTexIDList.length) ? oesNameList.length : oesTexIDList.length;
                for (int x = 0; x < guard; x++) {
                    this.attachOESTex(mProgramObject, oesNameList[x], oesTexIDList[x]);
                }
            }

            //-- attach input texture by given names
            if (null != fboNameList && null != fboTexIDList) {
                int guard = (fboNameList.length < fboTexIDList.length) ? fboNameList.length : fboTexIDList.length;
                for (int x = 0; x < guard; x++) {
                    this.attach2DTex(mProgramObject, fboNameList[x], fboTexIDList[x]);
                }
            }

            //--geometry input
            int u_PMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(u_PMatrix, 1, false, mPMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            int u_VMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(u_VMatrix, 1, false, viewMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            // The shader picks its input by u_TxIndex, so the index is set before each draw: 0 for
            // plane 0, then 1 for plane 1.
            int u_TxIndex = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");
            GLES20.glUniform1i(u_TxIndex, 0);
            mGLShapeList.get(0).draw(mProgramObject, renderToFBO);
            GLES20.glUniform1i(u_TxIndex, 1);
            mGLShapeList.get(1).draw(mProgramObject, renderToFBO);
        }
    }

    @Override
    public void init(Map<String, Object> param) {
        super.init(param);

        // The casts keep the fraction, so a 1920 by 1080 view gives about 1.78 instead of 1.
        this.mRatio = (float) this.mViewWidth / (float) this.mViewHeight;
    }

    @Override
    public void prepare(Map<String, Object> param) {
        super.prepare(param);


        boolean isPopOut = ((BooleanParameter) mGLFX.getParameter("IDS_Tr_Param_PopOut_Name")).getValue();
        long startTime = ValueDefaults.longOrDefault((Long) param.get("startTime"));
        long endTime = ValueDefaults.longOrDefault((Long) param.get("endTime"));
        long currentTime = ValueDefaults.longOrDefault((Long) param.get("timeUs"));

        final float progressStart = ValueDefaults.floatOrDefault((Float) param.get("progressStart"));
        final float progressEnd = ValueDefaults.floatOrDefault((Float) param.get("progressEnd"));

        // Maps the time within [startTime, endTime] onto [progressStart, progressEnd]: start 0,
        // end 1000, timeUs 250 and a range of 0 to 1 give 0.25.
        float progress = ((float) (currentTime - startTime)) / ((float) (endTime - startTime)) * (progressEnd - progressStart) + progressStart;

        FloatParam paramPercentage = (FloatParam) mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");

        if (paramPercentage != null) {
            // Without the percentage parameter the transform step is skipped, and plane 1 keeps
            // its last transform.
            float percent = paramPercentage.getOffset() + progress * paramPercentage.getRange();

            float scale;

            if (isPopOut) {
                // With pop-out, plane 1 grows from half size at percent 0 to full size at 1.
                scale = 0.5f + percent * 0.5f;
            } else {
                scale = 1.0f;
            }

            // The angle is 90 degrees at percent 0 and falls to 0 at percent 1, where plane 1 is
            // unrotated.
            float rotateAngle = 90.0f * (1.0f - percent);

            // Android Matrix calls post-multiply, so a vertex gets the last scale first (x by
            // mRatio times scale, y by scale), then the rotation, then x divided by mRatio. The
            // rotation thus acts on x stretched by the view ratio; with scale 1 and angle 0 the
            // result is identity.
            Matrix.setIdentityM(mTransformMatrix, 0);
            Matrix.scaleM(mTransformMatrix, 0, 1.0f / mRatio, 1.0f, 1.0f);
            Matrix.rotateM(mTransformMatrix, 0, rotateAngle, 0f, 0f, 1f);
            Matrix.scaleM(mTransformMatrix, 0, mRatio * scale, scale, 1.0f);
            mGLShapeList.get(1).applyTransform(mTransformMatrix);
        }
    }
}
