/*
 * Blurs the source frame in two passes and blends it through a rectangular or elliptical mask.
 * drawRenderObj runs three draws in order: renderToFBO copies the input textures into the H-blur
 * FBO, horizontalBlur blurs that into the V-blur FBO with the mask off, and virticalBlur blurs
 * again with the mask on, into the output FBO or the screen. prepare fills the per-frame fields
 * (texel offsets, degree, mask box, gradient depth) that both blur passes upload as uniforms. init
 * builds the blur program and initAllFBO allocates both intermediate FBOs, so both must run before
 * drawing.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import cesar.params.BooleanParameter;
import cesar.params.BoundingBoxParameter;
import cesar.params.FloatParam;
import cesar.params.IntParam;
import cesar.params.SelectionParam;
import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.util.Map;

public class GaussianBlur extends GLRenderHandler {
	private static final String TAG = "GaussianBlur";
	/**
	 * Plain plane with no crop or rotation, drawn by the two intermediate passes so they cover the
	 * whole frame; the cropped and rotated shape in mGLShapeList is drawn only in the final pass.
	 */
	private QuadRenderer mHBlurShape = null;
	/**
	 * Program shared by both blur passes; -1 means not built, and drawRenderObj draws nothing
	 * while it is -1.
	 */
	private int mProgramObjectBlur;
	/**
	 * Set in prepare to 2 divided by the media width (or height); at 1920x1080 that is about
	 * 0.00104 wide and 0.00185 high.
	 */
	private float mTexelWidthOffset;
	private float mTexelHeightOffset;
	
	/**
	 * Degree parameter scaled by the larger media side over mDegreeBase, e.g. degree 10 at
	 * 1920x1080 gives 10 * 1920 / 1280 = 15.
	 */
	private float mDegree;
	private final float mDegreeBase = 1280.0f;
	private static final String WIDTH_OFFSET = "texelWidthOffset";
	private static final String HEIGHT_OFFSET = "texelHeightOffset";
	private static final String BLUR_VERTEX_SHADER = "vertexBlur";
	private static final String BLUR_FRAGMENT_SHADER = "fragmentBlur";

	/**
	 * Mask state written by prepare and read only by virticalBlur; the int fields are 0 or 1 or an
	 * index because they go to glUniform1i.
	 */
	private float mfGradientDepthX = 0.0f;
	private float mfGradientDepthY = 0.0f;
	private int mnInverse = 0;
	private int mnMaskType = 0;
	
	/**
	 * Mask center and squared half-extents, in the same units as the bounding box edges.
	 */
	private float mfMaskCenterX;
	private float mfMaskCenterY;
	private float mfMaskWidthSqr;
	private float mfMaskHeightSqr;
	
	/**
	 * Mask box edges, defaulting to 0..1 when the mask parameter is absent.
	 */
	private float mfMaskLeft;
	private float mfMaskRight;
	private float mfMaskTop;
	private float mfMaskBottom;
	
	public GaussianBlur(Map<String, Object> glFX) {
		super(glFX);
		
		this.mTexelWidthOffset = 0;
		this.mTexelHeightOffset = 0;
		mHBlurShape = null;
		mProgramObjectBlur = -1;
		
		// The main shape takes its crop and rotation from the effect's parameters; it is drawn
		// only by virticalBlur.
		mGLShapeList.add (	new Plane.ShapeBuilder()
		.setCrop (
				mGLFX.getParameter ("cropLeft"),
				mGLFX.getParameter ("cropTop"),
				mGLFX.getParameter ("cropWidth"),
				mGLFX.getParameter ("cropHeight")
				)
		.setRotateAngle (
				mGLFX.getParameter ("rotateAngleX"),
				mGLFX.getParameter ("rotateAngleY"),
				mGLFX.getParameter ("rotateAngleZ")
				)
		.build() );
		
		// Built without a transform here; init later gives it an identity matrix.
		mHBlurShape = new Plane.ShapeBuilder().build();
	}
	
	/**
	 * Second draw: reads the H-blur texture and writes the V-blur FBO, so source and target
	 * textures differ; the two array parameters are not read.
	 */
	private void horizontalBlur( int rProgObj, String[] YUV2RGBShader_srcIDs, int[] YUV2RGBShader_srcTexIDs,
			float[] rPMatrix, float[] rVMatrix) 
	{
		// RenderFBToFB
		bindFrameBuffer (mVBlurFBObj, mVBlurFBTexID);
		
		GLRendererThread.setRenderState(0);
		
		// program is ready
		GLES20.glUseProgram( rProgObj );
		GLRendererThread.checkGlError( "glUseProgram: obj.getProgramObject=%d", rProgObj);
		
		// Uniform Variables:
		for(TextureBase param: mHandlerMap.keySet()) {
			param.bind( rProgObj );
			GLRendererThread.checkGlError( "Handler doWork" );	        			
		}

		// Uniform PMatrix
		int nPMatrixID = GLES20.glGetUniformLocation( rProgObj, "u_PMatrix");
		GLRendererThread.checkGlError( "glGetUniformLocation" );
		
		GLES20.glUniformMatrix4fv( nPMatrixID, 1, false, rPMatrix, 0 );
		GLRendererThread.checkGlError( "glUniformMatrix4fv" );
        
		// Uniform VMatrix
		int nVMatrixID = GLES20.glGetUniformLocation( rProgObj, "u_VMatrix");
		GLRendererThread.checkGlError( "glGetUniformLocation" );
		
		GLES20.glUniformMatrix4fv( nVMatrixID, 1, false, rVMatrix, 0 );
		GLRendererThread.checkGlError( "glUniformMatrix4fv" );
		
		int iDegreeID = GLES20.glGetUniformLocation( rProgObj, "iDegree");
		GLES20.glUniform1f (iDegreeID, mDegree);

		int iWidthOffsetID = GLES20.glGetUniformLocation( rProgObj, WIDTH_OFFSET);
		int iHeightOffsetID = GLES20.glGetUniformLocation( rProgObj, HEIGHT_OFFSET);
		// Width offset is forced to 0 and only the height offset is set, the opposite pair from
		// virticalBlur.
		GLES20.glUniform1f (iWidthOffsetID, 0.0f);
		GLES20.glUniform1f (iHeightOffsetID, mTexelHeightOffset);		
		
		// Input is the frame that renderToFBO drew into the H-blur FBO.
		attach2DTex( rProgObj, "u_texture0", mHBlurFBTexID[0]);
		
		int nMaskID = GLES20.glGetUniformLocation( rProgObj, "uApplyMask");
		// The mask uniforms are not set in this pass, since the mask is off here.
		GLES20.glUniform1i (nMaskID, 0);	// disable mask in H_Blur step
		
		mHBlurShape.draw( rProgObj, true );
		GLRendererThread.checkGlError( "draw shape:" );
	}
	
	/**
	 * Idempotent: does nothing once a program exists or when mGLFX is null, leaving the field at
	 * -1.
	 */
	private void initProgramObjectBlur(){
		if (mProgramObjectBlur != -1) {
			debugLog ("initProgram: already init");
	        return;
		}
		
		if (mGLFX == null) {
			Log.e (TAG, "initGLRendererObj: null GLFX");
			return;
		}
		
		mProgramObjectBlur = buildProgram (BLUR_VERTEX_SHADER, BLUR_FRAGMENT_SHADER);
	}
	
	private void releaseProgramObjectBlur() 
	{
		// Both -1 (never built) and 0 skip deletion; GL never hands out program 0.
		if (mProgramObjectBlur   <= 0) {
			return;	
		}
		
		debugLog ("releaseResource: mProgramObjectV="+mProgramObjectBlur);
		
		GLES20.glDeleteProgram (mProgramObjectBlur);
		// Resetting to -1 lets initProgramObjectBlur rebuild it and makes drawRenderObj skip
		// drawing.
		mProgramObjectBlur = -1;
	}

	/**
	 * First draw: clears the H-blur FBO to opaque black, then draws every source texture through
	 * the base program into it.
	 */
	private void renderToFBO( int rProgObj, String[] YUV2RGBShader_srcIDs, int[] YUV2RGBShader_srcTexIDs,
			String[] YUV2RGBShader_FBOSrcIDs, int[] YUV2RGBShader_FBOSrcTexIDs, float[] rPMatrix, float[] rVMatrix )
	{
		bindFrameBuffer (mHBlurFBObj, mHBlurFBTexID);
		
		GLES20.glClearColor (0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glClear (GLES20.GL_COLOR_BUFFER_BIT);
		
		GLRendererThread.setRenderState(0);
		
		// program is ready
		GLES20.glUseProgram( rProgObj );
		GLRendererThread.checkGlError( "glUseProgram: obj.getProgramObject=%d", rProgObj);
		
		// Uniform sampler2DOES
		for( int i = 0; i < YUV2RGBShader_srcIDs.length && i < YUV2RGBShader_srcTexIDs.length; i++ )
		{
			attachOESTex( rProgObj, YUV2RGBShader_srcIDs[i], YUV2RGBShader_srcTexIDs[i] );				
		}
			
		// Uniform sampler2D
		for( int i = 0; i < YUV2RGBShader_FBOSrcIDs.length && i < YUV2RGBShader_FBOSrcTexIDs.length; i++ )
		{
			attach2DTex( mProgramObject, YUV2RGBShader_FBOSrcIDs[i], YUV2RGBShader_FBOSrcTexIDs[i]);				
		}		

		// Uniform PMatrix
		int nPMatrixID = GLES20.glGetUniformLocation( rProgObj, "u_PMatrix");
		GLRendererThread.checkGlError( "glGetUniformLocation" );
		
		GLES20.glUniformMatrix4fv( nPMatrixID, 1, false, rPMatrix, 0 );
		GLRendererThread.checkGlError( "glUniformMatrix4fv" );
        
		// Uniform VMatrix
		int nVMatrixID = GLES20.glGetUniformLocation( rProgObj, "u_VMatrix");
		GLRendererThread.checkGlError( "glGetUniformLocation" );
		
		GLES20.glUniformMatrix4fv( nVMatrixID, 1, false, rVMatrix, 0 );
		GLRendererThread.checkGlError( "glUniformMatrix4fv" );
        
		// Drawn with mHBlurShape so this copy of the frame has no crop or rotation.
		mHBlurShape.draw( rProgObj, true );
		GLRendererThread.checkGlError( "draw shape:" );
	}
	
	/**
	 * Final draw: the target depends on rRenderMode, and only the FBO target is cleared first.
	 */
	private void virticalBlur( int rProgObj, String rRenderMode, boolean bRenderToFBO,
			float[] rPMatrix, float[] rVMatrix )
	{
		// RenderFBToFB
		if( rRenderMode.equals( GLRenderObj.RenderTarget.RENDER_TO_FBO.toString() ) ) 
		{
			bindFrameBuffer (mOutFBObj, mOutFBTexID);

			GLES20.glClearColor (0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClear (GLES20.GL_COLOR_BUFFER_BIT);
		}
		// RenderFBToScreen
		else if( rRenderMode.equals( GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString() ) ) 
		{
			bindPrimaryFramebuffer();
			GLRendererThread.checkGlError( "glBindFramebuffer:0" );
		}
		
		// program is ready
		GLES20.glUseProgram( rProgObj );
		GLRendererThread.checkGlError( "glUseProgram: program=%d", rProgObj);		
		
		GLRendererThread.setRenderState(0);

		// Uniform Variables:
		for(TextureBase param: mHandlerMap.keySet()) {
			param.bind( rProgObj );
			GLRendererThread.checkGlError( "Handler doWork" );	        			
		}

		// Uniform PMatrix
		int nPMatrixID = GLES20.glGetUniformLocation( rProgObj, "u_PMatrix");
		GLRendererThread.checkGlError( "glGetUniformLocation" );
		
		GLES20.glUniformMatrix4fv( nPMatrixID, 1, false, rPMatrix, 0 );
		GLRendererThread.checkGlError( "glUniformMatrix4fv" );
        
		// Uniform VMatrix
		int nVMatrixID = GLES20.glGetUniformLocation( rProgObj, "u_VMatrix");
		GLRendererThread.checkGlError( "glGetUniformLocation" );
		
		GLES20.glUniformMatrix4fv( nVMatrixID, 1, false, rVMatrix, 0 );
		GLRendererThread.checkGlError( "glUniformMatrix4fv" );

		int iDegreeID = GLES20.glGetUniformLocation( rProgObj, "iDegree");
		GLES20.glUniform1f (iDegreeID, mDegree);
		
		int iWidthOffsetID = GLES20.glGetUniformLocation( rProgObj,WIDTH_OFFSET);
		int iHeightOffsetID = GLES20.glGetUniformLocation( rProgObj,HEIGHT_OFFSET);
		// Only the width offset is set here, complementing horizontalBlur.
		GLES20.glUniform1f (iWidthOffsetID, mTexelWidthOffset);
		GLES20.glUniform1f (iHeightOffsetID, 0.0f);
		
		// u_texture0 is the result of the first blur pass; u_textureSrc is the unblurred frame
		// from renderToFBO.
		attach2DTex( rProgObj, "u_texture0", mVBlurFBTexID[0]);
		attach2DTex( rProgObj, "u_textureSrc", mHBlurFBTexID[0]);

		int nMaskID = GLES20.glGetUniformLocation( rProgObj, "uApplyMask");
		GLES20.glUniform1i (nMaskID, 1);	// enable mask in V_Blur Step
		
		int nMaskTypeID = GLES20.glGetUniformLocation( rProgObj, "uMaskType");
		GLES20.glUniform1i (nMaskTypeID, mnMaskType);
		int nIsInverseID = GLES20.glGetUniformLocation( rProgObj, "uInverseMask");
		GLES20.glUniform1i (nIsInverseID, mnInverse);
		int nMaskCenterID = GLES20.glGetUniformLocation( rProgObj, "uMaskCenter");
		GLES20.glUniform2f (nMaskCenterID, mfMaskCenterX, mfMaskCenterY);
		int nGradientDepthID = GLES20.glGetUniformLocation( rProgObj, "uGradientDepth");
		GLES20.glUniform2f (nGradientDepthID, mfGradientDepthX, mfGradientDepthY);
		int nMaskSqrID = GLES20.glGetUniformLocation( rProgObj, "uMaskSqr");
		GLES20.glUniform2f (nMaskSqrID, mfMaskWidthSqr, mfMaskHeightSqr);
		int nMaskSizeID = GLES20.glGetUniformLocation( rProgObj, "uMaskSize");
		// Half-extents of the box, e.g. left 0.2 and right 0.8 give 0.3.
		float fMaskSize_X = 0.5f * (mfMaskRight-mfMaskLeft);
		float fMaskSize_Y = 0.5f * (mfMaskBottom-mfMaskTop);
		GLES20.glUniform2f (nMaskSizeID, fMaskSize_X, fMaskSize_Y);
		
		// Draws each shape in mGLShapeList, so crop and rotation apply only to this final output.
		for( QuadRenderer shape: mGLShapeList )
		{			
			shape.draw( rProgObj, bRenderToFBO );
			GLRendererThread.checkGlError( "draw shape:" );
		}
	}
	
	@Override
	public void drawRenderObj(Map<String, Object> drawRenderObjMap) {
		// Each key read here must be present with the right type; a missing renderToFBO throws
		// NullPointerException when unboxed.
		boolean bRenderToFBO = (Boolean) drawRenderObjMap.get( "renderToFBO" );

		String[] YUV2RGBShader_OFSrcs = (String[]) drawRenderObjMap.get("oesNameList");
		int[] YUV2RGBShader_OFSrcTexIDs = (int[]) drawRenderObjMap.get("oesTexIDList");
		String[] YUV2RGBShader_FBOSrcs = (String[]) drawRenderObjMap.get( "fboNameList" );
		int[] YUV2RGBShader_FBOSrcTexIDs = (int[]) drawRenderObjMap.get( "fboTexIDList" );
		float[] rPMatrix = (float[]) drawRenderObjMap.get("projectionMatrix");
		float[] rVMatrix = (float[]) drawRenderObjMap.get("viewMatrix");
		String rRenderMode = (String) drawRenderObjMap.get( "renderMode" );
		
		// All map values are read before this check, so the casts run even when drawing is
		// skipped.
		if (mProgramObject == -1 || mProgramObjectBlur == -1) {
			return;	
		}
		
		// RenderFBToFB
		float[] VMatrix = GLRendererThread.DEFAULT_VIEW_MATRIX;
		// The two intermediate passes use the default view matrix; the caller's view matrix is
		// used only in the final pass.
		renderToFBO(mProgramObject, YUV2RGBShader_OFSrcs, YUV2RGBShader_OFSrcTexIDs,
				YUV2RGBShader_FBOSrcs, YUV2RGBShader_FBOSrcTexIDs, rPMatrix, VMatrix);
		
		// blur image horizontal
		horizontalBlur( mProgramObjectBlur, YUV2RGBShader_OFSrcs, YUV2RGBShader_OFSrcTexIDs, rPMatrix, VMatrix );
		
		// blur image vertical and mix with original image
		virticalBlur( mProgramObjectBlur, rRenderMode, bRenderToFBO, rPMatrix, rVMatrix );
	}

	@Override
	public void init(Map<String, Object> prepareParamMap) {
		// Base setup runs first, then the blur program is built.
		super.init(prepareParamMap);

		initProgramObjectBlur();
		// An identity transform keeps the intermediate plane untransformed.
		float[] emulateBottom = new float[16];
		Matrix.setIdentityM(emulateBottom, 0);
    	mHBlurShape.init();
    	mHBlurShape.setTransformMatrix( emulateBottom );
	}
	
	@Override
	public void prepare(Map<String, Object> prepareParamMap) {
		super.prepare(prepareParamMap);
		
		// These keys must all be present; a missing one throws NullPointerException on unboxing.
		long startTime = (Long) prepareParamMap.get("startTime");
		long endTime = (Long) prepareParamMap.get("endTime");
		long timeUs = (Long) prepareParamMap.get("timeUs");
		float seekProgressStart = (Float) prepareParamMap.get("progressStart");
		float seekProgressEnd = (Float) prepareParamMap.get("progressEnd");
		
		// Maps time into the progress range, e.g. start 0, end 1000000, time 250000 gives 0.25;
		// with progress 0.2..0.6 that becomes 0.25 * 0.4 + 0.2 = 0.3.
		float seekProgress = (float)(timeUs-startTime) / (float)(endTime-startTime);
		seekProgress *= (seekProgressEnd-seekProgressStart);
		seekProgress += seekProgressStart; 
		
		int mediaWidth = 0;
		int mediaHeight = 0;
		// Media size is used only if both keys are present; otherwise the view size is used.
		if (prepareParamMap.containsKey("mediaWidth") && prepareParamMap.containsKey("mediaHeight")) {
			mediaWidth = (Integer) prepareParamMap.get("mediaWidth");
			mediaHeight = (Integer) prepareParamMap.get("mediaHeight");	
		} else {
			mediaWidth = (Integer) prepareParamMap.get("viewWidth");
			mediaHeight = (Integer) prepareParamMap.get("viewHeight");	
		}
			
		mTexelHeightOffset = 2.0f / (mediaHeight);
		mTexelWidthOffset = 2.0f / (mediaWidth);
		
		// The degree parameter is cast without a null check, unlike the mask type and mask box
		// below.
		IntParam mDegreeParam = (IntParam) mGLFX.getParameter ("IDS_Vi_Param_Degree_Name");
		mDegree = mDegreeParam.getValue();
		mDegree *= Math.max (mediaWidth, mediaHeight);
		mDegree /= mDegreeBase;
		
		mnInverse = 0;
		String rInverseParam = "IDS_Vi_Param_InverseEffectArea_Name";
		BooleanParameter mnInverseParam = (BooleanParameter) mGLFX.getParameter (rInverseParam);
		// Converted to 0 or 1 for glUniform1i.
		if( mnInverseParam.getValue() ) mnInverse = 1;
		
		mnMaskType = 0;
		String rMaskTypeParam = "IDS_Vi_Param_MaskType_Name";
        SelectionParam maskTypeParam = (SelectionParam)mGLFX.getParameter(rMaskTypeParam);
        // When the selection parameter is absent the mask type stays 0.
        if( maskTypeParam != null )
        	mnMaskType = maskTypeParam.getIndex(); 
                
		// Defaults cover the whole 0..1 box when there is no mask parameter.
		mfMaskLeft = 0.0f;
		mfMaskTop = 0.0f;
		mfMaskRight = 1.0f;
		mfMaskBottom = 1.0f;
		
        BoundingBoxParameter maskParam = (BoundingBoxParameter)mGLFX.getParameter("IDS_Vi_Param_Mask_Name");
        if( maskParam != null ) {
        	// The progress is set before the edges are read, so the box is taken at the current
        	// point of the effect.
        	maskParam.setProgress( seekProgress );
        	mfMaskLeft = maskParam.getLeft();
        	mfMaskTop = maskParam.getTop();
        	mfMaskRight = maskParam.getRight();
        	mfMaskBottom = maskParam.getBottom();
        }
        
        // E.g. left 0.2, right 0.8, top 0.1, bottom 0.5 give center (0.5, 0.3), squared half-width
        // 0.09 and squared half-height 0.04.
        mfMaskCenterX = 0.5f * (mfMaskRight+mfMaskLeft);
        mfMaskCenterY = 0.5f * (mfMaskBottom+mfMaskTop);
        
        float fHalfWidth = 0.5f * (mfMaskRight-mfMaskLeft);
        mfMaskWidthSqr = fHalfWidth*fHalfWidth;
        
        float fHalfHeight = 0.5f * (mfMaskBottom-mfMaskTop);
        mfMaskHeightSqr = fHalfHeight*fHalfHeight;
		
		mfGradientDepthX = ((FloatParam)mGLFX.getParameter("IDS_Vi_Param_Depth_Name")).getValue();
		// Keeps the depth at least 0.001 even when the parameter is 0 or negative; other mask
		// types use this same value on both axes.
		mfGradientDepthX = Math.max( mfGradientDepthX, 0.001f );
		mfGradientDepthY = mfGradientDepthX;
		
		if(mnMaskType == 0 ){ //以 Mask 為圓心，漸變到邊緣的距離為長軸，寬高比可做調整以保持圓形
			// With depth 0.5 and the box above, X is 0.5 * 0.6 * 0.5 = 0.15 and Y is 0.5 * 0.4 *
			// 0.5 = 0.1, so the smaller value 0.1 is used for both.
			mfGradientDepthX = mfGradientDepthX * (mfMaskRight-mfMaskLeft) * 0.5f;
			mfGradientDepthY = mfGradientDepthY * (mfMaskBottom-mfMaskTop) * 0.5f;
			float fDepth = Math.min(mfGradientDepthX, mfGradientDepthY);
			mfGradientDepthX = mfGradientDepthY = fDepth;
			// The longer view side's axis is scaled down, e.g. at 1920x1080 X becomes 0.1 * 1080 /
			// 1920 = 0.05625 while Y stays 0.1; a square view keeps both equal.
			if( mViewWidth > mViewHeight ) mfGradientDepthX = fDepth * mViewHeight / mViewWidth;
			if( mViewHeight > mViewWidth ) mfGradientDepthY = fDepth * mViewWidth / mViewHeight; 
		}
	}

	@Override
	public void release() 
	{
		// Base resources are released first, then the blur program.
		super.release();
		releaseProgramObjectBlur();
	}
	
	@Override
	public void initAllFBO() 
	{
		super.initAllFBO(); 

		// Both intermediate FBOs are sized to the view, not the media.
		initFBO( mHBlurFBObj, mHBlurFBTexID, mViewWidth, mViewHeight );
		initFBO( mVBlurFBObj, mVBlurFBTexID, mViewWidth, mViewHeight );
	}
	
	@Override
	public void releaseAllFBO() 
	{
		super.releaseAllFBO();
		
		releaseFBOBuffer( mVBlurFBObj, mVBlurFBTexID );
		releaseFBOBuffer( mHBlurFBObj, mHBlurFBTexID );
	}
	
	/**
	 * One-element arrays so initFBO and releaseFBOBuffer can store the GL ids; -1 until allocated.
	 */
	private final int[] mHBlurFBTexID = new int[] {-1};
	private final int[] mHBlurFBObj = new int[] {-1};
	private final int[] mVBlurFBTexID = new int[] {-1};
	private final int[] mVBlurFBObj = new int[] {-1};
}
