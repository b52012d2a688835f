/*
 * Feeds the shader a per-pixel offset mask centered on a chosen point, with strength and center
 * taken from effect parameters. prepare reads the degree and position and, only when either
 * differs from the stored values, rebuilds a view-sized mask and uploads it into
 * mOffScreenFBTexID[0]. drawRenderObj binds the target and input textures, applies the caller's
 * projection and view matrices, binds the mask on texture unit 3 as u_distortionMask and draws the
 * cropped, rotated plane built in the constructor.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.util.Log;

import cesar.params.FloatParam;
import cesar.params.PositionParam;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.nio.ByteBuffer;
import java.util.Map;

public class Square extends GLRenderHandler {
    private static final boolean ENABLE_DEBUG_LOG = false;
    private static final String DEBUG_TAG = "Square";

    public Square(Map<String, Object> params) {
        super(params);

        QuadRenderer gobj = new Plane.ShapeBuilder()
                .crop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"),
                  mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .rotate(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"),
                  mGLFX.getParameter("rotateAngleZ"))
                .build();
        mGLShapeList.add(gobj);

        // Starting values that prepare compares against, so the first prepare rebuilds the mask
        // unless degree is exactly -1 and the position exactly (0.5, 0.5).
        mDegree = -1.f;
        mCenterX = 0.5f;
        mCenterY = 0.5f;
    }

    /**
     * The first argument is used as the format string, not as the log tag; with ENABLE_DEBUG_LOG
     * false nothing is formatted or logged.
     */
    public static void debugLog(String tag, Object... args) {
        if (ENABLE_DEBUG_LOG) {
            Log.d(DEBUG_TAG, String.format(tag, args));
        }
    }

    float mDegree;
    float mCenterX;
    float mCenterY;

    // Builds the distortion mask: per-pixel x/y offsets encoded as 16-bit values in the RGBA channels.
    private void updateDistortionmask() {
        // Stored row by row, 4 bytes per pixel: R and G carry the high and low byte of the x
        // value, B and A those of the y value.
        byte[] image = new byte[mViewWidth*mViewHeight*4];

        // A zero mDegree yields zero offsets; otherwise 1 + mDegree*distance must stay positive for
        // the logarithms below.
        float a = 1.f / mDegree;
        int x;
        int y;
        float logq;
        float logp;
        float offx, offy;
        int encodedX, encodedY;

        // Center in pixels; mCenterX 0.3 on a 1000-wide view gives x = 300.
        x = (int)(mViewWidth*mCenterX);
        y = (int)(mViewHeight*mCenterY);

        // Distance from the center to the farther edge on each axis; x = 300 of 1000 gives 700.
        if (x < mViewWidth / 2) {
            logq = mViewWidth- x;
        } else {
            logq = x;
        }

        if (y < mViewHeight / 2) {
            logp = mViewHeight - y;
        } else {
            logp = y;
        }

        // After these two steps logq is ln(1 + mDegree*L)/L for that distance L, which makes
        // exp(L*logq) - 1 equal mDegree*L.
        logq = logq / (float)Math.log(1 + mDegree * logq);
        logq = 1 / logq;
        logp = logp / (float)Math.log(1 + mDegree * logp);
        logp = 1 / logp;

        int offset = 0;
        for (int j = 0; j < mViewHeight; j++) {
            for (int i = 0; i < mViewWidth; i++) {
                offx = Math.abs(i - x);
                // offx = d - (exp(d*logq) - 1)/mDegree is 0 at the center (d=0) and again at the
                // farther edge (d=L, where the subtracted term is exactly L).
                offx = mDegree == 0 ? 0 : offx - a * ((float)Math.exp(offx * logq) - 1);

                // Columns past the center get the opposite sign to those before it; rows past the
                // center do the same for y.
                if(i > x) {
                    offx = -offx;
                }
                // Scaled so half the dimension spans 32768 and biased by 32768, so a zero offset
                // encodes as 32768 (bytes 128 and 0); offx 10 on a 1000-wide view gives 33423,
                // stored as 130 and 143.
                encodedX = (int)(offx * 65536.0f / mViewWidth + 32768.0f);

                // The byte casts keep the low 8 bits, which GL_UNSIGNED_BYTE then reads as 0..255.
                image[offset] = (byte)(encodedX / 256);
                image[offset + 1] = (byte)(encodedX % 256);

                offy = Math.abs(j - y);
                offy = mDegree == 0 ? 0 : offy - a * ((float)Math.exp(offy * logp) - 1);
                if(j > y) {
                    offy = -offy;
                }
                encodedY = (int)(offy * 65536.0f / mViewHeight + 32768.0f);

                image[offset + 2] = (byte)(encodedY / 256);
                image[offset + 3] = (byte)(encodedY % 256);
                offset += 4;
            }
        }

        // Binds on whichever texture unit is active at this point, and each rebuild reallocates
        // the texture at the current view size.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOffScreenFBTexID[0]);

        ByteBuffer imageBuf = ByteBuffer.wrap(image);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                mViewWidth, mViewHeight, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, imageBuf);
    }

    @Override
    public void drawRenderObj(Map<String, Object> renderParams) {
        boolean bRenderToFBO = (Boolean) renderParams.get("renderToFBO");
        String[] oesNameList = (String[]) renderParams.get("oesNameList");
        int[] oesIDList = (int[]) renderParams.get("oesTexIDList");
        String[] fboNameList = (String[]) renderParams.get("fboNameList");
        int[] fborderIDList = (int[]) renderParams.get("fboTexIDList");
        float[] projMatrix = (float[]) renderParams.get("projectionMatrix");
        float[] viewMatrix = (float[]) renderParams.get("viewMatrix");
        String state = (String) renderParams.get("renderMode");

        if(mProgramObject != -1){
            // If renderMode matches neither target no framebuffer is bound; unlike the FBO case,
            // screen output is not cleared here.
            if(state.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())){
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else if (state.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
                bindPrimaryFramebuffer();
                GLRendererThread.checkGlError("glBindFramebuffer:0");
            }

            GLRendererThread.setRenderState(0);
            GLES20.glUseProgram(mProgramObject);
            GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

            // Names and IDs pair by index up to the length of the shorter list.
            for(int i = 0; i < oesNameList.length && i < oesIDList.length; ++i){
                attachOESTex(mProgramObject, oesNameList[i], oesIDList[i]);
            }

            for(int i = 0; i < fboNameList.length && i < fborderIDList.length; ++i){
                attach2DTex(mProgramObject, fboNameList[i], fborderIDList[i]);
            }

            // Projection and view come from renderParams rather than being computed here.
            int projMatrixId = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(projMatrixId, 1, false, projMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            int viewMatrixId = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(viewMatrixId, 1, false, viewMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            int u_distortionMask = GLES20.glGetUniformLocation(mProgramObject, "u_distortionMask");
            GLRendererThread.checkGlError("glGetUniformLocation");
            // The mask sits on texture unit 3, and the sampler uniform is set to that unit number.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOffScreenFBTexID[0]);
            GLES20.glUniform1i(u_distortionMask, 3);
            GLRendererThread.checkGlError("glUniform1f");

            // Every registered shape draws with the same program and the same bRenderToFBO flag.
            for(QuadRenderer shape : mGLShapeList){
                shape.draw(mProgramObject, bRenderToFBO);
                GLRendererThread.checkGlError("draw shape:");
            }
        }
    }

    @Override
    public void prepare(Map<String, Object> renderParams) {
        super.prepare(renderParams);

        FloatParam degreeParam = (FloatParam) mGLFX.getParameter("IDS_Vi_Param_Degree_Name");
        float degree = degreeParam.getValue();

        PositionParam position = (PositionParam) mGLFX.getParameter("IDS_Vi_Param_Position_Name");
        float x = position.getX();
        float y = position.getY();

        // A rebuild touches every pixel, so it runs only when the degree or the center has changed
        // since the last one.
        if (mDegree != degree || mCenterX != x || mCenterY != y) {
            mDegree = degree;
            mCenterX = x;
            mCenterY = y;
            updateDistortionmask();
        }

    }
}
