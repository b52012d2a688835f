/*
 * Renders a horizontal spin transition between two textures. init builds a perspective camera and
 * two quads whose vertex orders are mirror images. prepare turns the current time into a rotation
 * angle about the Y axis and a shading offset. drawRenderObj rotates both quads by that angle and
 * draws them with back-face culling, so only the quad turned toward the camera shows. init must
 * run before drawing, because drawing uses its buffers, and prepare must run before each draw to
 * refresh the angle.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import app.log.ValueDefaults;

import android.opengl.GLES20;
import android.opengl.Matrix;

import cesar.params.FloatParam;
import cesar.params.SelectionParam;
import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.Plane;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Map;

public class SpinHorizontal extends GLRenderHandler {

    /**
     * Frustum built in init; at the camera distance of 5 it spans exactly ±mRatio by ±1, the size
     * of the quads.
     */
    private float[] mLocalProjectionMatrix = new float[16];
    protected float[] localViewMatrix = new float[16];
    /**
     * Quad wound counter-clockwise as seen from +z, so it faces the camera at a rotation of 0°.
     */
    private FloatBuffer mPositionBuffer;
    /**
     * Mirror of mPositionBuffer, wound clockwise from +z, so it faces the camera only near 180°.
     * Its mirrored x also cancels the mirroring that the 180° turn would otherwise put on its
     * texture.
     */
    private FloatBuffer mPositionBuffer2;
    private FloatBuffer mTxCoordBuffer;
    private ShortBuffer mIndicesBuffer;
    /**
     * Selection index read in init. 0 and any other value spin in opposite directions and swap
     * which quad carries which texture.
     */
    private int mDirection;
    private float mRatio;
    /**
     * Rotation about the Y axis in degrees, from 0 to 180, set by prepare.
     */
    private float mSpinRotate;
    /**
     * Shading offset of at most 0.47; it is added to the brightness of one quad and subtracted
     * from the other.
     */
    private float mSpinLight;

    public SpinHorizontal(Map<String, Object> attriMap) {
        super(attriMap);
        mGLShapeList.add(
                new Plane.ShapeBuilder().setCrop(
                        mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight")
                ).build()
        );
        mGLShapeList.add(
                new Plane.ShapeBuilder().setCrop(
                        mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight")
                ).build()
        );
    }

    @Override
    public void init(Map<String, Object> attriMap) {
        super.init(attriMap);
        // Width over height, for example 1920/1080 ≈ 1.778.
        mRatio = (float) mViewWidth / mViewHeight;
        // The near plane sits at 4 with a half-height of 0.8, which scales to 1.0 at distance 5.
        // Quad parts that swing more than one unit toward or away from the camera fall outside the
        // 4–6 depth range and are clipped.
        Matrix.frustumM(
                mLocalProjectionMatrix, 0,
                -mRatio * 0.8f, mRatio * 0.8f,
                -0.8f, 0.8f,
                4f, 6f
        );
        Matrix.setLookAtM(localViewMatrix, 0, 0, 0, +5.0f, 0, 0, 0, 0f, 1.0f, 0.0f);

        // The buffers are rebuilt on every init, so a later init picks up a changed aspect ratio.
        if (mPositionBuffer != null) {
            mPositionBuffer = null;
        }

        if (mPositionBuffer2 != null) {
            mPositionBuffer2 = null;
        }

        // (x,y,z) (x,y,z) (x,y,z) (x,y,z)
        float posData[] = {
                -mRatio, 1.0f, 0.0f,
                -mRatio, -1.0f, 0.0f,
                mRatio, -1.0f, 0.0f,
                mRatio, 1.0f, 0.0f,
        };

        // Four bytes per float, in native order, as GL reads client-side arrays.
        ByteBuffer vbb = ByteBuffer.allocateDirect(posData.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        mPositionBuffer = vbb.asFloatBuffer();
        // put advances the buffer's position to its end, which is why the draw code rewinds each
        // buffer before handing it to glVertexAttribPointer.
        mPositionBuffer.position(0);
        mPositionBuffer.put(posData, 0, posData.length);

        // (x,y,z) (x,y,z) (x,y,z) (x,y,z)
        float posData2[] = {
                mRatio, 1.0f, 0.0f,
                mRatio, -1.0f, 0.0f,
                -mRatio, -1.0f, 0.0f,
                -mRatio, 1.0f, 0.0f
        };
        ByteBuffer vbb2 = ByteBuffer.allocateDirect(posData2.length * 4);
        vbb2.order(ByteOrder.nativeOrder());
        mPositionBuffer2 = vbb2.asFloatBuffer();
        mPositionBuffer2.position(0);
        mPositionBuffer2.put(posData2, 0, posData2.length);

        if (mTxCoordBuffer != null) {
            mTxCoordBuffer = null;
        }

        // (x,y) (x,y) (x,y) (x,y)
        float txData[] = {
                0.0f,0.0f,
                0.0f,1.0f,
                1.0f,1.0f,
                1.0f,0.0f
        };

        ByteBuffer txBB = ByteBuffer.allocateDirect(txData.length * 4);
        txBB.order(ByteOrder.nativeOrder());

        mTxCoordBuffer = txBB.asFloatBuffer();
        mTxCoordBuffer.position(0);
        mTxCoordBuffer.put(txData, 0, txData.length);

        if (mIndicesBuffer != null) {
            mIndicesBuffer = null;
        }

        // Two triangles, 0-1-2 and 2-3-0. They share the winding of their vertices, so culling
        // treats the whole quad as one face.
        short[] indices = new short[] {0, 1, 2, 2, 3, 0,};
        ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
        ibb.order(ByteOrder.nativeOrder());
        mIndicesBuffer = ibb.asShortBuffer();
        mIndicesBuffer.position(0);
        mIndicesBuffer.put(indices, 0, indices.length);

        SelectionParam dir = (SelectionParam) mGLFX.getParameter("IDS_Tr_Param_Direction_Name;Left;Right");
        mDirection = dir.getIndex();
    }

    @Override
    public void prepare(Map<String, Object> attriMap) {
        super.prepare(attriMap);
        // The time values may be missing; they then fall back to ValueDefaults.
        long startTimeVal = ValueDefaults.longOrDefault((Long) attriMap.get("startTime"));
        long endTimeVal = ValueDefaults.longOrDefault((Long) attriMap.get("endTime"));
        long currentTime = ValueDefaults.longOrDefault((Long) attriMap.get("timeUs"));
        float transitionBeginProgress = ValueDefaults.floatOrDefault((Float) attriMap.get("progressStart"));
        float transitionEndProgress = ValueDefaults.floatOrDefault((Float) attriMap.get("progressEnd"));
        // The fraction of the clip elapsed. If endTime equals startTime, the float division yields
        // Infinity or NaN rather than throwing.
        float scale = (float) (currentTime - startTimeVal) / (endTimeVal - startTimeVal);
        // Example: start 0, end 1,000,000, time 250,000 gives a scale of 0.25. With progressStart
        // 0 and progressEnd 1, mapProgress is 0.25.
        float mapProgress = (transitionEndProgress - transitionBeginProgress) * scale + transitionBeginProgress;
        FloatParam spinningd = (FloatParam) mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");

        // Without this parameter, the angle and light keep their previous values.
        if (spinningd != null) {
            float spinning = spinningd.getOffset() + spinningd.getRange() * mapProgress;
            // At spinning 0.25, direction 0 gives 135° and any other direction gives 45°. In both
            // directions texture 0 faces the camera at the start and texture 1 at the end.
            mSpinRotate = mDirection == 0 ? (1.0f - spinning) * 180.0f : spinning * 180.0f;
            // 0.0174533 converts degrees to radians. At 135° or 45° the offset is 0.47·0.707 ≈
            // 0.332, and it peaks at 90° when the quads are edge-on.
            mSpinLight = 0.47f * (float)Math.sin(mSpinRotate * 0.0174533f);
        }
    }

    @Override
    public void drawRenderObj(Map<String, Object> attriMap) {
        final boolean renderToFBO = ValueDefaults.booleanOrDefault((Boolean) attriMap.get("renderToFBO"));
        final String[] oesNameList = (String[]) attriMap.get("oesNameList");
        final int[] oesTexIDList = (int[]) attriMap.get("oesTexIDList");

        final String[] fboNameList = (String[]) attriMap.get("fboNameList");
        final int[] fboTexIDList = (int[]) attriMap.get("fboTexIDList");

        final String renderMode = (String) attriMap.get("renderMode");

        // With no linked program, nothing is bound, cleared or drawn.
        if (mProgramObject != -1) {

            // Any other renderMode leaves the current framebuffer bound and uncleared.
            if (GLRenderObj.RenderTarget.RENDER_TO_FBO.toString().equals(renderMode)) {
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else if (GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString().equals(renderMode)){
                bindPrimaryFramebuffer();
                GLRendererThread.checkGlError("glBindFramebuffer:0");
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }

            GLRendererThread.setRenderState(0);
            GLES20.glUseProgram(mProgramObject); // call this line before following methods.
            GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=" +
                    mProgramObject);

            // Each texture handler binds against the program made current just above.
            for (TextureBase handler : mHandlerMap.keySet()) {
                handler.bind(mProgramObject);
                GLRendererThread.checkGlError("Handler doWork");
            }

            if (oesNameList != null && oesTexIDList != null) {
                // Stops at the shorter of the two arrays, so unmatched names or IDs are skipped.
                for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; ++i) {
                    attachOESTex(
                            mProgramObject,
                            oesNameList[i],
                            oesTexIDList[i]
                    );
                }
            }

            if (fboNameList != null && fboTexIDList != null) {
                for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; ++i) {
                    attach2DTex(
                            mProgramObject,
                            fboNameList[i],
                            fboTexIDList[i]
                    );
                }
            }

            int pM = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(pM, 1, false, mLocalProjectionMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            int vM = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(vM, 1, false, localViewMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            int txIndex = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");
            int pos = GLES20.glGetAttribLocation(mProgramObject, "a_position");
            int txCoords = GLES20.glGetAttribLocation(mProgramObject, "a_texCoords");
            int mM = GLES20.glGetUniformLocation(mProgramObject, "u_MMatrix");
            int iLighten = GLES20.glGetUniformLocation(mProgramObject, "u_Lighten");

            // Culling is what hides the quad turned away from the camera. Without it, both quads
            // would draw at every angle.
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glCullFace(GLES20.GL_BACK);
            GLES20.glFrontFace(GLES20.GL_CCW);

            // draw
            float mTemp[] = new float[16];
            Matrix.setIdentityM(mTemp, 0);
            Matrix.rotateM(mTemp, 0, mSpinRotate, 0.0f, 1.0f, 0.0f);
            GLES20.glUniformMatrix4fv(mM, 1, false, mTemp, 0);
            // Rewind, because the pointer call reads from the buffer's current position.
            mTxCoordBuffer.position(0);
            GLES20.glVertexAttribPointer(txCoords, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
            GLES20.glEnableVertexAttribArray(txCoords);

            final int iFlip = GLES20.glGetUniformLocation(mProgramObject, "u_Flip");

            // The sign comes from the renderToFBO flag, not from renderMode.
            if (renderToFBO) {
                GLES20.glUniform1f(iFlip, -1.0f);
            } else {
                GLES20.glUniform1f(iFlip, 1.0f);
            }

            // Both quads are drawn every frame. The pairing of quad and texture index differs by
            // direction, so texture 0 is the one in view at the start of the spin.
            if (mDirection == 0) {
                GLES20.glUniform1f(iLighten, 1.0f - mSpinLight);
                GLES20.glUniform1i(txIndex, 0);
                mPositionBuffer2.position(0);
                GLES20.glVertexAttribPointer(pos, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer2);
                GLES20.glEnableVertexAttribArray(pos);
                mIndicesBuffer.position(0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

                GLES20.glUniform1f(iLighten, 1.0f + mSpinLight);
                GLES20.glUniform1i(txIndex, 1);
                mPositionBuffer.position(0);
                GLES20.glVertexAttribPointer(pos, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
                GLES20.glEnableVertexAttribArray(pos);

                mIndicesBuffer.position(0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
            } else {
                GLES20.glUniform1f(iLighten, 1.0f + mSpinLight);
                GLES20.glUniform1i(txIndex, 0);
                mPositionBuffer.position(0);
                GLES20.glVertexAttribPointer(pos, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
                GLES20.glEnableVertexAttribArray(pos);

                mIndicesBuffer.position(0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

                GLES20.glUniform1f(iLighten, 1.0f - mSpinLight);
                GLES20.glUniform1i(txIndex, 1);
                mPositionBuffer2.position(0);
                GLES20.glVertexAttribPointer(pos, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer2);
                GLES20.glEnableVertexAttribArray(pos);
                mIndicesBuffer.position(0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
            }

            // Culling is turned off again so it does not carry over to later draws.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        }
    }
}
