/*
 * Shakes the cropped, rotated input plane over a background of a chosen colour, shifting it a
 * small distance in a direction that jumps by a fixed angle every few frames. The constructor
 * builds the plane. prepare, called before each draw, advances a frame counter, turns the
 * frequency, angle and level parameters into an offset and stores it as the plane's transform.
 * drawRenderObj then clears the target to the colour parameter and draws the plane with the
 * supplied textures and matrices. The counter persists across calls, so each prepare call moves
 * the shake one frame on.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;

import cesar.params.ColorParameter;
import cesar.params.FloatParam;
import cesar.params.IntParam;
import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.util.Map;

public class Quake extends GLRenderHandler {

    private static final float ROCKING_BOUNDARY = 0.4f;

    protected float[] mModelMatrix = new float[16];
    float mfStrength;
    long mlBeatingDuration;
    float mfOldProgress = -1;
    int mDirection = 0;
    /**
     * Counts prepare calls and is never reset here, so the shake direction depends on how many
     * frames have been prepared since construction.
     */
    protected int mFrameCount = 0;

    public Quake(Map<String, Object> params) {
        super(params);

        // Builds one plane, cropped and rotated from the effect's crop and rotateAngle parameters;
        // prepare later transforms the first shape in this list.
        mGLShapeList.add(new Plane.ShapeBuilder().setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight")).setRotation(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"), mGLFX.getParameter("rotateAngleZ")).build());
    }

    @Override public void drawRenderObj(Map<String, Object> params) {
        boolean renderToFBO = (boolean) params.get("renderToFBO");
        String[] oesName = (String[]) params.get("oesNameList");
        int[] oesTexID = (int[]) params.get("oesTexIDList");
        String[] fboName = (String[]) params.get("fboNameList");
        int[] fboTexID = (int[]) params.get("fboTexIDList");
        float[] mPMatrix = (float[]) params.get("projectionMatrix");
        float[] mVMatrix = (float[]) params.get("viewMatrix");
        String renderMode = (String) params.get("renderMode");

        // Colour channels arrive as 0–255 integers and are scaled to the 0–1 range glClearColor
        // expects, so 255 becomes 1.0.
        ColorParameter param = ((ColorParameter) mGLFX.getParameter("IDS_Vi_Param_bColor_Name"));
        float colorR = (float) param.getRed() / 255.0f;
        float colorG = (float) param.getGreen() / 255.0f;
        float colorB = (float) param.getBlue() / 255.0f;
        // Nothing is drawn, not even the clear, until the shader program has been built.
        if (mProgramObject != -1) {

            // Any other renderMode leaves whichever framebuffer is currently bound.
            if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
            } else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
                bindPrimaryFramebuffer();
                GLRendererThread.checkGlError("glBindFramebuffer:0");
            }

            // Clearing to the chosen colour fills the strip that the shifted plane no longer
            // covers.
            GLES20.glClearColor(colorR, colorG, colorB, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            GLRendererThread.setRenderState(0);
            GLES20.glUseProgram(mProgramObject);
            GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

            for (TextureBase handler : mHandlerMap.keySet()) {
                handler.bind(mProgramObject);
                GLRendererThread.checkGlError("Handler doWork");
            }

            // Each loop stops at the shorter of its name and ID arrays, so extra entries in either
            // array are ignored.
            for (int i = 0; i < oesName.length && i < oesTexID.length; i++)
                attachOESTex(mProgramObject, oesName[i], oesTexID[i]);

            for (int i = 0; i < fboName.length && i < fboTexID.length; i++)
                attach2DTex(mProgramObject, fboName[i], fboTexID[i]);

            int mPMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(mPMatrixHandle, 1, false, mPMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");
            int mVMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(mVMatrixHandle, 1, false, mVMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");
            // The shapes carry the model transform set by prepare, so prepare must run first for
            // this frame's offset to show.
            for (QuadRenderer shape : mGLShapeList) {
                shape.draw(mProgramObject, renderToFBO);
                GLRendererThread.checkGlError("draw shape:");
            }
        }
    }

    @Override public void prepare(Map<String, Object> params) {
        super.prepare(params);
        long startTime = (long) params.get("startTime");
        long endTime = (long) params.get("endTime");
        long timeUs = (long) params.get("timeUs");

        IntParam frequency = (IntParam) mGLFX.getParameter("IDS_Vi_Param_Frequency_Name");
        // Inverts the frequency within its range so that a higher value gives a shorter period:
        // with min 1 and max 10, a value of 10 gives 1 frame and a value of 1 gives 10.
        int quakePeriod = frequency.getMin() + frequency.getMax() + 1 - frequency.getValue();
        // AngleStart selects a starting angle in 30° steps. AngleStep maps a float to degrees by
        // multiplying by 180 and truncating, so 0.5 gives 90.
        int angleStart = ((IntParam) mGLFX.getParameter("IDS_Vi_Param_AngleStart_Name")).getValue() * 30;
        int angleStep = (int) (((FloatParam) mGLFX.getParameter("IDS_Vi_Param_AngleStep_Name")).getValue() * 180);
        float level = ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Quake_Level_Name")).getValue();

        int currentCount = mFrameCount;
        // Uses integer division, so with a period of 3, frames 0–2 use step 0, frames 3–5 use step
        // 1, and so on.
        int direction = currentCount / quakePeriod; // For every quakePeriod frames, get direction
        mFrameCount += 1; // Next frame
        // The angle grows without bound as frames pass; cos and sin accept any angle, so no wrap
        // is needed.
        int angleInDegree = angleStart + direction * angleStep;
        // Converts degrees to radians (π/180).
        double val = angleInDegree * 0.017453292f;

        // Divides the level by the view size, so the offset shrinks as the view grows. For
        // example, start 0, step 90 and period 2 give an offset of (level/width, 0) on frames 0–1
        // and about (0, level/height) on frames 2–3.
        float offsetX = (float) (Math.cos(val)) * level / mViewWidth;
        float offsetY = (float) (Math.sin(val)) * level / mViewHeight;

        // Rebuilds the matrix from identity each frame, so offsets never accumulate.
        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.translateM(mModelMatrix, 0, offsetX, offsetY, 0f);
        mGLShapeList.get(0).applyTransform(mModelMatrix);
    }
}
