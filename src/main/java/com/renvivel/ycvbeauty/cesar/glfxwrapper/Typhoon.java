/*
 * Renders a transition that cuts the frame into a grid of tiles, which spin and fly off in a
 * chosen direction over a full-screen background quad. init sizes the grid from the view aspect (9
 * columns, with rows chosen to keep tiles near square). It gives each tile a seeded start delay
 * and a rotation axis, and builds the vertex, texture-coordinate and index buffers plus its own
 * projection and view matrices. prepare turns the current time into a progress value and rewrites
 * each tile's rotation and offsets in mBlockInfo. drawRenderObj draws the background once and then
 * every tile with its own model matrix, so init must run before the other two.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import app.log.ValueDefaults;

import android.opengl.GLES20;
import android.opengl.Matrix;

import cesar.params.SelectionParam;
import cesar.params.FloatParam;
import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Map;
import java.util.Random;

public class Typhoon extends GLRenderHandler {
    /**
     * Fixed number of tile columns; the row count is derived from it in init.
     */
    private final int XBlockCount = 9;
    /**
     * Rows in the grid, computed in init as height*9/width with integer division, so a 1080x1920
     * view gets 16 rows.
     */
    private int YBlockCount;

    /**
     * Per-tile state. positionX/Y is the tile centre at rest and is set once in init. offsetX/Y/Z
     * and rotate are rewritten by prepare each frame. startProgress is the tile's delay and
     * axisX/Y/Z is its rotation axis, both fixed in init.
     */
    public class BlockInfo {
        float positionX = 0.0f;
        float positionY = 0.0f;
        float offsetX = 0.0f;
        float offsetY = 0.0f;
        float offsetZ = 0.0f;
        float rotate = 0.0f;
        float startProgress = 0.0f;
        float axisX = 0.0f;
        float axisY = 0.0f;
        float axisZ = 0.0f;
    }

    /**
     * Indexed [row][column] with row 0 at the top of the frame, the same order as the per-tile
     * texture coordinates.
     */
    private BlockInfo[][] mBlockInfo;
    private FloatBuffer mPositionBuffer;
    /**
     * One tile-sized quad centred at the origin, shared by all tiles and placed by each tile's
     * model matrix.
     */
    private FloatBuffer mPositionBuffer2;
    private FloatBuffer mTxCoordBuffer;
    /**
     * Eight floats per tile (four corners), laid out row by row, so tile (y,x) starts at float
     * (y*9+x)*8.
     */
    private FloatBuffer mTxCoordBuffer2;
    private ShortBuffer mIndicesBuffer;
    private float mRatio;
    /**
     * Each tile animates over half of the parameter range; mBlockSpeed, its reciprocal (2), turns
     * elapsed parameter into 0..1 tile progress.
     */
    private float mBlockDuration = 0.5f;
    private float mBlockSpeed;
    /**
     * Built in init so the z=0 plane spanning ±mRatio by ±1 exactly fills the view; matrices
     * passed in the extras are not used by this class.
     */
    private float[] mLocalProjectionMatrix;
    protected float[] localViewMatrix;


    public Typhoon(final Map<String, Object> functionExtras) {
        super(functionExtras);
        mLocalProjectionMatrix = new float[16];
        localViewMatrix = new float[16];
    }

    @Override
    public void drawRenderObj(Map<String, Object> functionExtras) {
        // A missing renderToFBO falls back to the ValueDefaults boolean default; the value only
        // chooses the u_Flip sign below.
        boolean isRenderToFbo = ValueDefaults.booleanOrDefault((Boolean) functionExtras.get("renderToFBO"));
        String[] oesNameList = (String[]) functionExtras.get("oesNameList");
        int[] oesTexIDList = (int[]) functionExtras.get("oesTexIDList");
        String[] fboNameList = (String[]) functionExtras.get("fboNameList");
        int[] fboTexIDList = (int[]) functionExtras.get("fboTexIDList");
        String strRenderMode = (String) functionExtras.get("renderMode");

        int programObject = mProgramObject;
        // -1 means no program is available, so nothing is drawn.
        if (programObject == -1) {
            return;
        }

        // FBO mode draws into this handler's output texture and clears it to opaque black. A mode
        // other than the two named leaves the current framebuffer bound and uncleared.
        if (GLRenderObj.RenderTarget.RENDER_TO_FBO.toString().equals(strRenderMode))  // render to FBO
        {

            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString().equals(strRenderMode))  //render to Screen
        {
            bindPrimaryFramebuffer();
            GLRendererThread.checkGlError("glBindFramebuffer:0");
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        //set Active Texture unit zero for using all tecture
        GLRendererThread.setRenderState(0);

        GLES20.glUseProgram(programObject);
        GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=" + programObject);

        // Each parameter texture binds itself to the program before anything is drawn.
        for(TextureBase handler : mHandlerMap.keySet()) {
            handler.bind(programObject);
            GLRendererThread.checkGlError("Handler doWork");
        }

        // Names and texture IDs pair by index. Names past the end of the ID list are skipped, and
        // a null list skips the whole group.
        if (oesNameList != null && oesTexIDList != null) {
            for (int texlistIndx = 0; texlistIndx < oesNameList.length; texlistIndx++) {
                if (texlistIndx < oesTexIDList.length)
                    attachOESTex(programObject, oesNameList[texlistIndx], oesTexIDList[texlistIndx]);
            }
        }

        if (fboNameList != null && fboTexIDList != null) {
            for (int texlistIndx = 0; texlistIndx < fboNameList.length; texlistIndx++) {
                if (texlistIndx < fboTexIDList.length) {
                    attach2DTex(programObject, fboNameList[texlistIndx], fboTexIDList[texlistIndx]);
                }
            }
        }

        int pMatSlot = GLES20.glGetUniformLocation(programObject, "u_PMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");

        GLES20.glUniformMatrix4fv(pMatSlot, 1, false, mLocalProjectionMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        int vMatSlot = GLES20.glGetUniformLocation(programObject, "u_VMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");

        GLES20.glUniformMatrix4fv(vMatSlot, 1, false, localViewMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        int txIndexHandle = GLES20.glGetUniformLocation(programObject, "u_TxIndex");
        int positionHandle = GLES20.glGetAttribLocation(programObject, "a_position");
        int textureHandle = GLES20.glGetAttribLocation(programObject, "a_texCoords");
        int mMatSlot = GLES20.glGetUniformLocation(programObject, "u_MMatrix");
        int flipHandle = GLES20.glGetUniformLocation(programObject, "u_Flip");
        // u_Flip gets -1 for FBO output and 1 otherwise.
        if (isRenderToFbo) {
            GLES20.glUniform1f(flipHandle, -1);
        } else {
            GLES20.glUniform1f(flipHandle, 1);
        }

        // First pass: u_TxIndex 1 with an identity model matrix draws the whole frame as a
        // background quad before any tiles.
        GLES20.glUniform1i(txIndexHandle, 1);
        float[] modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
        GLES20.glUniformMatrix4fv(mMatSlot, 1, false, modelMatrix, 0);

        // glVertexAttribPointer reads a client buffer from its current position, so each buffer is
        // rewound before it is pointed at.
        mTxCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(textureHandle, 2,
                GLES20.GL_FLOAT, false,
                0, mTxCoordBuffer);
        GLES20.glEnableVertexAttribArray(textureHandle);

        mPositionBuffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 3,
                GLES20.GL_FLOAT, false,
                0, mPositionBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);

        mIndicesBuffer.position(0);
        // The six indices {0,1,2,2,3,0} make two triangles from the four corners.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

        // Second pass: u_TxIndex 0 for the tiles, each drawn after the background.
        GLES20.glUniform1i(txIndexHandle, 0);
        for (int yIndex = 0; yIndex < YBlockCount; ++yIndex) {
            for (int xIndex = 0; xIndex < XBlockCount; ++xIndex) {
                // Translate then rotate, so each tile spins about its own centre and is then moved
                // to its rest position plus offset.
                Matrix.setIdentityM(modelMatrix, 0);
                BlockInfo b = mBlockInfo[yIndex][xIndex];
                Matrix.translateM(modelMatrix, 0, b.positionX + b.offsetX, b.positionY + b.offsetY, b.offsetZ);

                b = mBlockInfo[yIndex][xIndex];
                Matrix.rotateM(modelMatrix, 0, b.rotate, b.axisX, b.axisY, b.axisZ);

                GLES20.glUniformMatrix4fv(mMatSlot, 1, false, modelMatrix, 0);

                // Moves the start to this tile's slice; for row 1, column 2 that is (9+2)*8 = 88
                // floats in.
                mTxCoordBuffer2.position((yIndex * XBlockCount + xIndex) * 8);
                GLES20.glVertexAttribPointer(textureHandle, 2,
                        GLES20.GL_FLOAT, false,
                        0, mTxCoordBuffer2);
                GLES20.glEnableVertexAttribArray(textureHandle);

                // All tiles share one quad; only the model matrix and the texture slice change
                // between draws.
                mPositionBuffer2.position(0);
                GLES20.glVertexAttribPointer(positionHandle, 3,
                        GLES20.GL_FLOAT, false,
                        0, mPositionBuffer2);
                GLES20.glEnableVertexAttribArray(positionHandle);

                mIndicesBuffer.position(0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
            }
        }
    }

    @Override
    public void init(Map<String, Object> functionExtras) {
        super.init(functionExtras);
        int viewportWidth = mViewWidth;
        int viewportHeight = mViewHeight;

        // In world space the frame spans x in [-mRatio, mRatio] and y in [-1, 1].
        mRatio = (float) viewportWidth / viewportHeight;
        YBlockCount = viewportHeight * XBlockCount / viewportWidth;
        int totalBlockCount = XBlockCount * YBlockCount;
        mBlockSpeed = 1.0f / mBlockDuration;

        // The 0.5 of progress left after one tile's duration is split into totalBlockCount-1 equal
        // start slots. The last slot starts at 0.5 and ends exactly at 1; for 144 tiles each slot
        // is 0.5/143 ≈ 0.0035.
        float totalExtraTime = 1 - mBlockDuration;
        float startProgressDelta = totalExtraTime / (totalBlockCount - 1);

        // For 1080x1920 (mRatio 0.5625, 16 rows) tiles are 0.125 by 0.125, and the first centre is
        // at (-0.5, 0.9375).
        final float blockWidth = 2f * mRatio / XBlockCount;
        final float blockHeight = 2f / YBlockCount;
        float initPositionX = -mRatio + blockWidth / 2f;
        float initPositionY = 1f - blockHeight / 2f;

        // The fixed seed gives the same start order on every init, so the effect repeats
        // identically.
        Random random = new Random(20160106);
        mBlockInfo = new Typhoon.BlockInfo[YBlockCount][];
        for (int yIndex = 0; yIndex < YBlockCount; ++yIndex) {
            mBlockInfo[yIndex] = new Typhoon.BlockInfo[XBlockCount];
            for (int xIndex = 0; xIndex < XBlockCount; ++xIndex) {
                mBlockInfo[yIndex][xIndex] = new Typhoon.BlockInfo();
                Typhoon.BlockInfo b = mBlockInfo[yIndex][xIndex];
                b.positionX = initPositionX + blockWidth * xIndex;
                b.positionY = initPositionY - blockHeight * yIndex;

                // Picks an integer slot 0..totalBlockCount-1 from a value 0..999 reduced modulo
                // the tile count, so several tiles can share a slot. The next step scales it into
                // [0, 0.5].
                b.startProgress = (int) ((float) random.nextDouble() * 1000) % totalBlockCount;

                b = mBlockInfo[yIndex][xIndex];
                b.startProgress *= startProgressDelta;

                // These lines give each tile an axis with exactly two of three components set to
                // 1, cycling along diagonals: (x+y)%3 of 0 gives (0,1,1), 1 gives (1,1,0), 2 gives
                // (1,0,1).
                int col = (yIndex + xIndex + 0) % 3;
                b.axisX = col == 0 ? 0.0f : 1.0f;
                col = (yIndex + xIndex + 1) % 3;
                b.axisY = col == 0 ? 0.0f : 1.0f;
                col = (yIndex + xIndex + 2) % 3;
                b.axisZ = col == 0 ? 0.0f : 1.0f;
            }
        }

        final float n = 0.8f;
        // With the eye at z=5 and the near plane at 4 spanning ±0.8, the view at distance 5 spans
        // ±1. The z=0 plane, 2 high and 2*mRatio wide, therefore fills the frame, and tiles pushed
        // to negative z look smaller.
        Matrix.frustumM(mLocalProjectionMatrix, 0, -mRatio * n, mRatio * n, -1f * n, 1f * n, 4f, 10f);
        Matrix.setLookAtM(localViewMatrix, 0, 0f, 0f, 5f, 0f, 0f, 0f, 0f, 1f, 0f);

        if (mPositionBuffer != null) {
            mPositionBuffer = null;
        }
        if (mPositionBuffer2 != null) {
            mPositionBuffer2 = null;
        }
        // Corners run top-left, bottom-left, bottom-right, top-right, the order that the index
        // list and both texture-coordinate buffers follow.
        float[] coordinateData1 = {
                -mRatio, 1.0f, 0.0f,
                -mRatio, -1.0f, 0.0f,
                mRatio, -1.0f, 0.0f,
                mRatio, 1.0f, 0.0f};
        mPositionBuffer = ByteBuffer.allocateDirect(coordinateData1.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mPositionBuffer.position(0);
        mPositionBuffer.put(coordinateData1, 0, coordinateData1.length);

        float[] coordinateData2 =
                {
                        -blockWidth / 2f, blockHeight / 2f, 0.0f,
                        -blockWidth / 2f, -blockHeight / 2f, 0.0f,
                        blockWidth / 2f, -blockHeight / 2f, 0.0f,
                        blockWidth / 2f, blockHeight / 2f, 0.0f
                };

        mPositionBuffer2 = ByteBuffer.allocateDirect(coordinateData2.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mPositionBuffer2.position(0);
        mPositionBuffer2.put(coordinateData2, 0, coordinateData2.length);

        if (mTxCoordBuffer != null) {
            mTxCoordBuffer = null;
        }
        if (mTxCoordBuffer2 != null) {
            mTxCoordBuffer2 = null;
        }
        // v=0 sits at the top vertex, so texture rows run top-down like grid rows.
        float[] txCoordData = {
                0.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f,
                1.0f, 0.0f};

        mTxCoordBuffer = ByteBuffer.allocateDirect(txCoordData.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mTxCoordBuffer.position(0);
        mTxCoordBuffer.put(txCoordData, 0, txCoordData.length);

        // Each tile samples only its own cell: u from x/9 to (x+1)/9 and v from y/YBlockCount to
        // (y+1)/YBlockCount, in the tile quad's corner order.
        float[] txCoordData2 = new float[totalBlockCount * 8];
        int index = 0;
        for (int yIndex = 0; yIndex < YBlockCount; ++yIndex) {
            for (int xIndex = 0; xIndex < XBlockCount; ++xIndex) {
                txCoordData2[index] = xIndex / (float) XBlockCount;
                txCoordData2[index + 1] = yIndex / (float) YBlockCount;

                txCoordData2[index + 2] = xIndex / (float) XBlockCount;
                txCoordData2[index + 3] = (yIndex + 1) / (float) YBlockCount;

                txCoordData2[index + 4] = (xIndex + 1) / (float) XBlockCount;
                txCoordData2[index + 5] = (yIndex + 1) / (float) YBlockCount;

                txCoordData2[index + 6] = (xIndex + 1) / (float) XBlockCount;
                txCoordData2[index + 7] = yIndex / (float) YBlockCount;
                index += 8;
            }
        }

        mTxCoordBuffer2 = ByteBuffer.allocateDirect(txCoordData2.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mTxCoordBuffer2.position(0);
        mTxCoordBuffer2.put(txCoordData2, 0, txCoordData2.length);

        if (mIndicesBuffer != null) {
            mIndicesBuffer = null;
        }

        short[] indices = {0, 1, 2, 2, 3, 0};
        mIndicesBuffer = ByteBuffer.allocateDirect(indices.length * 2)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        mIndicesBuffer.position(0);
        mIndicesBuffer.put(indices, 0, indices.length);
    }

    @Override
    public void prepare(Map<String, Object> functionExtras) {
        super.prepare(functionExtras);
        long startTime = ValueDefaults.longOrDefault((Long) functionExtras.get("startTime"));
        long endTime = ValueDefaults.longOrDefault((Long) functionExtras.get("endTime"));
        long timeUs = ValueDefaults.longOrDefault((Long) functionExtras.get("timeUs"));
        float progressStart = ValueDefaults.floatOrDefault((Float) functionExtras.get("progressStart"));
        float progressEnd = ValueDefaults.floatOrDefault((Float) functionExtras.get("progressEnd"));

        // Index 0..3 maps to up, down, left and right; any other index falls back to right.
        int directionParamValue = ((SelectionParam) mGLFX.getParameter("IDS_Tr_Param_Direction_Name;Up;Down;Left;Right")).getIndex();
        float directionX = 0, directionY = 0;

        switch (directionParamValue) {
            case 0: //up
                directionX = 0.0f;
                directionY = 1.0f;
                break;
            case 1: // down
                directionX = 0.0f;
                directionY = -1.0f;
                break;
            case 2: // left
                directionX = -1.0f;
                directionY = 0.0f;
                break;
            case 3://right
                directionX = 1.0f;
                directionY = 0.0f;
                break;
            default:
                //right
                directionX = 1.0f;
                directionY = 0.0f;
                break;
        }
        // Maps the clip time into the progress window. For example, start 0, end 1,000,000 and
        // timeUs 250,000 with a 0..1 window give 0.25.
        float progress = (float) (timeUs - startTime) / (endTime - startTime) * (progressEnd - progressStart) + progressStart;

        // Without this parameter, tile state stays as it was.
        FloatParam percentageParam = (FloatParam) mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
        if (percentageParam != null) {
            float param = progress * percentageParam.getRange() + percentageParam.getOffset();

            for (int yIndex = 0; yIndex < YBlockCount; ++yIndex) {
                for (int xIndex = 0; xIndex < XBlockCount; ++xIndex) {
                    // Clamping keeps tiles whose start is still ahead at rest and holds finished
                    // tiles at their end pose. For example, param 0.3 and start 0.1 give 0.2*2 =
                    // 0.4.
                    float blockProgress = Math.max(0.0f, Math.min(1.0f, (param - mBlockInfo[yIndex][xIndex].startProgress) * mBlockSpeed));
                    BlockInfo blockInfo = mBlockInfo[yIndex][xIndex];
                    // At 0.4 a tile has turned 144 degrees, moved 3*0.16 = 0.48 in the chosen
                    // direction (x scaled by mRatio) and 0.24 back in z. Offsets grow with the
                    // square of progress, so at 1 a tile has moved 3 units, more than the 2-unit
                    // frame height.
                    blockInfo.rotate = blockProgress * 360;
                    blockInfo.offsetX = mRatio * (3 * (blockProgress * blockProgress)) * directionX;
                    blockInfo.offsetY = 3 * (blockProgress * blockProgress) * directionY;
                    blockInfo.offsetZ = blockProgress * blockProgress * -1.5f;
                }
            }
        }
    }


}
