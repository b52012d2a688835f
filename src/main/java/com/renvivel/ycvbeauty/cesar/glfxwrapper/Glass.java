/*
 * Renders a plane through a shader that reads a per-pixel random offset texture alongside the
 * input frames. The constructor builds one Plane from the crop and rotation parameters. prepare
 * derives a block size from the degree parameter and the view size, and only when that size
 * changes does it refill the offset texture held in mOffScreenFBTexID[0]. drawRenderObj then binds
 * the target, the program, that texture, the caller's input textures and the matrices, and draws
 * every shape. prepare has to run before drawing so that the mask texture has data.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;

import cesar.params.IntParam;
import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.nio.ByteBuffer;
import java.util.Map;

public class Glass extends GLRenderHandler {
    private static final boolean ENABLE_DEBUG_LOG = false;
    private static final String DEBUG_TAG = "Glass";

    public Glass(Map<String, Object> parameterMap) {
        super(parameterMap);
        Plane.Builder builder = new Plane.Builder();
        builder.setRect(
                mGLFX.getParameter("cropLeft"),
                mGLFX.getParameter("cropTop"),
                mGLFX.getParameter("cropWidth"),
                mGLFX.getParameter("cropHeight"));
        builder.setRotation(
                mGLFX.getParameter("rotateAngleX"),
                mGLFX.getParameter("rotateAngleY"),
                mGLFX.getParameter("rotateAngleZ"));
        mGLShapeList.add(builder.build());
    }

    public static void debugLog(String format, Object... args) {
    }

    /**
     * Fills a width×height RGBA texture in which each pixel packs an x and a y offset as 16-bit
     * values centered on 32768, high byte first. Both offsets come from one random integer below
     * both mBlockSize and 255, minus mBlockSize/2, scaled by 65536 and divided by the view width
     * or height. Example: mBlockSize 10, rand 7, width 720 gives offset 131072, so x = 182 + 32768
     * = 32950, stored as 128 and 182.
     */
    private void updateDistortionmask() {
        byte[] buffer = new byte[mViewWidth * mViewHeight * 4];

        int i = 0;
        for (int p = 0; p < mViewWidth * mViewHeight; ++p) {
            int rand = (int) ((Math.random() * 255) % mBlockSize);

            float offset = (rand - mBlockSize / 2) * 65536.0f;
            int x = (int) (offset / mViewWidth + 32768.0f);
            int y = (int) (offset / mViewHeight + 32768.0f);
            // The byte casts keep only the low eight bits, so 128 to 255 become negative Java
            // bytes but upload as the same unsigned bytes.
            buffer[i + 0] = (byte) (x / 256);
            buffer[i + 1] = (byte) (x % 256);
            buffer[i + 2] = (byte) (y / 256);
            buffer[i + 3] = (byte) (y % 256);

            i += 4;
        }

        ByteBuffer dst = ByteBuffer.wrap(buffer);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOffScreenFBTexID[0]);
        // Uploads at level 0 into the texture that drawRenderObj later binds as u_distortionMask.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mViewWidth, mViewHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, dst);
    }

    @Override
    public void prepare(Map<String, Object> parameterMap) {
        super.prepare(parameterMap);

        // Integer math multiplies before it divides, so degree 20 on a 1080×1920 view gives
        // 20×1080/720 = 30. A small degree or a small view can round this to 0, which the clamp
        // raises to 1.
        int blockSize = ((IntParam) mGLFX.getParameter("IDS_Vi_Param_Degree_Name")).getValue() * Math.min(mViewWidth, mViewHeight) / 720;

        if (blockSize < 1) {
            blockSize = 1;
        }

        // mBlockSize starts at 0, so the first prepare always builds the mask. Later calls rebuild
        // it only when the computed size differs.
        if (mBlockSize != blockSize) {
            mBlockSize = blockSize;
            updateDistortionmask();
        }
    }

    @Override
    public void drawRenderObj(Map<String, Object> parameterMap) {
        // The map must hold renderToFBO, because unboxing a missing entry throws
        // NullPointerException.
        boolean isRenderOnFBO = (Boolean) parameterMap.get("renderToFBO");
        String[] oesNameList = (String[]) parameterMap.get("oesNameList");
        int[] oesTexIDList = (int[]) parameterMap.get("oesTexIDList");
        String[] fboNameList = (String[]) parameterMap.get("fboNameList");
        int[] fboTexIDList = (int[]) parameterMap.get("fboTexIDList");
        float[] projectionMatrix = (float[]) parameterMap.get("projectionMatrix");
        float[] viewMatrix = (float[]) parameterMap.get("viewMatrix");
        String renderMode = (String) parameterMap.get("renderMode");

        // A program object of -1 means nothing is drawn and no GL state is touched.
        if (mProgramObject != -1) {
            // FBO output is cleared to opaque black first. A renderMode that matches neither
            // target leaves whatever framebuffer is currently bound.
            if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
                bindPrimaryFramebuffer();
                GLRendererThread.checkGlError("glBindFramebuffer:" + 0);
            }

            GLRendererThread.setRenderState(0);

            GLES20.glUseProgram(mProgramObject);
            GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

            // set input textures
            attach2DTex(mProgramObject, "u_distortionMask", mOffScreenFBTexID[0]);
            // Names and IDs are paired by index, and any extra entries in the longer list are
            // ignored.
            for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
                attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
            }
            for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
                attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
            }

            // set matrices
            int PMatHandle = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(PMatHandle, 1, false, projectionMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            int VMatHandle = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(VMatHandle, 1, false, viewMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            // Every shape is drawn with the same program, textures and matrices.
            for (QuadRenderer shape : mGLShapeList) {
                shape.draw(mProgramObject, isRenderOnFBO);
                GLRendererThread.checkGlError("draw shape:");
            }
        }
    }

    int mBlockSize;
}
