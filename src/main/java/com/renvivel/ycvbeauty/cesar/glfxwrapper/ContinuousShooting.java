/*
 * Builds an animated contact sheet that splits the frame into an N×N grid and fills it cell by
 * cell over time. prepare maps the current time to a shot index and fills mTransformInfoList with
 * translate/scale transforms. drawRenderObj paints those transforms with a local shooting program
 * into the offscreen framebuffer, which keeps earlier cells between frames unless m_bNeedReset
 * asks for a clear. It then draws the offscreen texture to the output through the main program.
 * init must run first because it creates mShootingShape and the local program, and
 * adjustTranslation turns cell positions by the orientation quadrant.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;

import cesar.params.FloatParam;
import cesar.params.IntParam;
import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Continuous Shooting Class.
 */
public class ContinuousShooting extends GLRenderHandler {
    ////////////////////////////////////
    // CONSTANT DEFINITION
    ////////////////////////////////////
    private static final int FLASH_TIME_BOUND = 135000; // in microseconds
    /**
     * Shorter per-shot window. Together with FLASH_TIME_BOUND it bounds the span of each shot's
     * progress during which the current cell gets the flash value 0.5.
     */
    private static final int FLASH_TIME_BOUND_2 = 67000; // in microseconds
    ////////////////////////////////////
    // PROTECTED VARIABLE DEFINITION
    ////////////////////////////////////
    protected double mFlashProgressBound;
    /**
     * Like mFlashProgressBound, a fraction of one shot's progress computed in prepare; the flash
     * runs between the two bounds.
     */
    protected double mFlashProgressBound2;
    /**
     * Set by init, and by prepare on a grid change, on a backward step or in the first and last
     * slots. drawRenderObj clears the offscreen buffer once and drops the flag.
     */
    protected boolean m_bNeedReset;
    /**
     * Program built in init from "vertex" and "fragmentShooting" for the offscreen pass; -1 means
     * not built or already released.
     */
    protected int mLocalProgramObject; // handle to a program object
    protected float[] mTransformMatrix;
    /**
     * Shot index from the previous prepare call; the gap to the new index decides which cells are
     * replayed.
     */
    protected int mOldShot;
    /**
     * mSegment squared, the number of grid cells.
     */
    protected int mTotalShot;
    /**
     * Segment count from the previous call, so that a change in grid size forces a clear.
     */
    protected int mOldSegment;
    protected int mShot;
    protected int mSegment;
    /**
     * Quadrant 0 to 3 derived from orientationAngle; 0 leaves positions unchanged.
     */
    protected int mOrientation;
    /**
     * Scale of one cell: 1/mSegment less 3/view size, which leaves a small gap between
     * neighbouring cells.
     */
    protected double mSegmentWidth;
    protected double mSegmentHeight;
    /**
     * Rebuilt on each prepare with replayed cells first and the current shot last, and drawn in
     * that order.
     */
    protected List<TransformInfo> mTransformInfoList;
    /**
     * Plain plane built in init and reused for every transform in the offscreen pass.
     */
    QuadRenderer mShootingShape;

    ////////////////////////////////////
    // PUBLIC FUNCTION DEFINITION
    ////////////////////////////////////

    /**
     * Constructor.
     *
     * @param paramMap      the parameter Map
     */
    public ContinuousShooting(Map<String, Object> paramMap) {
        super(paramMap);

        mTransformMatrix = new float[16];
        mLocalProgramObject = -1;
        mOldShot = 0;
        mTransformInfoList = new ArrayList<TransformInfo>();

        // Shape for the second pass, cropped and rotated from the GLFX parameters; the first pass
        // uses mShootingShape instead.
        mGLShapeList.add(new Plane.ShapeBuilder()
            .setCrop(mGLFX.getParameter("cropLeft"),
                mGLFX.getParameter("cropTop"),
                mGLFX.getParameter("cropWidth"),
                mGLFX.getParameter("cropHeight"))
            .setRotateAngle(mGLFX.getParameter("rotateAngleX"),
                mGLFX.getParameter("rotateAngleY"),
                mGLFX.getParameter("rotateAngleZ"))
            .build());
    }

