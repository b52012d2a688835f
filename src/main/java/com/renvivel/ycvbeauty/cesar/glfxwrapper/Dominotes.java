/*
 * Draws a transition in which eleven slabs, each carrying one vertical strip of the texture, flip
 * about the Y axis in a staggered wave. init builds the shared slab geometry (front, back and
 * sides), the per-slab texture coordinates and each slab's X position from the view's aspect
 * ratio, and it reads the direction choice. prepare turns the current time into a progress value
 * and writes each slab's rotation and depth into mSpinInfo. drawRenderObj reads mSpinInfo to build
 * one model matrix per slab and makes three indexed draws per slab, using this class's own
 * projection and view. init must run before prepare and drawRenderObj, because it allocates the
 * buffers and SpinInfo objects they use.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import app.log.ValueDefaults;

import android.opengl.GLES20;
import android.opengl.Matrix;

import cesar.params.FloatParam;
import cesar.params.SelectionParam;
import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Map;

public class Dominotes extends GLRenderHandler {

    /**
     * Number of slabs. It also sets each slab's half width (mRatio / SPIN_COUNT) and each strip's
     * texture width (1 / SPIN_COUNT). prepare's left-direction delay uses the literal 10, which is
     * the last index only while this stays 11.
     */
    private static final int SPIN_COUNT = 11;
    /**
     * Span of progress over which one slab goes from flat (local progress 0) to fully turned
     * (local progress 1), after its start delay.
     */
    private static final float SPIN_DURATION = 0.65f;
    /**
     * Half thinness of each Domino
     */
    private static final float SPIN_HALF_THINESS = 0.05f;
    /**
     * Start delay between neighbouring slabs. The last slab waits 10 × 0.035 ≈ 0.35 and then takes
     * SPIN_DURATION 0.65, so the whole wave ends when progress reaches 1.0.
     */
    private static final float mSpinInterval = 0.035000004f;

    // Data members
    private FloatBuffer mPositionBufferFace;
    /**
     * Back quad at z = -2 × half thickness. Its winding is the reverse of the face quad, so under
     * back-face culling it shows only when the slab faces away.
     */
    private FloatBuffer mPositionBufferBack;
    /**
     * Eight vertices forming two quads, one at x = -mHalfWidth and one at x = +mHalfWidth.
     * Together they close the slab's left and right edges.
     */
    private FloatBuffer mPositionBufferSide;
    /**
     * Eight floats (four UV pairs) per slab. Slab i's block starts at float i × 8.
     */
    private FloatBuffer mTxCoordBuffer;
    /**
     * Twelve indices: the first six make a quad from vertices 0–3, and the next six make one from
     * vertices 4–7. Face and back draws use only the first six.
     */
    private ShortBuffer mIndicesBuffer;
    /**
     * One entry per slab. init creates the entries, prepare writes them and drawRenderObj reads
     * them.
     */
    private SpinInfo[] mSpinInfo = new SpinInfo[SPIN_COUNT];
    private int mDirection;                 // 0:Left, 1: Right
    /**
     * Built in init from the aspect ratio. drawRenderObj uses it instead of any matrix from
     * params.
     */
    private float[] mLocalProjectionMatrix = new float[16];
    protected float[] localViewMatrix = new float[16];
    /**
     * Width divided by height. The slab row spans x from -mRatio to +mRatio.
     */
    private float mRatio;
    /**
     * Half of one slab's width. For a 16:9 view, mRatio ≈ 1.778, so this is ≈ 0.162.
     */
    private float mHalfWidth;

    /**
     * Per-slab animation state: rotate is in degrees about Y, offsetX is the slab's centre and
     * offsetZ is its extra depth.
     */
    public class SpinInfo {
        float rotate = 0.0f;
        float offsetX = 0.0f;
        float offsetZ = 0.0f;
    }

    public Dominotes(Map<String, Object> params) {
        super(params);
    }

    @Override
    public void drawRenderObj(Map<String, Object> params) {
        boolean isRenderToFBO = ValueDefaults.booleanOrDefault((Boolean) params.get("renderToFBO"));
        String[] oesNameList = (String[]) params.get("oesNameList");
        int[] oesTexIDList = (int[]) params.get("oesTexIDList");
        String[] fboNameList = (String[]) params.get("fboNameList");
        int[] fboTexIDList = (int[]) params.get("fboTexIDList");
        String renderMode = (String) params.get("renderMode");

        // A program of -1 means nothing can be drawn, so the method returns before binding or
        // clearing any target.
        if (mProgramObject == -1) {
            return;
        }

        // The constant is compared first, so a null or unknown renderMode matches neither branch
        // and leaves the current framebuffer bound and uncleared.
        if (GLRenderObj.RenderTarget.RENDER_TO_FBO.toString().equals(renderMode)) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString().equals(renderMode)) {
            bindPrimaryFramebuffer();
            GLRendererThread.checkGlError("glBindFramebuffer:0");
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        GLRendererThread.setRenderState(0);

        GLES20.glUseProgram(mProgramObject);
        GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=" + mProgramObject);
        for (TextureBase texture : mHandlerMap.keySet()) {
            texture.bind(mProgramObject);
            GLRendererThread.checkGlError("Handler doWork");
        }

        // Both lists must be present. Each list is paired index by index up to the shorter length.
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

        int hnd;

        hnd = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(hnd, 1, false, mLocalProjectionMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        hnd = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(hnd, 1, false, localViewMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        int texIndexHnd = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");
        int positionHandle = GLES20.glGetAttribLocation(mProgramObject, "a_position");
        int texCoordHnd = GLES20.glGetAttribLocation(mProgramObject, "a_texCoords");
        int modelHnd = GLES20.glGetUniformLocation(mProgramObject, "u_MMatrix");
        // With CCW as the front face, the face quad's order of top-left, bottom-left, bottom-right
        // is counter-clockwise seen from +Z. So exactly one of the face or the back survives
        // culling at any rotation.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glFrontFace(GLES20.GL_CCW);

        for (int i = 0; i < SPIN_COUNT; i++) {
            // Apply the operations right to left. The slab is first shifted +SPIN_HALF_THINESS so
            // its depth range -2t..0 becomes -t..t and it turns about its own centre line. It is
            // then rotated, and the first translate moves it back to x = offsetX, z = offsetZ - t.
            float[] currentModelMatrix = new float[16];
            Matrix.setIdentityM(currentModelMatrix, 0);

            //Move to right position
            Matrix.translateM(currentModelMatrix, 0, mSpinInfo[i].offsetX, 0.0f, mSpinInfo[i].offsetZ - SPIN_HALF_THINESS);
            // Matrix.rotateM takes degrees. prepare supplies 0 down to -180.
            Matrix.rotateM(currentModelMatrix, 0, mSpinInfo[i].rotate, 0.0f, 1.0f, 0.0f);
            Matrix.translateM(currentModelMatrix, 0, 0.0f, 0.0f, SPIN_HALF_THINESS);
            GLES20.glUniformMatrix4fv(modelHnd, 1, false, currentModelMatrix, 0);

            //Change Texture coordinate according to index
            mTxCoordBuffer.position(i * 8);
            // The pointer starts at the buffer's current position, set just above to i × 8, so
            // slab i samples its own strip.
            GLES20.glVertexAttribPointer(texCoordHnd, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
            GLES20.glEnableVertexAttribArray(texCoordHnd);
            // The FBO target gets -1 and the screen gets +1. The location is looked up again on
            // each slab.
            int flipHnd = GLES20.glGetUniformLocation(mProgramObject, "u_Flip");
            if (isRenderToFBO) {
                GLES20.glUniform1f(flipHnd, -1.0f);
            } else {
                GLES20.glUniform1f(flipHnd, 1.0f);
            }

            // Draw face
            GLES20.glUniform1i(texIndexHnd, 0);
            // u_TxIndex is set before each draw: 0 for the face, 1 for the back and 2 for the
            // sides.
            mPositionBufferFace.position(0);
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, mPositionBufferFace);
            GLES20.glEnableVertexAttribArray(positionHandle);
            mIndicesBuffer.position(0);
            // Six indices draw only the quad built from vertices 0–3.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

            // Draw back
            GLES20.glUniform1i(texIndexHnd, 1);
            mPositionBufferBack.position(0);
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, mPositionBufferBack);
            GLES20.glEnableVertexAttribArray(positionHandle);
            mIndicesBuffer.position(0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);


            // Draw side
            GLES20.glUniform1i(texIndexHnd, 2);
            mPositionBufferSide.position(0);
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, mPositionBufferSide);
            GLES20.glEnableVertexAttribArray(positionHandle);
            mIndicesBuffer.position(0);
            // Twelve indices draw both side quads, since this buffer has eight vertices.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 12, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
        }
        // Turns culling off again once all slabs are drawn.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
    }

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // A zero height gives an infinite or NaN ratio, which then reaches the frustum and all
        // slab widths.
        mRatio = (float) mViewWidth / mViewHeight;
        //Initialize Projection Matrix
        Matrix.frustumM(mLocalProjectionMatrix, 0, -mRatio * 0.6f, mRatio * 0.6f, -0.6f, 0.6f, 3, 7);
        // Set the view matrix.
        Matrix.setLookAtM(localViewMatrix, 0, 0.0f, 0.0f, 5.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);

        if (mPositionBufferFace != null) {
            mPositionBufferFace = null;
        }
        if (mPositionBufferBack != null) {
            mPositionBufferBack = null;
        }
        mHalfWidth = mRatio / SPIN_COUNT;
        // Face quad at z = 0 in the order top-left, bottom-left, bottom-right, top-right.
        float[] v = new float[]{
                -mHalfWidth, 1.0f, 0.0f,
                -mHalfWidth, -1.0f, 0.0f,
                mHalfWidth, -1.0f, 0.0f,
                mHalfWidth, 1.0f, 0.0f
        };

        // Init m_positionBufferFace
        mPositionBufferFace = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // A direct buffer in native order is needed to hand client-side arrays to
        // glVertexAttribPointer. put leaves the position at the end, so drawRenderObj resets it to
        // 0 before each use.
        mPositionBufferFace.position(0);
        mPositionBufferFace.put(v, 0, 12);

        // Init m_positionBufferBack
        v = new float[]{
                mHalfWidth, 1.0f, -SPIN_HALF_THINESS * 2,
                mHalfWidth, -1.0f, -SPIN_HALF_THINESS * 2,
                -mHalfWidth, -1.0f, -SPIN_HALF_THINESS * 2,
                -mHalfWidth, 1.0f, -SPIN_HALF_THINESS * 2,
        };
        // Back quad, mirrored in x so its winding faces -Z.
        mPositionBufferBack = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mPositionBufferBack.position(0);
        mPositionBufferBack.put(v, 0, 12);

        // Init m_positionBufferSide
        v = new float[]{
                -mHalfWidth, 1.0f, -SPIN_HALF_THINESS * 2,
                -mHalfWidth, -1.0f, -SPIN_HALF_THINESS * 2,
                -mHalfWidth, -1.0f, 0.0f,
                -mHalfWidth, 1.0f, 0.0f,
                mHalfWidth, 1.0f, 0.0f,
                mHalfWidth, -1.0f, 0.0f,
                mHalfWidth, -1.0f, -SPIN_HALF_THINESS * 2,
                mHalfWidth, 1.0f, -SPIN_HALF_THINESS * 2,
        };
        // The side vertices run around the left edge (back to front) and then the right edge
        // (front to back).
        mPositionBufferSide = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mPositionBufferSide.position(0);
        mPositionBufferSide.put(v, 0, 24);

        if (mTxCoordBuffer != null) {
            mTxCoordBuffer = null;
        }
        // Strip i covers u from i/11 to (i+1)/11; for example, i = 2 gives 0.182 to 0.273. The UV
        // order matches the face vertices, so v is 0 at the top and 1 at the bottom.
        float step = 1.0f / SPIN_COUNT;
        float[] texCoord = new float[SPIN_COUNT * 8];
        for (int i = 0, index = 0; i < SPIN_COUNT; i++, index = index + 8) {
            texCoord[index] = i * step;
            texCoord[index + 1] = 0.0f;
            texCoord[index + 2] = i * step;
            texCoord[index + 3] = 1.0f;
            texCoord[index + 4] = (i + 1) * step;
            texCoord[index + 5] = 1.0f;
            texCoord[index + 6] = (i + 1) * step;
            texCoord[index + 7] = 0.0f;
        }
        mTxCoordBuffer = ByteBuffer.allocateDirect(texCoord.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTxCoordBuffer.position(0);
        mTxCoordBuffer.put(texCoord, 0, texCoord.length);

        if (mIndicesBuffer != null) {
            mIndicesBuffer = null;
        }
        // Indices
        short[] indices = new short[]{
                0, 1, 2, 2, 3, 0,
                4, 5, 6, 6, 7, 4
        };
        // Two bytes per short index.
        mIndicesBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        mIndicesBuffer.position(0);
        mIndicesBuffer.put(indices, 0, indices.length);

        //Get direction
        mDirection = ((SelectionParam) mGLFX.getParameter("IDS_Tr_Param_Direction_Name;Left;Right")).getIndex();

        // Init Each SpinInfo
        for (int i = 0; i < SPIN_COUNT; i++) {
            mSpinInfo[i] = new SpinInfo();
            // Centre of slab i is -mRatio + h + 2h·i. For i = 0 the left edge sits at -mRatio, and
            // for i = 10 the centre is mRatio - h, so the right edge sits at +mRatio.
            mSpinInfo[i].offsetX = -mRatio + mHalfWidth + (mHalfWidth * 2) * i;
        }
    }

    @Override
    public void prepare(Map<String, Object> params) {
        super.prepare(params);
        long mStartTimeMs = ValueDefaults.longOrDefault((Long) params.get("startTime"));
        long mEndTimeMs = ValueDefaults.longOrDefault((Long) params.get("endTime"));
        long timeUs = ValueDefaults.longOrDefault((Long) params.get("timeUs"));
        float mRenderProgStart = ValueDefaults.floatOrDefault((Float) params.get("progressStart"));
        float mRenderProgEnd = ValueDefaults.floatOrDefault((Float) params.get("progressEnd"));
        // Fraction of the way from startTime to endTime; equal start and end give a division by
        // zero. Example: start 0, end 1000, time 250 gives 0.25. The next line maps this into
        // [progressStart, progressEnd], so a range of 0.5 to 1 turns it into 0.625.
        float currentProgress = (float) (timeUs - mStartTimeMs) / (mEndTimeMs - mStartTimeMs);
        currentProgress = currentProgress * (mRenderProgEnd - mRenderProgStart) + mRenderProgStart;
        // Without this parameter the slabs keep their previous rotation and depth, which is zero
        // right after init.
        FloatParam param = (FloatParam) mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
        if (param != null) {
            float progress = currentProgress * param.getRange() + param.getOffset();
            float progressAll = SPIN_DURATION;
            float fProgress = 0.0f;
            int index = SPIN_COUNT;
            for (int i = 0; i < index; i++) {
                // Get progress by direction
                if (mDirection == 0) {
                    // Left: slab i waits (10 - i) intervals, so slab 10 starts first. At progress
                    // 0.5, slab 0 gets (0.5 - 0.35) / 0.65 ≈ 0.23 and slab 10 gets 0.5 / 0.65 ≈
                    // 0.77. The clamp holds slabs flat before their start and fully turned after
                    // their end.
                    fProgress = Math.min(1.0f, Math.max(0.0f, (progress - (10 - i) * mSpinInterval) / progressAll));
                } else {    //Right
                    // Right: slab 0 starts first and slab i waits i intervals.
                    fProgress = Math.min(1.0f, Math.max(0.0f, (progress - i * mSpinInterval) / progressAll));
                }

                // Use sin function to make it more physical be like
                mSpinInfo[i].rotate = -fProgress * 180f;
                // sin(2πf) peaks at 1 when f = 0.25, returns to 0 at 0.5, bottoms at -1 at 0.75
                // and ends at 0. So the slab swings toward the camera, then away, then settles
                // flat.
                mSpinInfo[i].offsetZ = (float) (Math.sin(fProgress * (float) Math.PI * 2f));
            }
        }
    }
}
