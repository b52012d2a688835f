/*
 * Draws a transition that breaks the view into a grid of square tiles, each drawn as a textured
 * quad with its own random offset and a random threshold. prepare works out the tile size from the
 * view size and rebuilds the vertex, offset, texture-coordinate, threshold and index buffers
 * through ConstructPolygons when that size changes. It then turns the clip time into
 * mfMoveProgress, which rises from 0 to 1 and falls back to 0 across the transition. drawRenderObj
 * binds the output target, program, textures, matrices and that progress, then draws every tile
 * from the shared buffers. prepare must run before drawRenderObj, because the buffers are null
 * until the first rebuild.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import app.log.ValueDefaults;

import android.opengl.GLES20;

import cesar.params.FloatParam;
import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Map;
import java.util.Random;

public class Blizzard extends GLRenderHandler {

    /**
     * Per-tile layout: four vertices with two floats each in mPosition, mPositionOffset and
     * mTxCoord, one float per vertex in mThreshold, and six indices in mIndices.
     */
    private short[] mIndices;
    private float[] mPosition;
    private float[] mPositionOffset;
    private float[] mTxCoord;
    private float[] mThreshold;

    /**
     * Direct copies of the arrays above, which the GL attribute and draw calls read from.
     */
    private FloatBuffer mPositionBuffer;
    private FloatBuffer mPositionOffsetBuffer;
    private FloatBuffer mTxCoordBuffer;
    private ShortBuffer mIndicesBuffer;
    private FloatBuffer mThresholdBuffer;

    /**
     * Tile count, which sets the index count passed to glDrawElements.
     */
    private int m_uPolygonCount = 0;
    /**
     * Tile edge in pixels; 0 until prepare runs, so the first prepare always rebuilds.
     */
    private int m_nBlockSize = 0;

    /**
     * Uniform u_MoveProgress; after prepare it lies in [0,1] whenever the eased value does.
     */
    protected float mfMoveProgress;

    /**
     * Adds two plane shapes to the shape list, both cropped with the same four crop parameters.
     */
    public Blizzard(Map<String, Object> mapObj) {
        super(mapObj);
        mGLShapeList.add(new Plane.ShapeBuilder().setCrop(mGLFX.getParameter("cropLeft"),
                mGLFX.getParameter("cropTop"),
                mGLFX.getParameter("cropWidth"),
                mGLFX.getParameter("cropHeight")).build());
        mGLShapeList.add(new Plane.ShapeBuilder().setCrop(mGLFX.getParameter("cropLeft"),
                mGLFX.getParameter("cropTop"),
                mGLFX.getParameter("cropWidth"),
                mGLFX.getParameter("cropHeight")).build());
    }

    // Split the view into square blocks, each drawn as a quad with its own random offset and threshold
    private void ConstructPolygons() {
        // Ceiling division, so a partial tile still covers the far edge: a 1080-wide view with
        // 12-pixel tiles gives (1080+11)/12 = 90 columns.
        int w = (mViewWidth + m_nBlockSize - 1) / m_nBlockSize;
        int h = (mViewHeight + m_nBlockSize - 1) / m_nBlockSize;
        m_uPolygonCount = w * h;
        // Keep every vertex index within the 16-bit index range
        while (m_uPolygonCount * 4 > 65535) {
            //Increase the size of each block to reduce the number of polygon
            m_nBlockSize *= 2;
            w = (mViewWidth + m_nBlockSize - 1) / m_nBlockSize;
            h = (mViewHeight + m_nBlockSize - 1) / m_nBlockSize;
            m_uPolygonCount = w * h;
        }
        mPosition = new float[m_uPolygonCount * 4 * 2];
        mPositionOffset = new float[m_uPolygonCount * 4 * 2];
        mTxCoord = new float[m_uPolygonCount * 4 * 2];
        mIndices = new short[m_uPolygonCount * 6];
        mThreshold = new float[m_uPolygonCount * 4];
        // Direct buffers in native byte order hold the data the GL calls read; floats take 4 bytes
        // each and shorts take 2.
        mPositionBuffer = ByteBuffer.allocateDirect(mPosition.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mPositionOffsetBuffer = ByteBuffer.allocateDirect(mPositionOffset.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mTxCoordBuffer = ByteBuffer.allocateDirect(mTxCoord.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mIndicesBuffer = ByteBuffer.allocateDirect(mIndices.length * 2)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        mThresholdBuffer = ByteBuffer.allocateDirect(mThreshold.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        //Frame-space coordinate conversion factor, ranging from -1 to 1
        float fViewCoordWfactor = 1.0f;
        float fViewCoordHfactor = 1.0f;
        // Share of the full width or height covered by one tile, used both for texture coordinates
        // and for scaling positions into the -1..1 range.
        float fTexCoordWFactor = (float) m_nBlockSize / mViewWidth;
        float fTexCoordHFactor = (float) m_nBlockSize / mViewHeight;
        Random random;
        // A fixed seed gives the same tile layout on every rebuild.
        random = new Random(20150729);
        int nIndex = 0;
        int nOffsetIndex = 0;
        int nThresholdIndex = 0;
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                // 亂數產生0~1
                double randomSeed = random.nextDouble();
                // Pivot in pixels within about ±quarter width. Columns right of it (counted in
                // tiles from the centre column) move left, columns left of it move right, and a
                // column equal to it stays put. Example: width 1080, pivot 100, moving left gives
                // -(100+540)*r pixels, at most -640. The number of draws per tile depends on these
                // branches, so later tiles depend on earlier ones.
                int iRandomValue_x = (int) (((float) random.nextDouble() * 0.5f - 0.25f) * mViewWidth);

                float fOffsetX = 0;
                float fOffsetY = 0;
                if (j - w/2 > iRandomValue_x) {
                    fOffsetX = (iRandomValue_x + mViewWidth / 2) * (float) random.nextDouble() * -1;
                } else if (j - w/2 < iRandomValue_x) {
                    fOffsetX = (mViewWidth / 2 - iRandomValue_x) * (float) random.nextDouble();
                }

                // Same rule vertically, comparing the row index (counted from the top) with a
                // pivot of about ±quarter height.
                int iRandomValue_y = (int) (((float) random.nextDouble() * 0.5f - 0.25f) * mViewHeight);
                if (i - h/2 > iRandomValue_y) {
                    fOffsetY = (iRandomValue_y + mViewHeight / 2) * (float) random.nextDouble() * -1;
                } else if (i - h/2 < iRandomValue_y) {
                    fOffsetY = (mViewHeight / 2 - iRandomValue_y) * (float) random.nextDouble();
                }
                // Converts pixel offsets to normalized device units by multiplying by 2/size: -640
                // px on a 1080-wide view becomes about -1.185.
                fOffsetX *= (fViewCoordWfactor * 2);
                fOffsetX /= mViewWidth;
                fOffsetY *= (fViewCoordHfactor * 2);
                fOffsetY /= mViewHeight;
                // Left Bottom X
                mPosition[nIndex++] = -1 * fViewCoordWfactor + fViewCoordWfactor * 2 * j * fTexCoordWFactor;
                // Left Bottom Y
                mPosition[nIndex++] = 1 * fViewCoordHfactor - fViewCoordHfactor * 2 * i * fTexCoordHFactor;
                // Right Bottom X
                mPosition[nIndex++] = -1 * fViewCoordWfactor + fViewCoordWfactor * 2 * (j + 1) * fTexCoordWFactor;
                // Right Bottom Y
                mPosition[nIndex++] = 1 * fViewCoordHfactor - fViewCoordHfactor * 2 * i * fTexCoordHFactor;
                // Right Top X
                mPosition[nIndex++] = -1 * fViewCoordWfactor + fViewCoordWfactor * 2 * (j + 1) * fTexCoordWFactor;
                // Right Top Y
                mPosition[nIndex++] = 1 * fViewCoordHfactor - fViewCoordHfactor * 2 * (i + 1) * fTexCoordHFactor;
                // Left Top X
                mPosition[nIndex++] = -1 * fViewCoordWfactor + fViewCoordWfactor * 2 * j * fTexCoordWFactor;
                // Left Top Y
                mPosition[nIndex++] = 1 * fViewCoordHfactor - fViewCoordHfactor * 2 * (i + 1) * fTexCoordHFactor;

                // Position Offset
                mPositionOffset[nOffsetIndex++] = fOffsetX;
                mPositionOffset[nOffsetIndex++] = fOffsetY;
                mPositionOffset[nOffsetIndex++] = fOffsetX;
                mPositionOffset[nOffsetIndex++] = fOffsetY;
                mPositionOffset[nOffsetIndex++] = fOffsetX;
                mPositionOffset[nOffsetIndex++] = fOffsetY;
                mPositionOffset[nOffsetIndex++] = fOffsetX;
                mPositionOffset[nOffsetIndex++] = fOffsetY;

                // Left Bottom X
                mTxCoord[nOffsetIndex - 8] = 0 + fTexCoordWFactor * j;
                // Left Bottom Y
                mTxCoord[nOffsetIndex - 7] = 0 + fTexCoordHFactor * i;
                // Right Bottom X
                mTxCoord[nOffsetIndex - 6] = 0 + fTexCoordWFactor * (j + 1);
                // Right Bottom Y
                mTxCoord[nOffsetIndex - 5] = 0 + fTexCoordHFactor * i;
                // Right Top X
                mTxCoord[nOffsetIndex - 4] = 0 + fTexCoordWFactor * (j + 1);
                // Right Top Y
                mTxCoord[nOffsetIndex - 3] = 0 + fTexCoordHFactor * (i + 1);
                // Left Top X
                mTxCoord[nOffsetIndex - 2] = 0 + fTexCoordWFactor * j;
                // Left Top Y
                mTxCoord[nOffsetIndex - 1] = 0 + fTexCoordHFactor * (i + 1);

                // A constant threshold across the tile's vertices means every fragment of the tile
                // gets the same value.
                mThreshold[nThresholdIndex++] = (float)randomSeed;
                mThreshold[nThresholdIndex++] = (float)randomSeed;
                mThreshold[nThresholdIndex++] = (float)randomSeed;
                mThreshold[nThresholdIndex++] = (float)randomSeed;
            }
        }
        // Two triangles per quad
        nIndex = 0;
        // unIndex wraps to negative past 32767, but the draw reads indices as GL_UNSIGNED_SHORT,
        // so the low 16 bits still address vertices up to 65535.
        short unIndex = 0;
        for (int i = 0; i < m_uPolygonCount; i++) {
            mIndices[nIndex++] = unIndex;
            mIndices[nIndex++] = (short) (unIndex + 1);
            mIndices[nIndex++] = (short) (unIndex + 2);

            mIndices[nIndex++] = (short) (unIndex + 2);
            mIndices[nIndex++] = (short) (unIndex + 3);
            mIndices[nIndex++] = unIndex;

            unIndex += 4;
        }
        // Array data is copied to the Buffer
        ((Buffer) mPositionBuffer).position(0);
        mPositionBuffer.put(mPosition, 0, mPosition.length);
        ((Buffer) mPositionOffsetBuffer).position(0);
        mPositionOffsetBuffer.put(mPositionOffset, 0, mPositionOffset.length);
        ((Buffer) mTxCoordBuffer).position(0);
        mTxCoordBuffer.put(mTxCoord, 0, mTxCoord.length);
        ((Buffer) mIndicesBuffer).position(0);
        mIndicesBuffer.put(mIndices, 0, mIndices.length);
        ((Buffer) mThresholdBuffer).position(0);
        mThresholdBuffer.put(mThreshold, 0, mThreshold.length);
    }

    @Override
    public void drawRenderObj(Map<String, Object> mapObj) {
        ValueDefaults.booleanOrDefault((Boolean) mapObj.get("renderToFBO"));

        // INPUT
        String[] oesNameList = (String[]) mapObj.get("oesNameList");
        int[] oesIdList = (int[]) mapObj.get("oesTexIDList");
        String[] fboNameList = (String[]) mapObj.get("fboNameList");
        int[] fboIdList = (int[]) mapObj.get("fboTexIDList");
        float[] projectionMatrix = (float[]) mapObj.get("projectionMatrix");
        float[] viewMatrix = (float[]) mapObj.get("viewMatrix");
        String RenderMode = (String) mapObj.get("renderMode");
        // INPUT END
        if (mProgramObject != -1) {
            // OUTPUT TARGET
            if (GLRenderObj.RenderTarget.RENDER_TO_FBO.toString().equals(RenderMode)) {
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                // clear the output frame buffer
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else if (GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString().equals(RenderMode)) {
                bindPrimaryFramebuffer();
                GLRendererThread.checkGlError("glBindFramebuffer:0");
            }

            GLRendererThread.setRenderState(0);
            GLES20.glUseProgram(mProgramObject);
            GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

            // Each texture parameter binds its own uniforms to the program before the input
            // textures are attached.
            for (TextureBase texBase : mHandlerMap.keySet()) {
                texBase.bind(mProgramObject);
                GLRendererThread.checkGlError("Handler doWork");
            }

            if (oesNameList != null && oesIdList != null) {
                // Names and ids are paired up to the shorter of the two arrays; if either list is
                // null, that group is skipped.
                for (int i = 0; i < oesNameList.length && i < oesIdList.length; ++i) {
                    attachOESTex(mProgramObject,
                            oesNameList[i],
                            oesIdList[i]);
                }
            }
            if (fboNameList != null && fboIdList != null) {
                for (int i = 0; i < fboNameList.length && i < fboIdList.length; ++i) {
                    attach2DTex(mProgramObject,
                            fboNameList[i],
                            fboIdList[i]);
                }
            }

            // Uniform locations are looked up by name on every draw rather than cached.
            int uPMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(uPMatrix, 1, false, projectionMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            int uVMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(uVMatrix, 1, false, viewMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            // Passes the tent-shaped progress computed in the most recent prepare.
            int nU_MoveProgress = GLES20.glGetUniformLocation(mProgramObject, "u_MoveProgress");
            GLES20.glUniform1f(nU_MoveProgress, mfMoveProgress);

            // Each attribute is tightly packed (stride 0). Its buffer is rewound first, because
            // the client-side pointer reads from the current position.
            int aPosition = GLES20.glGetAttribLocation(mProgramObject, "a_position");
            ((Buffer) mPositionBuffer).position(0);
            GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
            GLES20.glEnableVertexAttribArray(aPosition);

            int aPositionOffset = GLES20.glGetAttribLocation(mProgramObject, "a_positionOffset");
            ((Buffer) mPositionOffsetBuffer).position(0);
            GLES20.glVertexAttribPointer(aPositionOffset, 2, GLES20.GL_FLOAT, false, 0, mPositionOffsetBuffer);
            GLES20.glEnableVertexAttribArray(aPositionOffset);

            int aTexCoord = GLES20.glGetAttribLocation(mProgramObject, "a_texCoords");
            ((Buffer) mTxCoordBuffer).position(0);
            GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
            GLES20.glEnableVertexAttribArray(aTexCoord);

            int aThreshold = GLES20.glGetAttribLocation(mProgramObject, "a_Threshold");
            ((Buffer) mThresholdBuffer).position(0);
            // The threshold attribute has a single component per vertex.
            GLES20.glVertexAttribPointer(aThreshold, 1, GLES20.GL_FLOAT, false, 0, mThresholdBuffer);
            GLES20.glEnableVertexAttribArray(aThreshold);

            ((Buffer) mIndicesBuffer).position(0);
            // Draws six indices per tile, taken from the index buffer built in ConstructPolygons.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, m_uPolygonCount * 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
        }
    }

    @Override
    public void prepare(Map<String, Object> mapObj) {
        super.prepare(mapObj);
        // Integer form of max(width, height)/160: a 1920x1080 view gives block 12, and views under
        // 160 pixels would give 0, hence the floor of 1.
        int nNewBlockSize = Math.max(mViewWidth, mViewHeight) * 2 / 320;
        if (nNewBlockSize < 1) {
            nNewBlockSize = 1;
        }
        // Rebuilding only when the size changes keeps the random layout stable from frame to
        // frame.
        if (m_nBlockSize != nNewBlockSize) {
            m_nBlockSize = nNewBlockSize;
            ConstructPolygons();
        }

        // TrParam + Interpolator
        long lStartTime = ValueDefaults.longOrDefault((Long) mapObj.get("startTime"));
        long lEndTime = ValueDefaults.longOrDefault((Long) mapObj.get("endTime"));
        long lTimeUs = ValueDefaults.longOrDefault((Long) mapObj.get("timeUs"));
        float fTimeOffset = ValueDefaults.floatOrDefault((Float) mapObj.get("progressStart"));
        float fDurationRatio = ValueDefaults.floatOrDefault((Float) mapObj.get("progressEnd"));
        // map the time phase [0.0,1.0] onto fTimeOffset ~ fDurationRatio
        mfMoveProgress = (float) (lTimeUs - lStartTime)/(lEndTime - lStartTime);
        mfMoveProgress = mfMoveProgress*(fDurationRatio - fTimeOffset) + fTimeOffset;
        // An optional percentage parameter rescales the progress by its range and shifts it by its
        // offset.
        FloatParam percentage = (FloatParam)mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
        if (percentage != null) {
            mfMoveProgress *= percentage.getRange();
            mfMoveProgress += percentage.getOffset();
        }
        // Eases the middle band. p = 0.4 becomes 0.4 - 2.4*0.01 = 0.376, and p = 0.6 is mirrored
        // through f = 0.4 to 1 - 0.376 = 0.624.
        if (mfMoveProgress > 0.3f && mfMoveProgress < 0.7f) {
            if (mfMoveProgress < 0.5f) {
                mfMoveProgress = mfMoveProgress -
                        2.4f*(mfMoveProgress - 0.3f)*(mfMoveProgress - 0.3f);
            }
            else {
                float f = (1.0f - mfMoveProgress);
                mfMoveProgress = 1.0f - (f - 2.4f*(f - 0.3f)*(f - 0.3f));
            }
        }
        // Tent map: 0 and 1 map to 0 and 0.5 maps to 1. Mirrored eased values land on the same
        // height (0.376 and 0.624 both give 0.752), and the values on either side of 0.5 (0.404
        // and 0.596) both give 0.808, so the result is continuous.
        mfMoveProgress = (0.5f - Math.abs(mfMoveProgress - 0.5f)) * 2.0f;
    }
}