    /**
     * Draws in two passes: the shooting program paints the transforms into the offscreen FBO, then
     * the main program draws that FBO texture to the target. Values are cast without null checks,
     * so every key must be present.
     */
    @Override
    public void drawRenderObj(Map<String, Object> drawObj) {
        boolean bRenderToFBO = (Boolean)drawObj.get("renderToFBO");
        String[] oesNameList = (String[])drawObj.get("oesNameList");
        int[] oesTexIDList = (int[])drawObj.get("oesTexIDList");
        String[] fboNameList = (String[])drawObj.get("fboNameList");
        int[] fboTexIDList = (int[])drawObj.get("fboTexIDList");
        float[] projectionMatrix = (float[])drawObj.get("projectionMatrix");
        float[] viewMatrix = (float[])drawObj.get("viewMatrix");
        String renderMode = (String)drawObj.get("renderMode");

        // Without the main program nothing is drawn, not even the offscreen pass.
        if( mProgramObject == -1 ) {
            return;
        }

        // bind offscreen frameBufferObject
        bindFrameBuffer(mOffScreenFBObj, mOffScreenFBTexID);
        // Clears only when prepare asked for it. Otherwise cells drawn on earlier frames stay in
        // the offscreen buffer and only the new ones are added on top.
        if( m_bNeedReset ) {
            m_bNeedReset = false;
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        GLRendererThread.setRenderState(0);
        GLES20.glUseProgram(mLocalProgramObject); // bind the shader program
        GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mLocalProgramObject);

        // Perform the initialization operations before GL drawing
        for (TextureBase handler : mHandlerMap.keySet()) {
            handler.bind(mLocalProgramObject);
            GLRendererThread.checkGlError("Handler doWork");
        }

        // Pairs names with IDs up to the shorter of the two arrays.
        for (int i=0; i<oesNameList.length && i<oesTexIDList.length; ++i) {
            attachOESTex(mLocalProgramObject, oesNameList[i], oesTexIDList[i]);
        }
        for (int i=0; i<fboNameList.length && i<fboTexIDList.length; ++i) {
            attach2DTex(mLocalProgramObject, fboNameList[i], fboTexIDList[i]);
        }

        // Sets the projection matrix
        int u_PMatrix_Loc = GLES20.glGetUniformLocation(mLocalProgramObject, "u_PMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(u_PMatrix_Loc, 1, false, projectionMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        // Sets the view matrix
        int u_VMatrix_Loc = GLES20.glGetUniformLocation(mLocalProgramObject, "u_VMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(u_VMatrix_Loc, 1, false, viewMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");
        int fAdjustLoc = GLES20.glGetUniformLocation(mLocalProgramObject, "fAdjust");

        // Each transform moves and shrinks the same plane, then draws it. The identity is reset
        // first because translateM and scaleM multiply onto the existing matrix.
        for (TransformInfo info : mTransformInfoList) {
            Matrix.setIdentityM(mTransformMatrix, 0);
            Matrix.translateM(mTransformMatrix, 0, (float)info.dTransX, (float)info.dTransY, 0.0f);
            Matrix.scaleM(mTransformMatrix, 0, (float)info.dScaleX, (float)info.dScaleY, 1.0f);
            mShootingShape.applyTransform(mTransformMatrix);
            mShootingShape.draw(mLocalProgramObject, true);
            GLES20.glUniform1f(fAdjustLoc, info.fAdjust);
            GLES20.glFlush();
        }

        // The target is bound only after the offscreen pass, so that pass never writes to the
        // output.
        if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
            GLRendererThread.checkGlError("glBindFramebuffer:0");
        }

        // program start
        GLRendererThread.setRenderState(0);
        GLES20.glUseProgram(mProgramObject); // bind the shader program
        GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

        // Perform the initialization operations before GL drawing
        for (TextureBase handler : mHandlerMap.keySet()) {
            handler.bind(mProgramObject);
            GLRendererThread.checkGlError("Handler doWork");
        }

        // Perform the operations before GL drawing
        // Sets the projection matrix
        u_PMatrix_Loc = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(u_PMatrix_Loc, 1, false, projectionMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        // Sets the view matrix
        u_VMatrix_Loc = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(u_VMatrix_Loc, 1, false, viewMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        // The second pass samples the offscreen result under the first input name, so the grid
        // takes the place of the raw input texture.
        if (oesNameList.length > 0) {
            attach2DTex(mProgramObject, oesNameList[0], mOffScreenFBTexID[0]);
        }
        if (fboNameList.length > 0) {
            attach2DTex(mProgramObject, fboNameList[0], mOffScreenFBTexID[0]);
        }

        // mGLShapeList holds the cropped, rotated plane added in the constructor.
        for( QuadRenderer shape : mGLShapeList ) {
            shape.draw(mProgramObject, bRenderToFBO);
            GLRendererThread.checkGlError("draw shape:");
        }
        // program end
        GLES20.glFlush();
    }

    /**
     * Creates the per-instance GL objects, so it must run before prepare and drawRenderObj.
     * mOldSegment is seeded from the parameter so that the first prepare does not treat the grid
     * size as changed.
     */
    @Override
    public void init(Map<String, Object> paramMap) {
        super.init(paramMap);

        mOrientation = 0;
        IntParam segmentParam = (IntParam)mGLFX.getParameter("IDS_Vi_Param_Segment_Name");
        mOldSegment = segmentParam.getValue();

        Matrix.setIdentityM(mTransformMatrix, 0);
        Plane.ShapeBuilder builder = new Plane.ShapeBuilder();
        mShootingShape = builder.build();
        mShootingShape.initialize();
        mShootingShape.modifyVertices(mTransformMatrix);

        mLocalProgramObject = buildProgram("vertex", "fragmentShooting");
        // Makes the first draw start from a cleared offscreen buffer.
        m_bNeedReset = true;
    }

    /**
     * Turns the time into a shot index and a progress within that shot, then lists the transforms.
     * Example with mSegment 2: mTotalShot 4 gives five slots, so progress 0.5 yields newShot 2
     * with onShotProgress 0.5.
     */
    @Override
    public void prepare(Map<String, Object> paramMap) {
        super.prepare(paramMap);

        // Unboxing throws NullPointerException if any of these keys is missing.
        long startTime = (Long)paramMap.get("startTime");
        long endTime = (Long)paramMap.get("endTime");
        long currentTime = (Long)paramMap.get("timeUs");
        float progressStartValue = (Float)paramMap.get("progressStart");
        float progressEndValue = (Float)paramMap.get("progressEnd");

        if (mGLFX.getParameter("orientationAngle") != null) {
            float angle = ((FloatParam)mGLFX.getParameter("orientationAngle")).getValue();
            // Truncation picks the quadrant: 90 gives 1 and 180 gives 2, while -90 gives
            // (int)-1.001 = -1, and adding 4 then taking mod 4 gives 3.
            mOrientation = ((int)(angle/89.9f) + 4) % 4;
        }

        int newSegment = ((IntParam)mGLFX.getParameter("IDS_Vi_Param_Segment_Name")).getValue();
        mSegment = newSegment;
        mTotalShot = mSegment * mSegment;

        // Example: mSegment 2 and mViewWidth 1000 give 0.5 - 0.003 = 0.497.
        mSegmentWidth = 1.0/(double)mSegment - 3.0/(double)mViewWidth;
        mSegmentHeight = 1.0/(double)mSegment - 3.0/(double)mViewHeight;
        double dMaxShot;
        double dCurrentProgress;
        double totalTime;

        // The flash bounds count at most 16 shots. With 4 shots over 5,000,000 µs the first bound
        // is 1 - 5*135000/5e6 = 0.865, and the second is 1 - 5*67000/5e6 = 0.933.
        dMaxShot = Math.min(mTotalShot, 16);
        dCurrentProgress = (dMaxShot + 1) * FLASH_TIME_BOUND;
        totalTime = endTime - startTime;
        mFlashProgressBound = 1.0 - dCurrentProgress/totalTime;

        dMaxShot = Math.min(mTotalShot, 16);
        dCurrentProgress = (dMaxShot + 1) * FLASH_TIME_BOUND_2;
        mFlashProgressBound2 = 1.0 - dCurrentProgress/totalTime;

        // Maps elapsed time linearly onto the range from progressStart to progressEnd.
        double progress = (double)(currentTime - startTime)/(double)(endTime - startTime)*(progressEndValue - progressStartValue) + progressStartValue;
        // Keeps progress below 1 so that newShot never exceeds mTotalShot.
        progress = Math.min(progress, 0.9999989867210388);
        // There are mTotalShot + 1 slots: an intro slot, then one per cell, and the final slot
        // grows the last cell back to full frame.
        int newShot = (int)(progress*(double)(mTotalShot + 1));
        double onShotProgress = progress*(double)(mTotalShot + 1) - (double)newShot;

        // A grid size change or a backward step invalidates the accumulated cells.
        if (mSegment != mOldSegment || mOldShot > newShot){
            m_bNeedReset = true;
        }

        mOldSegment = mSegment;
        mTransformInfoList.clear();
        TransformInfo currentTransform = new ContinuousShooting.TransformInfo();

        // First slot: the full frame shrinks toward the top-left cell until mFlashProgressBound,
        // then holds there. Clearing on every frame keeps the shrinking frame from leaving trails.
        if (newShot == 0) {
            m_bNeedReset = true;
            if (onShotProgress < mFlashProgressBound) {
                // At onShotProgress 0 this is the identity. Near the bound with mSegment 2 it
                // approaches translate (-0.5, 0.5) and scale 0.5.
                currentTransform.dTransX = ((1.0/(double)mSegment - 1.0)*(onShotProgress)/mFlashProgressBound);
                currentTransform.dTransY = ((1.0 - 1.0/(double)mSegment)*(onShotProgress)/mFlashProgressBound);
                currentTransform.dScaleX = 1.0 - (1.0 - 1.0/(double)mSegment)*(onShotProgress)/mFlashProgressBound;
                currentTransform.dScaleY = 1.0 - (1.0 - 1.0/(double)mSegment)*(onShotProgress)/mFlashProgressBound;
            } else {
                currentTransform.dTransX = 1.0/(double)mSegment - 1.0;
                currentTransform.dTransY = 1.0 - 1.0/(double)mSegment;
                currentTransform.dScaleX = mSegmentWidth;
                currentTransform.dScaleY = mSegmentHeight;
            }
            adjustTranslation(currentTransform);
        } else if (newShot == mTotalShot) {
            // Last slot: the final cell grows back to full frame, and the buffer is cleared only
            // when the slot is first entered.
            if (mOldShot != newShot)
                m_bNeedReset = true;
            // Goes linearly from translate (1 - width, height - 1), the bottom-right cell, at
            // progress 0 to translate (0, 0) with scale 1 at progress 1.
            currentTransform.dTransX = (1.0f - mSegmentWidth)*(1.0 - onShotProgress);
            currentTransform.dTransY = (mSegmentHeight - 1.0f)*(1.0 - onShotProgress);
            currentTransform.dScaleX = mSegmentWidth + (1.0 - mSegmentWidth)*(onShotProgress);
            currentTransform.dScaleY = mSegmentHeight + (1.0 - mSegmentHeight)*(onShotProgress);
            adjustTranslation(currentTransform);
        } else {
            int oldShot = mOldShot;
            // A backward step, or a jump of more than one from the first slot, replays every cell
            // from 0. Otherwise only the cells since the previous shot are added.
            if( oldShot > newShot || (newShot - oldShot)>1 && oldShot==0 ) {
                oldShot = 0;
            }

            // Replayed cells carry no flash.
            for (; oldShot < newShot; oldShot++) {
                TransformInfo info = new ContinuousShooting.TransformInfo();
                // Column is shot mod mSegment and row is shot / mSegment, giving the cell centre
                // in [-1, 1]. Example with mSegment 2 and shot 3: column 1 and row 1 give x = 1.5
                // - 1 = 0.5 and y = 1 - 1.5 = -0.5.
                info.dTransX = 1.0/(double)mSegment*(2*(oldShot - oldShot/mSegment*mSegment) + 1) - 1.0;
                info.dTransY = 1.0 - 1.0/(double)mSegment*(2*(oldShot/mSegment) + 1);

                info.dScaleX = mSegmentWidth;
                info.dScaleY = mSegmentHeight;
                info.fAdjust = 0.0f;
                adjustTranslation(info);
                mTransformInfoList.add(info);
            }

            // The current shot is placed the same way and added last.
            currentTransform.dTransX = 1.0/(double)mSegment*(2*(newShot - newShot/mSegment*mSegment) + 1) - 1.0f;
            currentTransform.dTransY = 1.0 - 1.0/(double)mSegment*(2*(newShot/mSegment) + 1);
            currentTransform.dScaleX = mSegmentWidth;
            currentTransform.dScaleY = mSegmentHeight;
            adjustTranslation(currentTransform);
        }

        // The current shot gets fAdjust 0.5 only inside the window between the two bounds; the
        // last slot keeps its default of 0.
        if (newShot < mTotalShot) {
            if(onShotProgress > mFlashProgressBound && onShotProgress < mFlashProgressBound2) {
                currentTransform.fAdjust = 0.5f;
            } else {
                currentTransform.fAdjust = 0.0f;
            }
        }
        mTransformInfoList.add(currentTransform);

        mOldShot = newShot;
    }

    /**
     * Deletes only the local program. Resetting it to -1 makes a second release skip the delete.
     */
    @Override
    public void release() {
        super.release();

        if (mLocalProgramObject > 0) {
            GLES20.glDeleteProgram(mLocalProgramObject);
            mLocalProgramObject = -1;
        }
    }

    ////////////////////////////////////
    // PRIVATE FUNCTION DEFINITION
    ////////////////////////////////////

    // Mirrors the translation according to the orientation quadrant
    private void adjustTranslation(TransformInfo trans) {
        // Moves the point to the quadrant turned by 90° steps, flipping one sign. For 1, (+,+)
        // goes to (-,+), (+,-) to (+,+), (-,+) to (-,-) and (-,-) to (+,-). For 2 both signs flip,
        // and 3 turns the other way. A zero coordinate is treated as negative.
        if(mOrientation == 0) {
            return;
        } else if(mOrientation == 1) {
            if (trans.dTransX > 0.0) {
                if (trans.dTransY > 0.0) {
                    trans.dTransX *= -1.0;
                } else {
                    trans.dTransY *= -1.0;
                }
            } else {
                if (trans.dTransY > 0.0) {
                    trans.dTransY *= -1.0;
                } else {
                    trans.dTransX *= -1.0;
                }
            }
        } else if(mOrientation == 2) {
            trans.dTransX *= -1.0;
            trans.dTransY *= -1.0;
        } else if(mOrientation == 3) {
            if (trans.dTransX > 0.0) {
                if (trans.dTransY > 0.0) {
                    trans.dTransY *= -1.0;
                } else {
                    trans.dTransX *= -1.0;
                }
            } else {
                if (trans.dTransY > 0.0) {
                    trans.dTransX *= -1.0;
                } else {
                    trans.dTransY *= -1.0;
                }
            }
        }
    }

    /**
     * One draw of the plane: a translation and scale in normalized coordinates plus the fAdjust
     * uniform value. The defaults are the identity with no flash.
     */
    public class TransformInfo {
        public double dTransX = 0.0;
        public double dTransY = 0.0;
        public double dScaleX = 1.0;
        public double dScaleY = 1.0;
        public float fAdjust = 0.0f;
    }
}
