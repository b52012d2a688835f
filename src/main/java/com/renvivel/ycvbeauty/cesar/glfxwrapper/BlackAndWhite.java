/*
 * Draws the input on a cropped, rotated plane with a shader driven by a degree value, a mask box
 * and a gradient depth. On each frame, prepare reads the effect parameters and the current time
 * into the mask fields. drawRenderObj then binds the target framebuffer and attaches the input
 * textures. It uploads those fields, together with the projection and view matrices, as uniforms
 * before drawing each shape. The two methods share state only through these fields, so
 * drawRenderObj uploads whatever the last prepare computed.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;

import cesar.params.BooleanParameter;
import cesar.params.BoundingBoxParameter;
import cesar.params.FloatParam;
import cesar.params.Param;
import cesar.params.SelectionParam;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.util.Map;

public class BlackAndWhite extends GLRenderHandler{
    private static final String DEBUG_TAG = "BlackAndWhite";
    private static final boolean ENABLE_DEBUG_LOG = false;
    private float mfDegree;
	private float mfGradientDepthX = 0.0f;
	private float mfGradientDepthY = 0.0f;
	/**
	 * Sent as uInverseMask; prepare sets it to 1 when the inverse-effect-area parameter is true.
	 */
	private int mnInverse = 0;//1:true, 0:false
	/**
	 * Selection index of the mask type. A value of 0 also makes prepare shape the gradient depth
	 * by the mask size and the view aspect.
	 */
	private int mnMaskType = 0;
	private float mfMaskLeft,mfMaskRight,mfMaskTop,mfMaskBottom;
	/**
	 * Derived in prepare from the mask box: its center, and its half width and half height, each
	 * squared.
	 */
	private float mfMaskCenterX,mfMaskCenterY,mfMaskWidthSqr,mfMaskHeightSqr;
    
    public BlackAndWhite(Map<String, Object> effectParams) {
        super(effectParams);
        
        // Set up the shapes to render
        mGLShapeList.add(
            new Plane.ShapeBuilder()
            .setCrop(
                (Param)mGLFX.getParameter("cropLeft"),
                (Param)mGLFX.getParameter("cropTop"),
                (Param)mGLFX.getParameter("cropWidth"),
                (Param)mGLFX.getParameter("cropHeight")
            )
            .setRotation(
                (Param)mGLFX.getParameter("rotateAngleX"),
                (Param)mGLFX.getParameter("rotateAngleY"),
                (Param)mGLFX.getParameter("rotateAngleZ")
            )
            .build());
        // Initial value, kept until prepare overrides it from the degree parameter.
        mfDegree = 1.0f;
    }

    /**
     * Draw the shapes with the degree and mask uniforms to the output FBO or to the screen.
     * Ensure that prepare() has been called before the shapes are rendered.
     */
    @Override
    public void drawRenderObj(Map<String, Object> stateParams) {
        
        // Passed to each shape's draw as its flip flag; it is true when rendering into an FBO.
        boolean flipY = (Boolean) stateParams.get("renderToFBO");
        String[] oesNameList = (String[]) stateParams.get("oesNameList");
        int[] oesTexIDList = (int[]) stateParams.get("oesTexIDList");
        String[] fboNameList = (String[]) stateParams.get("fboNameList");
        int[] fboTexIDList = (int[]) stateParams.get("fboTexIDList");
        float[] pMatrix = (float[]) stateParams.get("projectionMatrix");
        float[] vMatrix = (float[]) stateParams.get("viewMatrix");
        String renderMode = (String)stateParams.get("renderMode");
        
        // With no program object (-1), nothing is bound or drawn.
        if (mProgramObject != -1) {
            if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
                // Renders into this handler's output FBO, which is cleared to opaque black first
                // so no earlier contents remain.
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
                bindPrimaryFramebuffer();
                GLRendererThread.checkGlError("glBindFramebuffer:0");
            }
            
            // Here specify the texture unit, which the sampler2D is bound to-->texture unit 0
            GLRendererThread.setRenderState(0);
            GLES20.glUseProgram(mProgramObject);
            GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

            // Pairs names with texture IDs by position and stops at the shorter array, so a length
            // mismatch never indexes past either array.
            for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
                attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
            }
            
            for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
                attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
            }
            
            int pMatrixIndex = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(pMatrixIndex, 1, false, pMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");
            
            int vMatrixIndex = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(vMatrixIndex, 1, false, vMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            int fDegree = GLES20.glGetUniformLocation(mProgramObject, "fDegree");
            GLES20.glUniform1f(fDegree, mfDegree);

            int nMaskType = GLES20.glGetUniformLocation(mProgramObject, "uMaskType");
            GLES20.glUniform1i(nMaskType, mnMaskType);

            int nInverse = GLES20.glGetUniformLocation(mProgramObject, "uInverseMask");
            GLES20.glUniform1i(nInverse, mnInverse);

            int maskCenter = GLES20.glGetUniformLocation(mProgramObject, "uMaskCenter");
            GLES20.glUniform2f(maskCenter,mfMaskCenterX,mfMaskCenterY);

            int gradientDepth = GLES20.glGetUniformLocation(mProgramObject, "uGradientDepth");
            GLES20.glUniform2f(gradientDepth,mfGradientDepthX,mfGradientDepthY);

            int maskSqr = GLES20.glGetUniformLocation(mProgramObject, "uMaskSqr");
            GLES20.glUniform2f(maskSqr,mfMaskWidthSqr,mfMaskHeightSqr);

            int maskSize = GLES20.glGetUniformLocation(mProgramObject, "uMaskSize");
            // Half width and half height of the mask box; for example, left 0.2 and right 0.8 give
            // 0.3.
            GLES20.glUniform2f(maskSize, (mfMaskRight-mfMaskLeft)*0.5f, (mfMaskBottom-mfMaskTop)*0.5f);
            
            for (QuadRenderer shape : mGLShapeList) {
                shape.draw(mProgramObject, flipY);
                GLRendererThread.checkGlError("draw shape:");
            }
        }
    }

    /**
     * No-op debug logging hook.
     * @param format
     * @param vars
     */
    public static void debugLog(String format, Object... vars){
    }

    /**
     * Sets every degree and mask field that drawRenderObj uploads. startTime, endTime, timeUs,
     * progressStart and progressEnd are unboxed directly, so a missing key throws
     * NullPointerException.
     */
    @Override
    public void prepare(Map<String, Object> stateParams) {
        super.prepare(stateParams);
        
        long effectStartTimeUs = (Long)stateParams.get("startTime");
        long effectEndTimeUs = (Long)stateParams.get("endTime");
        long videoPosInUs = (Long)stateParams.get("timeUs");
        float progressStart = (Float)stateParams.get("progressStart");
        float progressEnd = (Float)stateParams.get("progressEnd");


        // Fraction of the effect's time span that has elapsed, mapped onto the progress range.
        // With progressStart 0.2, progressEnd 0.6 and the time halfway through, progress is 0.4.
        float percentage = (float)(videoPosInUs-effectStartTimeUs)/(effectEndTimeUs-effectStartTimeUs);
        float progress = progressStart + (progressEnd-progressStart)*percentage;
        
        // Modify mfDegree for overriding
        mfDegree = 1.0f - ((FloatParam)mGLFX.getParameter("IDS_Vi_Param_Degree_Name")).getValue();
		mnInverse = 0;
		if (((BooleanParameter)mGLFX.getParameter("IDS_Vi_Param_InverseEffectArea_Name")).getValue())
			mnInverse = 1;

        mnMaskType = 0;
        SelectionParam maskTypeParam = (SelectionParam)mGLFX.getParameter("IDS_Vi_Param_MaskType_Name");
        if ( null != maskTypeParam)
            mnMaskType = maskTypeParam.getIndex();
        // Without a mask box parameter, the mask covers the whole 0 to 1 frame.
        mfMaskLeft = 0f;mfMaskTop = 0f;mfMaskRight=1f;mfMaskBottom=1f;
		BoundingBoxParameter bbparam = (BoundingBoxParameter)mGLFX.getParameter("IDS_Vi_Param_Mask_Name");
		if ( null != bbparam ) {
			// The box is set to the current progress before its edges are read, so the edges
			// reflect this frame.
			bbparam.setProgress(progress);
			mfMaskLeft = bbparam.getLeft();
			mfMaskTop = bbparam.getTop();
			mfMaskRight = bbparam.getRight();
			mfMaskBottom = bbparam.getBottom();
		}
		mfMaskCenterX = (mfMaskRight + mfMaskLeft)*0.5f;
		mfMaskCenterY = (mfMaskBottom + mfMaskTop)*0.5f;
		// Example: left 0.2 and right 0.8 give a half width of 0.3 and mfMaskWidthSqr of 0.09.
		mfMaskWidthSqr = (mfMaskRight - mfMaskLeft)*0.5f;
		mfMaskWidthSqr = mfMaskWidthSqr*mfMaskWidthSqr;
		mfMaskHeightSqr = (mfMaskBottom - mfMaskTop)*0.5f;
		mfMaskHeightSqr = mfMaskHeightSqr*mfMaskHeightSqr;

		FloatParam paramDepth = (FloatParam)mGLFX.getParameter("IDS_Vi_Param_Depth_Name");
		mfGradientDepthX = paramDepth.getValue();
		// Depth is floored at 0.001, so it never reaches zero or goes negative.
		mfGradientDepthX = Math.max(mfGradientDepthX,0.001f);
		mfGradientDepthY = mfGradientDepthX;
		// For mask type 0, the depth is scaled by each half extent and the smaller result is kept
		// for both axes. The axis along the longer view side is then shrunk by the aspect ratio.
		// Example: depth 0.5 with a box of 0.2 to 0.8 by 0.4 to 0.6 gives 0.15 and 0.05, so both
		// become 0.05. On a 1920 by 1080 view, X then becomes 0.05 * 1080 / 1920 = 0.028125, while
		// Y stays 0.05.
		if ( 0 == mnMaskType ) {
			mfGradientDepthX = mfGradientDepthX*(mfMaskRight - mfMaskLeft)*0.5f;
			mfGradientDepthY = mfGradientDepthY*(mfMaskBottom - mfMaskTop)*0.5f;
			mfGradientDepthX = mfGradientDepthY = Math.min(mfGradientDepthX, mfGradientDepthY);
			// A square view changes neither axis.
			if ( mViewWidth > mViewHeight ) {
				mfGradientDepthX = mfGradientDepthX*mViewHeight/mViewWidth;
			}
			if ( mViewHeight > mViewWidth ) {
				mfGradientDepthY = mfGradientDepthY*mViewWidth/mViewHeight;
			}
		}
    }
}
