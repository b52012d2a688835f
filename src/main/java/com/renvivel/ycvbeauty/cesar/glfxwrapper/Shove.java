/*
 * Renders a two-layer push transition. The constructor creates two planes with the same crop and
 * reads a direction index. prepare turns the clip's playback time into a progress value and
 * translates both planes in opposite directions. drawRenderObj binds the output target, shader
 * inputs and matrices, then draws plane 0 and then plane 1, setting u_TxIndex to 0 or 1 before
 * each draw.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.log.ValueDefaults;

import cesar.params.SelectionParam;
import cesar.params.FloatParam;
import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;

import java.util.Map;

// 移動推進
public class Shove extends GLRenderHandler {
    /**
     * Direction index, read once at construction and 0 when the parameter is absent. prepare
     * handles 0 to 3; any other value leaves both layers untranslated.
     */
    int mDirection;

    public Shove(Map<String, Object> e) {
        super(e);
        // Both planes share the same crop parameters. Index 0 is the front layer and index 1 the
        // back layer, matching the u_TxIndex values set in drawRenderObj.
        mGLShapeList.add((new Plane.ShapeBuilder())
                .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop")
                        , mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .build());

        mGLShapeList.add((new Plane.ShapeBuilder())
                .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop")
                        , mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .build());

        mDirection = 0;
        SelectionParam direction = ((SelectionParam) mGLFX.getParameter("IDS_Tr_Param_Direction_Name"));
        if (direction != null) {
            mDirection = direction.getIndex();
        }
    }

    @Override
    public void drawRenderObj(Map<String, Object> e) {
        boolean renderToFBO = ValueDefaults.booleanOrDefault((Boolean) e.get("renderToFBO"));
        String[] attachOESNameList = (String[]) e.get("oesNameList");
        int[] attachOESTexIDList = (int[]) e.get("oesTexIDList");
        String[] attachFBOTexNameList = (String[]) e.get("fboNameList");
        int[] attachFBOTexIDList = (int[]) e.get("fboTexIDList");
        float[] projectionMatrix = (float[]) e.get("projectionMatrix");
        float[] viewMatrix = (float[]) e.get("viewMatrix");
        String renderMode = ((String) e.get("renderMode"));

        // When mProgramObject is -1 the whole draw is skipped and no GL state is touched.
        if (mProgramObject != -1) {
            // An FBO target is bound and cleared to opaque black, so any area the moving layers
            // leave uncovered comes out black. A screen target binds the primary framebuffer. Any
            // other or missing renderMode keeps whatever framebuffer is already bound.
            if (GLRenderObj.RenderTarget.RENDER_TO_FBO.toString().equals(renderMode)) {
                bindFrameBuffer(mOutFBObj, mOutFBTexID);

                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            } else if (GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString().equals(renderMode)) {
                bindPrimaryFramebuffer();
                GLRendererThread.checkGlError("glBindFramebuffer:0");
            }

            GLRendererThread.setRenderState(0);
            GLES20.glUseProgram(mProgramObject);
            GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=" + mProgramObject);

            // Every parameter texture in mHandlerMap binds itself to the program before the
            // per-frame OES and 2D textures are attached.
            for (TextureBase handler : mHandlerMap.keySet()) {
                handler.bind(mProgramObject);
                GLRendererThread.checkGlError("Handler doWork");
            }

            // Names and IDs pair by index. A null array skips the group, and a length mismatch
            // stops at the shorter array: 3 names and 2 IDs attach 2 textures.
            if (attachOESNameList != null && attachOESTexIDList != null) {
                for (int i = 0; i < attachOESNameList.length && i < attachOESTexIDList.length; i++) {
                    attachOESTex(mProgramObject, attachOESNameList[i], attachOESTexIDList[i]);
                }
            }

            if (attachFBOTexNameList != null && attachFBOTexIDList != null) {
                for (int i = 0; i < attachFBOTexNameList.length && i < attachFBOTexIDList.length; i++) {
                    attach2DTex(mProgramObject, attachFBOTexNameList[i], attachFBOTexIDList[i]);
                }
            }

            int uPMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(uPMatrix, 1, false, projectionMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            int uVMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(uVMatrix, 1, false, viewMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            int txIndex = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");

            // The front layer is drawn first and the back layer second, each right after u_TxIndex
            // is set to its plane index.
            GLES20.glUniform1i(txIndex, 0); // Top layer
            mGLShapeList.get(0).draw(mProgramObject, renderToFBO);

            GLES20.glUniform1i(txIndex, 1); // back layer
            mGLShapeList.get(1).draw(mProgramObject, renderToFBO);
        }
    }

    protected float[] mTransformMatrix = new float[16];

    @Override
    public void prepare(Map<String, Object> e) {
        super.prepare(e);

        long startTime = ValueDefaults.longOrDefault((Long) e.get("startTime"));
        long endTime = ValueDefaults.longOrDefault((Long) e.get("endTime"));
        long timeUs = ValueDefaults.longOrDefault((Long) e.get("timeUs"));
        float progressStart = ValueDefaults.floatOrDefault((Float) e.get("progressStart"));
        float progressEnd = ValueDefaults.floatOrDefault((Float) e.get("progressEnd"));
        // For startTime 0, endTime 1000000 and timeUs 250000, percentage is 0.25; with
        // progressStart 0 and progressEnd 1, progress is also 0.25. If endTime equals startTime,
        // the float division yields infinity or NaN.
        float percentage = (timeUs - startTime) / (float) (endTime - startTime);
        float progress = (progressEnd - progressStart) * percentage + progressStart;

        // Without the percentage parameter, prepare sets no transforms, so the planes keep
        // whatever they had before.
        FloatParam percentageParam = (FloatParam) mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
        if (percentageParam != null) {
            // With min 0 and value 1, generatePct equals progress; value scales how far along the
            // slide a given progress reaches.
            final float generatePct = percentageParam.getMin() + (percentageParam.getValue() * progress);

            float front_xMove = 0, front_yMove = 0;
            float back_xMove = 0, back_yMove = 0;

            // The front layer slides out while the back layer slides in from the opposite side.
            switch (mDirection) {
                // Case 0 at generatePct 0.25 moves the front +0.5 in y and places the back at
                // -1.5. At 1.0 the front is 2 units away and the back has reached 0, so the layers
                // swap places.
                case 0:
                    front_yMove = 2 * generatePct;
                    back_yMove = 2 * (generatePct - 1.0f);
                    break;
                case 1:
                    front_yMove = -2 * generatePct;
                    back_yMove = 2 * (1.0f - generatePct);
                    break;
                case 2:
                    // The x offsets are scaled by view width over height. For example, 1920 by
                    // 1080 at 0.25 gives front about -0.89 and back about 2.67. The product is
                    // already a float before the division, so integer sizes are not truncated.
                    front_xMove = -2 * generatePct * mViewWidth / mViewHeight;
                    back_xMove = 2 * (1.0f - generatePct) * mViewWidth / mViewHeight;
                    break;
                case 3:
                    front_xMove = 2 * generatePct * mViewWidth / mViewHeight;
                    back_xMove = -2 * (1.0f - generatePct) * mViewWidth / mViewHeight;
                    break;
            }

            // The single matrix array is reset and rebuilt for each plane, back layer first and
            // front layer second.
            Matrix.setIdentityM(mTransformMatrix, 0);
            Matrix.translateM(mTransformMatrix, 0, back_xMove, back_yMove, 0f);
            mGLShapeList.get(1).setTransformMatrix(mTransformMatrix);

            Matrix.setIdentityM(mTransformMatrix, 0);
            Matrix.translateM(mTransformMatrix, 0, front_xMove, front_yMove, 0f);
            mGLShapeList.get(0).setTransformMatrix(mTransformMatrix);
        }
    }
}
