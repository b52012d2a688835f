/*
 * Applies a vertical stretch about a chosen row by drawing the frame through a shader that reads
 * per-row shifts from a one-pixel-wide distortion mask texture. initAllFBO creates the mask as a 1
 * by mViewHeight texture. init builds mask texture coordinates and sin/cos uniforms from the
 * orientation angle. prepare rebuilds the mask only when degree, size, centre or inverse changes.
 * drawRenderObj binds the mask on texture unit 3 with the frame textures and draws each shape in
 * mGLShapeList, here the one cropped and rotated plane added by the constructor.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;

import cesar.params.BooleanParameter;
import cesar.params.FloatParam;
import cesar.params.Param;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;

public class VStretch extends GLRenderHandler {

    private static final boolean ENABLE_DEBUG_LOG = false;
    private static final String DEBUG_TAG = "VStretch";
    /**
     * Sin and cos of the orientation angle, set in init and passed as shader uniforms.
     */
    protected float mDisVecRotateCos;
    protected float mDisVecRotateSin;
    protected FloatBuffer mDisTexCoordsBuf = null;
    /**
     * Cached parameter values from the last mask build; prepare compares against them to decide
     * whether to rebuild.
     */
    float mDegree;
    float mSize;
    float mCenterY;
    boolean mInverse;

    public VStretch(Map<String, Object> functionExtras) {
        super(functionExtras);
        mGLShapeList.add(new Plane.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .setRotation(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"),
                        mGLFX.getParameter("rotateAngleZ")).build());

        // -1 sentinels make the first prepare rebuild the mask unless the parameters themselves
        // equal these values.
        mDegree = -1;
        mSize = -1;
        mCenterY = 0.5f;
        mInverse = false;
    }

    public static void debugLog(String message, Object... formatArgs) {
    }

    //Distortion Mask
    private final int[] mDistortionFBTexID = {-1};
    /**
     * One-element arrays so initFBO can write the framebuffer and texture IDs into them; both stay
     * -1 until initAllFBO runs.
     */
    private final int[] mDistortionFBObj = {-1};


    /**
     * Builds one RGBA texel per view row, of which only B and A are written. Together they hold a
     * 16-bit shift biased by 32768, with 0x8000 meaning no shift. It uploads the texel column to
     * the mask texture, so it needs the GL thread and a texture already created by initAllFBO.
     */
    private void updateDistortionmask() {
        byte[] buf = new byte[mViewHeight * 4];
        float radianPerDegree = 1f / mDegree;
        int centerY = (int) (mViewHeight * mCenterY);
        float startFunctionShiftY = 0.0f;
        if (centerY >= mViewHeight / 2) {
            // The stretch radius is the distance from the centre row to the farther frame edge,
            // scaled by size. Height 1000, centre 0.5 and size 0.5 give 250.
            startFunctionShiftY = centerY * mSize;
        } else {
            startFunctionShiftY = (mViewHeight - centerY) * mSize;
        }

        // mUnit is chosen so both curves below map distance R to R, which makes the shift zero at
        // the centre and at the band edge and joins smoothly with the unshifted rows.
        float mUnit = startFunctionShiftY / (float) Math.log(mDegree * startFunctionShiftY + 1);
        float mInv = 1.0f / mUnit;
        int index = 0;
        for (int i = 0; i < mViewHeight; ++i) {
            float shiftY;
            float distance = Math.abs(i - centerY);
            // Rows outside the band, and a zero degree or radius, get the neutral value.
            if (distance > startFunctionShiftY || mDegree == 0 || startFunctionShiftY == 0) {
                buf[index + 2] = (byte) 0x80;
                buf[index + 3] = (byte) 0x00;
            } else {
                if (mInverse) {
                    shiftY = mUnit * (float) Math.log(distance * mDegree + 1);
                } else {
                    // With R 250 and degree 0.01, mUnit ≈ 199.6; at distance 100 this gives
                    // (e^0.501-1)/0.01 ≈ 65, so the shift is ≈ 35.
                    shiftY = ((float) Math.exp(distance * mInv) - 1) * radianPerDegree;
                }
                shiftY = distance - shiftY;

                // Rows below the centre shift the opposite way.
                if (i > centerY) {
                    shiftY = -shiftY;
                }
                // A shift of one full view height spans the 65536 range. The ≈35-pixel shift in a
                // 1000-row view gives about 35058, stored as B 136 and A 242.
                int shiftYIndex = (int) (shiftY * 65536 / mViewHeight + 32768);

                buf[index + 2] = (byte) (shiftYIndex / 256);
                buf[index + 3] = (byte) (shiftYIndex % 256);

            }
            index += 4;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mDistortionFBTexID[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, mViewHeight,
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                ByteBuffer.wrap(buf));
    }

    @Override
    public void drawRenderObj(Map<String, Object> functionExtras) {
        // Unlike the other extras handling, this unboxes renderToFBO and walks both lists without
        // null checks, so callers must supply renderToFBO, renderMode and all four lists.
        boolean isRenderToFbo = (Boolean) functionExtras.get("renderToFBO");
        String[] oesNameList = (String[]) functionExtras.get("oesNameList");
        int[] oesTexIDList = (int[]) functionExtras.get("oesTexIDList");
        String[] fboNameList = (String[]) functionExtras.get("fboNameList");
        int[] fboTexIDList = (int[]) functionExtras.get("fboTexIDList");
        float[] projectionMatrix = (float[]) functionExtras.get("projectionMatrix");
        float[] viewMatrix = (float[]) functionExtras.get("viewMatrix");
        String strRenderMode = (String) functionExtras.get("renderMode");

        int programObject = mProgramObject;
        if (programObject == -1) {
            return;
        }

        // Only FBO mode clears; screen mode draws over the bound primary framebuffer.
        if (strRenderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {  //render to FBO
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (strRenderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {  //render to Screen
            bindPrimaryFramebuffer();
            GLRendererThread.checkGlError("glBindFramebuffer:0");
        }

        //set Active Texture unit zero for using all tecture
        GLRendererThread.setRenderState(0);

        GLES20.glUseProgram(programObject);
        GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", programObject);

        for (int texlistIndx = 0; texlistIndx < oesNameList.length; texlistIndx++) {
            if (texlistIndx < oesTexIDList.length)
                attachOESTex(programObject, oesNameList[texlistIndx], oesTexIDList[texlistIndx]);
        }

        for (int texlistIndx = 0; texlistIndx < fboNameList.length; texlistIndx++) {
            if (texlistIndx < fboTexIDList.length)
                attach2DTex(programObject, fboNameList[texlistIndx], fboTexIDList[texlistIndx]);
        }

        int pMatSlot = GLES20.glGetUniformLocation(programObject, "u_PMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");

        GLES20.glUniformMatrix4fv(pMatSlot, 1, false, projectionMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        int vMatSlot = GLES20.glGetUniformLocation(programObject, "u_VMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");

        GLES20.glUniformMatrix4fv(vMatSlot, 1, false, viewMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        // bind distortion mask texture
        int txHandle = GLES20.glGetUniformLocation(programObject, "u_distortionMask");
        GLRendererThread.checkGlError("glGetUniformLocation");

        // The mask uses unit 3, so it must not collide with the units the frame textures use.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mDistortionFBTexID[0]);
        GLES20.glUniform1i(txHandle, 3);
        GLRendererThread.checkGlError("glUniform1f");

        int hTxCoords = GLES20.glGetAttribLocation(programObject, "a_texDisCoords");
        // Per-vertex coordinates into the mask, ordered in init for the current orientation.
        GLES20.glVertexAttribPointer(hTxCoords, 2, GLES20.GL_FLOAT, false, 0, mDisTexCoordsBuf);
        GLES20.glEnableVertexAttribArray(hTxCoords);

        int texParamRotSinSlot = GLES20.glGetUniformLocation(programObject, "u_VecRotateSin");
        GLES20.glUniform1f(texParamRotSinSlot, mDisVecRotateSin);

        int texParamRotCosSlot = GLES20.glGetUniformLocation(programObject, "u_VecRotateCos");
        GLES20.glUniform1f(texParamRotCosSlot, mDisVecRotateCos);

        for (QuadRenderer i : mGLShapeList) {
            i.draw(programObject, isRenderToFbo);
            GLRendererThread.checkGlError("draw shape:");
        }
    }

    @Override
    public void init(Map<String, Object> functionExtras) {
        super.init(functionExtras);
        Param orientationAngleParam = mGLFX.getParameter("orientationAngle");

        float orientationAngle = 0.0f;
        if (orientationAngleParam != null)
            orientationAngle = ((FloatParam) orientationAngleParam).getValue();

        float[] disTexCoords = null;
        // Only the four right angles are handled; any other value leaves the array null, so init
        // needs one of them. Each case assigns the same four corners to the vertices in a rotated
        // order.
        if (orientationAngle == 0) {
            disTexCoords = new float[]{
                    0.0f, 0.0f,
                    1.0f, 0.0f,
                    0.0f, 1.0f,
                    1.0f, 1.0f};
        } else if (orientationAngle == 90) {
            disTexCoords = new float[]{
                    0.0f, 1.0f,
                    0.0f, 0.0f,
                    1.0f, 1.0f,
                    1.0f, 0.0f};
        } else if (orientationAngle == 180) {
            disTexCoords = new float[]{
                    0.0f, 1.0f,
                    1.0f, 1.0f,
                    0.0f, 0.0f,
                    1.0f, 0.0f};
        } else if (orientationAngle == 270) {
            disTexCoords = new float[]{
                    1.0f, 0.0f,
                    1.0f, 1.0f,
                    0.0f, 0.0f,
                    0.0f, 1.0f};
        }

        if (mDisTexCoordsBuf != null)
            mDisTexCoordsBuf.clear();

        mDisTexCoordsBuf = ByteBuffer.allocateDirect(disTexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mDisTexCoordsBuf.put(disTexCoords).position(0);

        // Degrees to radians; 90 gives sin 1 and cos ≈ 0.
        float radian = (orientationAngle / 180f) * 3.1415927f;
        mDisVecRotateSin = (float) Math.sin(radian);
        mDisVecRotateCos = (float) Math.cos(radian);
    }

    @Override
    public void initAllFBO() {
        super.initAllFBO();
        // The mask is a 1-wide, mViewHeight-tall target that matches the byte layout
        // updateDistortionmask uploads.
        initFBO(mDistortionFBObj, mDistortionFBTexID, 1, mViewHeight);
    }

    @Override
    public void prepare(Map<String, Object> functionExtras) {
        super.prepare(functionExtras);

        FloatParam degreeParam = (FloatParam) mGLFX.getParameter("IDS_Vi_Param_Degree_Name");
        FloatParam sizeParam = (FloatParam) mGLFX.getParameter("IDS_Vi_Param_Size_Name");
        BooleanParameter inverseParam = (BooleanParameter) mGLFX.getParameter("IDS_Vi_Param_Inverse_Name");
        FloatParam yOffsetParam = (FloatParam) mGLFX.getParameter("IDS_Vi_Param_YOffset_Name");

        float degree = degreeParam.getValue();
        float size = sizeParam.getValue();
        boolean inverse = inverseParam.getValue();
        float centerY = yOffsetParam.getValue();

        // Regenerating the mask means a CPU loop and texture upload, so it happens only when one
        // of the four values changes.
        if (mDegree != degree || mSize != size || mCenterY != centerY || mInverse != inverse) {
            mDegree = degree;
            mSize = size;
            mCenterY = centerY;
            mInverse = inverse;
            updateDistortionmask();
        }

    }

    @Override
    public void releaseAllFBO() {
        super.releaseAllFBO();
        // Frees the mask framebuffer and texture along with the base class buffers.
        releaseFBOBuffer(mDistortionFBObj, mDistortionFBTexID);
    }
}
