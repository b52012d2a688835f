/*
 * Renders a transition that cuts the picture into 16 vertical strips: the old picture's strips
 * sink back along z one after another, then the new picture's strips rise from below, overshoot
 * and settle, each new strip drawn with a thin 3D top and right edge. init builds the shared
 * vertex, texture coordinate and index buffers, its own projection and view matrices and each
 * strip's x position. prepare turns the current time into per-strip offsets, and drawRenderObj
 * draws every strip translated by those offsets. init must run first, because prepare and
 * drawRenderObj use the SpinInfo entries and buffers it creates.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import app.log.ValueDefaults;

import android.opengl.GLES20;
import android.opengl.Matrix;

import cesar.params.FloatParam;
import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Map;

public class StripLeft extends GLRenderHandler {
    /**
     * Number of strips; each has one SpinInfo in both arrays and one eight-float block of texture
     * coordinates.
     */
    private static final int SPIN_COUNT = 4 * 4;
    /**
     * Length, in units of the animation argument mArg from prepare, of one incoming strip's
     * motion; with the 0.4167 start and 0.02778 stagger, strip 15 starts at about 0.8334 and ends
     * at 1.0.
     */
    private static final float SPIN_DURATION_IN = 0.1666F;
    /**
     * Length of one outgoing strip's motion; strip i starts at 0.027773334 * i, so strip 15 runs
     * from about 0.4166 to 0.7666, overlapping the first incoming strips.
     */
    private static final float SPIN_DURATION_OUT = 0.35f;
    private static final float mSpinInterval_In = 0.02778F;
    private static final float mSpinInterval_Out = 0.027773334F;
    private FloatBuffer mPositionBuffer;
    private FloatBuffer mTxCoordBuffer;
    private ShortBuffer mIndicesBuffer;
    /**
     * Half the width of one strip in world units, mRatio / 16, so the 16 strips side by side span
     * -mRatio..mRatio.
     */
    private float mHalfWidth;
    /**
     * Per-strip translations: for the old picture only offsetZ is animated, for the new picture
     * only offsetY; offsetX is fixed by init.
     */
    private SpinInfo mSpinInfoOut[] = new SpinInfo[SPIN_COUNT];
    private SpinInfo mSpinInfoIn[] = new SpinInfo[SPIN_COUNT];
    private float mRatio;

    /**
     * Projection and view built in init; drawRenderObj uses these rather than matrices passed in
     * args.
     */
    private float mLocalProjectionMatrix[] = new float[16];
    protected float localViewMatrix[] = new float[16];

    /**
     * Adds two planes built from the same crop parameters to the inherited shape list;
     * drawRenderObj below does not draw them and issues its own draw calls from the buffers made
     * in init.
     */
    public StripLeft(Map<String, Object> args) {
        super(args);
        QuadRenderer shape = new Plane.ShapeBuilder().
                setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight")).build();
        mGLShapeList.add(shape);

        shape = new Plane.ShapeBuilder().
                setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight")).build();
        mGLShapeList.add(shape);
    }

    @Override
    public void drawRenderObj(Map<String, Object> args) {
        // renderToFBO falls back to a default when absent; the name and ID lists may be null,
        // which skips the matching attachment loop below.
        final boolean renderToFbo = ValueDefaults.booleanOrDefault((Boolean) args.get("renderToFBO"));
        final String[] oesNameList = (String[]) args.get("oesNameList");
        final int[] oesTexIDList = (int[]) args.get("oesTexIDList");
        final String[] fboNameList = (String[]) args.get("fboNameList");
        final int[] fboTexIDList = (int[]) args.get("fboTexIDList");
        final String renderMode = (String) args.get("renderMode");

        // Draws nothing while there is no shader program (-1).
        if (mProgramObject == -1) {
            return;
        }

        // The constant is compared against renderMode, so a null or unknown mode skips both
        // branches and draws into whatever framebuffer is bound, without clearing.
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
        GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

        for (TextureBase handler : mHandlerMap.keySet()) {
            handler.bind(mProgramObject);
            GLRendererThread.checkGlError("Handler doWork");
        }

        // Set OES Texture
        if (oesNameList != null && oesTexIDList != null) {
            // Names and IDs are paired by index; the shorter list decides how many textures are
            // attached.
            for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
                attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
            }
        }

        // Set FBO Texture
        if (fboNameList != null && fboTexIDList != null) {
            for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
                attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
            }
        }

        // Uniform locations are looked up on every draw; both matrices come from init.
        int pMatrixUniform = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(pMatrixUniform, 1, false, mLocalProjectionMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        // set viewMatrix matrix
        int vMatrixUniform = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(vMatrixUniform, 1, false, localViewMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        int isOldTexLoc = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");
        int mPositionHandle = GLES20.glGetAttribLocation(mProgramObject, "a_position");
        int mTextureCoordHandle = GLES20.glGetAttribLocation(mProgramObject, "a_texCoords");
        int mModelMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_MMatrix");
        int mSideLoc = GLES20.glGetUniformLocation(mProgramObject, "u_Side");

        // With counter-clockwise fronts and back faces culled, triangles wound clockwise on screen
        // are dropped, so the index table's winding decides which faces show.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glFrontFace(GLES20.GL_CCW);

        int mFlipLoc = GLES20.glGetUniformLocation(mProgramObject, "u_Flip");
        // u_Flip is -1 when rendering to an FBO and 1 otherwise.
        if (renderToFbo) {
            GLES20.glUniform1f(mFlipLoc, -1f);
        } else {
            GLES20.glUniform1f(mFlipLoc, 1f);
        }

        // type stays 0, so every type * 12 offset below starts at the beginning of its buffer.
        int type = 0;  //0:old, 1:new
        float[] mMMatrix = new float[16];

        //draw old side
        GLES20.glUniform1i(isOldTexLoc, 0);
        //side 0: strip faces
        GLES20.glUniform1i(mSideLoc, 0);
        // Old picture: u_TxIndex 0, strip i translated by mSpinInfoOut[i] and drawn as two
        // triangles over vertices 0..3, using the texture coordinates that cover u from i/16 to
        // (i+1)/16.
        for (int i = 0; i < SPIN_COUNT; i++) {
            Matrix.setIdentityM(mMMatrix, 0);
            Matrix.translateM(mMMatrix, 0, mSpinInfoOut[i].offsetX, mSpinInfoOut[i].offsetY, mSpinInfoOut[i].offsetZ);
            GLES20.glUniformMatrix4fv(mModelMatrix, 1, false, mMMatrix, 0);

            // Each strip owns 4 vertices of 2 floats, so strip i's block starts at float i * 8.
            mTxCoordBuffer.position(i * 2 * 4);
            GLES20.glVertexAttribPointer(mTextureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
            GLES20.glEnableVertexAttribArray(mTextureCoordHandle);

            mPositionBuffer.position(type * 12);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
            GLES20.glEnableVertexAttribArray(mPositionHandle);

            mIndicesBuffer.position(type * 12);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 2 * 3, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
        }

        //draw new side
        GLES20.glUniform1i(isOldTexLoc, 1);
        // New picture: u_TxIndex 1, each strip translated by mSpinInfoIn[i], drawing its face
        // (u_Side 0) and then its edges (u_Side 1).
        for (int i = 0; i < SPIN_COUNT; i++) {
            Matrix.setIdentityM(mMMatrix, 0);
            Matrix.translateM(mMMatrix, 0, mSpinInfoIn[i].offsetX, mSpinInfoIn[i].offsetY, mSpinInfoIn[i].offsetZ);
            GLES20.glUniformMatrix4fv(mModelMatrix, 1, false, mMMatrix, 0);

            //side 0: strip face
            GLES20.glUniform1i(mSideLoc, 0);

            mTxCoordBuffer.position(i * 2 * 4);
            GLES20.glVertexAttribPointer(mTextureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
            GLES20.glEnableVertexAttribArray(mTextureCoordHandle);

            mPositionBuffer.position(type * 12);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
            GLES20.glEnableVertexAttribArray(mPositionHandle);

            mIndicesBuffer.position(type * 12);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 2 * 3, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

            //side 1: 3D edges
            GLES20.glUniform1i(mSideLoc, 1);

            // The edges read texture coordinates from the start of the buffer, so their eight
            // vertices take the entries of strips 0 and 1.
            mTxCoordBuffer.position(0);
            GLES20.glVertexAttribPointer(mTextureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
            GLES20.glEnableVertexAttribArray(mTextureCoordHandle);

            // Positions start at float 12 (vertex 4), so the twelve indices
            // 0,1,2,2,3,0,4,5,6,6,7,4 land on vertices 4..11: the top edge, then the right edge.
            mPositionBuffer.position(type * 12 + 4 * 3);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
            GLES20.glEnableVertexAttribArray(mPositionHandle);

            mIndicesBuffer.position(type * 12);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 4 * 3, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
        }

        // Culling is switched off again so it does not carry into later drawing on this context.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
    }

    @Override
    public void init(Map<String, Object> args) {
        super.init(args);
        // Width over height; for a 1920x1080 view this is about 1.778.
        mRatio = ((float) mViewWidth) / mViewHeight;
        float zFront = 4f;
        float zBack = 8f;
        float scale = 0.8f;
        // At z = 0, five units from the camera, the frustum's half extents are 0.8 * 5 / 4 = 1
        // times mRatio and 1, so a quad spanning -mRatio..mRatio by -1..1 there exactly fills the
        // view.
        Matrix.frustumM(mLocalProjectionMatrix, 0, -mRatio * scale, mRatio * scale, -1f * scale, 1f * scale, zFront, zBack);
        // Camera at z = 5 looking at the origin with y up; z = 0 lies between the near (4) and far
        // (8) planes, and strips pushed to z = -1.6 are 6.6 away, still inside.
        Matrix.setLookAtM(localViewMatrix, 0, 0f, 0f, 5f, 0f, 0f, 0f, 0f, 1f, 0f);

        if (mPositionBuffer != null) {
            mPositionBuffer = null;
        }
        // Vertex coordinates in Cartesian coordinates of each vertex
        mHalfWidth = mRatio / SPIN_COUNT;
        // Twelve vertices of 3 floats: the front face at z = 0, then top and right edges that
        // reach 0.1 behind it.
        float mVertices[] = {
                //Index:0
                //strip Face
                -mHalfWidth, 1f, 0f, //Left Top
                -mHalfWidth, -1f, 0f, //Left Bottom
                mHalfWidth, -1f, 0f, //Right Bottom
                mHalfWidth, 1f, 0f, //Right Top

                //3D side: top
                -mHalfWidth, 1f, -0.1f, //Left Back
                -mHalfWidth, 1f, 0f, //Left Front
                mHalfWidth, 1f, 0f, //Right Front
                mHalfWidth, 1f, -0.1f, //Right Back
                //3D side: right
                mHalfWidth, 1f, -0.1f, //Top Back
                mHalfWidth, 1f, 0f, //Top Front
                mHalfWidth, -1f, 0f, //Bottom Front
                mHalfWidth, -1f, -0.1f, //Bottom Back
        };

        // Direct native-order buffers can be passed to GLES20 pointer calls; all 36 floats are
        // copied.
        mPositionBuffer = ByteBuffer.allocateDirect(mVertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mPositionBuffer.position(0);
        mPositionBuffer.put(mVertices, 0, 3 * 12);

        if (mTxCoordBuffer != null) {
            mTxCoordBuffer = null;
        }
        // Strip i's four texture vertices use u = i/16 on the first two and (i+1)/16 on the last
        // two, full height in v; strip 3, for example, covers u 0.1875..0.25.
        float mTxVertices[] = new float[SPIN_COUNT * 2 * 4];
        int pos = 0;
        for (int i = 0; i < SPIN_COUNT; i++) {
            mTxVertices[pos + 0] = ((float) 1 / SPIN_COUNT * i);    //Left Bottom
            mTxVertices[pos + 1] = 0f;
            mTxVertices[pos + 2] = ((float) 1 / SPIN_COUNT * i);    //Left Top
            mTxVertices[pos + 3] = 1f;
            mTxVertices[pos + 4] = ((float) 1 / SPIN_COUNT * (i + 1));    //Right Top
            mTxVertices[pos + 5] = 1f;
            mTxVertices[pos + 6] = ((float) 1 / SPIN_COUNT * (i + 1));    //Right Bottom
            mTxVertices[pos + 7] = 0f;
            pos += 8;
        }

        mTxCoordBuffer = ByteBuffer.allocateDirect(mTxVertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mTxCoordBuffer.position(0);
        mTxCoordBuffer.put(mTxVertices, 0, ((SPIN_COUNT * 2 * 4)));

        if (mIndicesBuffer != null) {
            mIndicesBuffer = null;
        }
        // The second group (4..7) is only reached as part of the twelve-index edge draw, where
        // positions start at vertex 4.
        short mIndices[] = {
            //strip left
            //index:0
            0, 1, 2,
            2, 3, 0,
            //3D side
            //index:1
            4, 5, 6,
            6, 7, 4,
        };

        mIndicesBuffer = ByteBuffer.allocateDirect(mIndices.length * 2)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        mIndicesBuffer.position(0);
        mIndicesBuffer.put(mIndices, 0, 12);

        // offsetX places strip i's centre; for 16:9, strip 0 sits at -1.778 + 0.111 = -1.667 and
        // strip 15 at 1.667.
        for (int i = 0; i < SPIN_COUNT; i++) {
            mSpinInfoOut[i] = new SpinInfo();
            mSpinInfoOut[i].offsetX = -mRatio + mHalfWidth + i * 2 * mHalfWidth;
            mSpinInfoIn[i] = new SpinInfo();
            mSpinInfoIn[i].offsetX = -mRatio + mHalfWidth + i * 2 * mHalfWidth;
        }
    }

    @Override
    public void prepare(Map<String, Object> args) {
        super.prepare(args);
        final long startTime = ValueDefaults.longOrDefault((Long) args.get("startTime"));
        final long endTime = ValueDefaults.longOrDefault((Long) args.get("endTime"));
        final long timeUs = ValueDefaults.longOrDefault((Long) args.get("timeUs"));
        final float progressStart = ValueDefaults.floatOrDefault((Float) args.get("progressStart"));
        final float progressEnd = ValueDefaults.floatOrDefault((Float) args.get("progressEnd"));
        // Maps time linearly onto progressStart..progressEnd; with start 0, end 1,000,000, timeUs
        // 250,000 and progress 0..1, progress is 0.25.
        float progress = progressStart + (float) (timeUs - startTime) / (endTime - startTime) * (progressEnd - progressStart);
        // Spin range arg
        FloatParam param = (FloatParam) mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
        if (param != null) {
            // mArg drives all strips; when the parameter is absent the offsets keep their previous
            // values.
            float mArg = param.getOffset() + progress * param.getRange();
            for (int i = 0; i < SPIN_COUNT; i++) {
                //Close
                float value = Math.min(1f, Math.max(0f, (mArg - mSpinInterval_Out * i) / SPIN_DURATION_OUT));
                // During the first 80 % the strip moves from z 0 to -1.6; during the last 20 % it
                // comes back to -1.5.
                if (value < 0.8) {
                    mSpinInfoOut[i].offsetZ = value / 0.8f * -1.6f;
                } else {
                    mSpinInfoOut[i].offsetZ = (value - 0.8f) / 0.2f * 0.1f - 1.6f;
                }

                //Open
                float value2 = Math.min(1f, Math.max(0f, (mArg - 0.4167f - mSpinInterval_In * i) / SPIN_DURATION_IN));
                // During the first 80 % the strip rises from y -2 to 0.1; the last 20 % settles it
                // back to 0, and value2 0.4 gives -0.95.
                if (value2 < 0.8) {
                    mSpinInfoIn[i].offsetY = value2 / 0.8f * 2.1f - 2f; //From -2.0f~0.1f
                } else {
                    mSpinInfoIn[i].offsetY = 0.1f - ((value2 - 0.8f) / 0.2f * 0.1f);
                }
            }
        }
    }

    /**
     * Translation of one strip; all zero until init sets x and prepare sets y or z.
     */
    public class SpinInfo {
        float offsetX = 0f;
        float offsetY = 0f;
        float offsetZ = 0f;
    }
}
