/*
 * Builds a fractal noise mask, uploads it as a GL texture and draws a cropped plane whose shader
 * reads that mask together with the caller's textures. init reads the view size and runs
 * createMaskTexture, which fills a power-of-two noise grid, copies and normalizes a view-shaped
 * window of it into mMask, derives mCompareRange from the value spread and uploads the texture.
 * drawRenderObj then binds the output target, textures, uniforms and matrices and draws each
 * shape. release deletes the mask texture, so a later init builds a new one.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import app.log.ValueDefaults;

import android.opengl.GLES20;

import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class Burn extends GLRenderHandler {
    private static final float COMPARE_RANGE = 30.0F;
    private static final float MASK_DEGREE1 = 0.6F;
    private static final float MASK_DEGREE2 = 8.0F;
    private static final int MASK_SIZE = 512;
    /**
     * Normalized mask pixels in the range 0 to 255, width times height, row by row.
     */
    private int[] mMask;
    /**
     * Square noise grid of side 1 << mSquare, stored row-major, so an index is (row << mSquare) +
     * col.
     */
    private int[] mQuadrate;
    private int mSquare;
    private int mMaskTexId;
    private Random mRandom;
    /**
     * Starts at -4096 and m_nMinimum at 4096 so the first scanned grid values replace them; they
     * are never reset, so a second init keeps the earlier extremes.
     */
    private int m_nMaximum;
    private int m_nMinimum;
    private float mCompareRange;

    public Burn(Map<String, Object> map) {
        super(map);
        mSquare = 9;
        mMaskTexId = -1;
        m_nMaximum = -4096;
        m_nMinimum = 4096;
        // Default until updateCompareRange runs in init.
        mCompareRange = 0.1F;
        mGLShapeList.add(new Plane.ShapeBuilder().setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight")).build());
        // Fixed seed makes the first mask identical on every instance; a mask rebuilt after
        // release continues the same sequence rather than restarting it.
        mRandom = new Random(1L);
    }

    /**
     * The longer side of the mask is MASK_SIZE and the shorter follows the view's aspect ratio,
     * e.g. 1920x1080 gives 512x288 and 1080x1920 gives 288x512.
     */
    private void createMaskTexture(int viewWidth, int viewHeight) {
        float ratio = (float) viewWidth / (float) viewHeight;
        int height;
        int width = MASK_SIZE;
        if (ratio > 1.0F) {
            height = (int) ((float) width / ratio);
        } else {
            height = MASK_SIZE;
            width = (int) ((float) height * ratio);
        }
        // The order matters: the grid must exist before it is sampled, and the min and max must be
        // found before the compare range and the upload use them.
        maskImageMaker(width, height, MASK_DEGREE1, MASK_DEGREE2);
        updateMaskTexture(width, height);
        updateCompareRange();
        initMaskFBO(width, height);
    }

    private void initMaskFBO(int width, int height) {
        int textures[];
        // The texture is made once; later calls keep the first mask and size until release
        // deletes it.
        if (mMaskTexId != -1) {
            debugLog("initMaskFBO: already init");
            return;
        }
        // Only logs the status of whatever framebuffer is currently bound; the texture id is kept
        // either way.
        textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(3553, textures[0]);
        GLES20.glTexParameteri(3553, 10241, 9729);
        GLES20.glTexParameteri(3553, 10240, 9729);
        GLES20.glTexParameteri(3553, 10242, 33071);
        GLES20.glTexParameteri(3553, 10243, 33071);
        // Each int of mMask supplies the four bytes of one pixel.
        GLES20.glTexImage2D(3553, 0, 6408, width, height, 0, 6408, 5121, IntBuffer.wrap(mMask));
        if (GLES20.glCheckFramebufferStatus(36160) == 36053)
            debugLog("initMaskFBO: ok");
        else
            debugLog("initMaskFBO: fail");
        mMaskTexId = textures[0];
    }

    // Fractal noise on a power-of-two grid, refined by halving the step each pass.
    private void maskImageMaker(int width, int height, float degree1, float degree2) {
        // The grid is square, so it is sized by the larger of the two mask sides.
        if (width <= height)
            width = height;
        int power = 0;
        int size;
        while (true) {
            // Finds the smallest power of two not below width, e.g. 512 gives size 512 and power
            // 9; 300 gives 512 as well.
            size = 1 << power;
            if (size >= width)
                break;
            power++;
        }
        mSquare = power;
        mQuadrate = new int[size * size];
        Arrays.fill(mQuadrate, 0);
        int half;
        // Each pass fills the midpoints of step-sized cells and then halves step, ending after
        // step 2, so every cell gets a value at some scale.
        for (int step = size; step > 1; step = half) {
            half = step >> 1;
            // Noise shrinks with scale: step 512 gives range 315 and offset 157, so noise lies in
            // -157..157; step 2 gives range 9 and noise in -4..4. Because degree2 is 8, range
            // stays positive for nextInt.
            int range = (int) (step * degree1 + degree2);
            int offset = range / 2;
            int nextRow;
            for (int row = 0; row < size; row = nextRow) {
                nextRow = row + step;
                int wrapMask = size - 1;
                int square = mSquare;
                int rowBase = row << square;
                // Masking with size - 1 wraps the last row and column back to 0, so the grid tiles
                // seamlessly.
                int nextRowBase = (nextRow & wrapMask) << square;
                int nextCol;
                for (int col = 0; col < size; col = nextCol) {
                    nextCol = col + step;
                    int wrappedCol = nextCol & wrapMask;
                    int midRowBase = (row + half) << mSquare;
                    int midCol = col + half;
                    int topLeft = mQuadrate[rowBase + col];
                    int bottomLeft = mQuadrate[col + nextRowBase];
                    int topRight = mQuadrate[rowBase + wrappedCol];
                    int bottomRight = mQuadrate[nextRowBase + wrappedCol];
                    // The centre takes the mean of the four corners, and the bottom and right edge
                    // midpoints the mean of their two ends, each plus centred noise.
                    mQuadrate[midRowBase + midCol] = (topLeft + bottomLeft + topRight + bottomRight) / 4 + rand(range) - offset;
                    mQuadrate[nextRowBase + midCol] = (bottomLeft + bottomRight) / 2 + rand(range) - offset;
                    mQuadrate[midRowBase + wrappedCol] = (topRight + bottomRight) / 2 + rand(range) - offset;
                }
            }
        }
    }

    private int rand(int bound) {
        return mRandom.nextInt(bound);
    }

    private void updateCompareRange() {
        float range = COMPARE_RANGE;
        // Expresses 30 raw noise units as a fraction of the full spread; a spread of 500 gives
        // 0.06, matching the 0..1 scale the shader sees after normalization.
        mCompareRange = range / (float) (m_nMaximum - m_nMinimum);
    }

    private void updateMaskTexture(int width, int height) {
        mMask = new int[width * height];
        int index = 0;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                // x indexes the grid row and y the column, so the mask is the top-left corner of
                // the grid read transposed.
                int value = mQuadrate[(x << mSquare) + y];
                if (value > m_nMaximum)
                    m_nMaximum = value;
                else if (value < m_nMinimum)
                    m_nMinimum = value;
                mMask[index] = value;
                index++;
            }

        // Maps each value linearly onto 0..255, e.g. min -200 and max 300 turn 50 into 127.
        for (index = 0; index < mMask.length; index++)
            mMask[index] = (int) ((float) (mMask[index] - m_nMinimum) / (float) (m_nMaximum - m_nMinimum) * 255F);
    }

    @Override
    public void drawRenderObj(Map<String, Object> map) {
        boolean renderToFbo = ValueDefaults.booleanOrDefault((Boolean) map.get("renderToFBO"));
        String[] oesNames = (String[]) map.get("oesNameList");
        int oesTexIds[] = (int[]) map.get("oesTexIDList");
        String[] fboNames = (String[]) map.get("fboNameList");
        int fboTexIds[] = (int[]) map.get("fboTexIDList");
        float projectionMatrix[] = (float[]) map.get("projectionMatrix");
        float viewMatrix[] = (float[]) map.get("viewMatrix");
        String renderMode = (String) map.get("renderMode");
        // Nothing is drawn until the base class has built a program.
        if (mProgramObject == -1)
            return;
        // Only these two modes bind and clear a target; any other mode draws into whatever
        // framebuffer is already bound.
        if (GLRenderObj.RenderTarget.RENDER_TO_FBO.toString().equals(renderMode)) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            GLES20.glClear(16384);
        } else
        if (GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString().equals(renderMode)) {
            bindPrimaryFramebuffer();
            GLRendererThread.checkGlError("glBindFramebuffer:0");
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            GLES20.glClear(16384);
        }
        GLRendererThread.setRenderState(0);
        GLES20.glUseProgram(mProgramObject);
        GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=" + mProgramObject);
        TextureBase textureBase;
        // Each texture parameter binds itself to the program, with a GL error check after every
        // one.
        for (Iterator<TextureBase> iterator = mHandlerMap.keySet().iterator(); iterator.hasNext(); GLRendererThread.checkGlError("Handler doWork"))
        {
            textureBase = iterator.next();
            textureBase.bind(mProgramObject);
        }
        if (oesNames != null && oesTexIds != null) {
            // Names and ids pair by index; entries beyond the shorter array are ignored.
            for (int i = 0; i < oesNames.length && i < oesTexIds.length; i++)
                attachOESTex(mProgramObject, oesNames[i], oesTexIds[i]);

        }
        if (fboNames != null && fboTexIds != null) {
            for (int i = 0; i < fboNames.length && i < fboTexIds.length; i++)
                attach2DTex(mProgramObject, fboNames[i], fboTexIds[i]);

        }
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgramObject, "fCompareRange"), mCompareRange);
        // mMaskTexId is -1 until init has run createMaskTexture.
        attach2DTex(mProgramObject, "u_masktexture", mMaskTexId);
        int location = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(location, 1, false, projectionMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");
        location = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(location, 1, false, viewMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");
        // Every shape is assumed to be a QuadRenderer.
        for (Iterator iterator1 = mGLShapeList.iterator(); iterator1.hasNext(); GLRendererThread.checkGlError("draw shape:"))
            ((QuadRenderer)iterator1.next()).draw(mProgramObject, renderToFbo);

    }

    @Override
    public void init(Map<String, Object> map) {
        super.init(map);
        int viewWidth = ValueDefaults.intOrDefault((Integer) map.get("viewWidth"));
        int viewHeight = ValueDefaults.intOrDefault((Integer) map.get("viewHeight"));
        createMaskTexture(viewWidth, viewHeight);
    }

    @Override
    public void release() {
        super.release();
        // Resetting the id lets the next init upload a fresh texture instead of returning early in
        // initMaskFBO.
        if (mMaskTexId != -1) {
            GLES20.glDeleteTextures(1, new int[]{mMaskTexId}, 0);
            mMaskTexId = -1;
        }
    }
}
