/*
 * Renders its inputs in two passes. In the first pass, the main program draws the input textures
 * onto an uncropped, unrotated plane in a private blur framebuffer. In the second pass, a program
 * built from the vertex and fragmentBlur shaders samples that framebuffer as u_texture0 and draws
 * the cropped, rotated plane into the output framebuffer or onto the screen. init builds the
 * second program and resets the blur plane, initAllFBO sizes the blur framebuffer to the view, and
 * drawRenderObj runs the two passes in order only when both programs exist. release and
 * releaseAllFBO free the second program and the blur framebuffer alongside whatever the superclass
 * frees.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.util.Map;

public class RadialBlur extends GLRenderHandler {

	private static final String BLUR_VERTEX_SHADER = "vertex";
	private static final String BLUR_FRAGMENT_SHADER = "fragmentBlur";

	/**
	 * These IDs are held in one-element arrays that are handed to initFBO and releaseFBOBuffer;
	 * both start at -1.
	 */
	private final int[] mBlurFBTexID = { -1 };
	private final int[] mBlurFBObj = { -1 };

	/**
	 * A value of -1 means the program is not built; drawRenderObj skips both passes while it stays
	 * -1.
	 */
	private int mProgramObjectBlur = -1;

	private static final String TAG = "RadialBlur";

	/**
	 * A plain plane with no crop or rotation, used only by the first pass.
	 */
	private QuadRenderer mBlurShape = null;

	public RadialBlur(Map<String, Object> params) {
		super(params);
		
		mGLShapeList.add(new Plane.ShapeBuilder()
            .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
            .setRotation(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"), mGLFX.getParameter("rotateAngleZ"))
            .build());
		mBlurShape = new Plane.ShapeBuilder().build();
	}
	
	/**
	 * Builds the program once; a second call while a program exists only logs. With no GLFX the ID
	 * stays -1, which keeps drawRenderObj from drawing.
	 */
	private void initProgramObjectBlur() {
		if (mProgramObjectBlur != -1) {
			debugLog("initProgram: already init");
			return;
		}
		if (mGLFX == null) {
			Log.e(TAG, "initGLRendererObj: null GLFX");
			return;
		}
		mProgramObjectBlur = buildProgram(BLUR_VERTEX_SHADER, BLUR_FRAGMENT_SHADER);
	}

	/**
	 * Runs the second pass: draws the cropped, rotated shapes with the blur program, reading the
	 * first pass's result from u_texture0.
	 */
	private void radialBlur(int programObj, String renderMode, boolean renderToFBO, float[] mPMatrix, float[] mVMatrix) {
		// Switching away from the blur framebuffer matters here, because the first pass left it
		// bound and it is now read as a texture. Only the FBO target is cleared to black; screen
		// output is drawn without a clear.
		if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
			bindFrameBuffer(mOutFBObj, mOutFBTexID);
			GLES20.glClearColor(0f, 0f, 0f, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		} else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
			bindPrimaryFramebuffer();
			GLRendererThread.checkGlError("glBindFramebuffer:0");
		}
		GLES20.glUseProgram(programObj);
		GLRendererThread.checkGlError("glUseProgram: program=%d", programObj);

		GLRendererThread.setRenderState(0);

		for (TextureBase handler : mHandlerMap.keySet()) {
			handler.bind(programObj);
			GLRendererThread.checkGlError("Handler doWork");
		}

		int mPMatrixHandle = GLES20.glGetUniformLocation(programObj, "u_PMatrix");
		GLRendererThread.checkGlError("glGetUniformLocation");
		GLES20.glUniformMatrix4fv(mPMatrixHandle, 1, false, mPMatrix, 0);
		GLRendererThread.checkGlError("glUniformMatrix4fv");
		int mVMatrixHandle = GLES20.glGetUniformLocation(programObj, "u_VMatrix");
		GLRendererThread.checkGlError("glGetUniformLocation");
		GLES20.glUniformMatrix4fv(mVMatrixHandle, 1, false, mVMatrix, 0);
		GLRendererThread.checkGlError("glUniformMatrix4fv");
		// Binds the first pass's colour texture; without it, the blur program has nothing to
		// sample.
		attach2DTex(programObj, "u_texture0", mBlurFBTexID[0]);
		for (QuadRenderer shape : mGLShapeList) {
			shape.draw(programObj, renderToFBO);
			GLRendererThread.checkGlError("draw shape:");
		}
	}

	/**
	 * Resets the ID to -1 so a later init can rebuild the program; IDs of 0 or below are left
	 * untouched.
	 */
	private void releaseProgramObjectBlur() {
		if (mProgramObjectBlur > 0) {
			debugLog("releaseResource: mProgramObjectV=" + mProgramObjectBlur);
			GLES20.glDeleteProgram(mProgramObjectBlur);
			mProgramObjectBlur = -1;
		}
	}
	
	/**
	 * Runs the first pass: draws every input texture with the main program into the blur
	 * framebuffer, cleared to black, passing true for the FBO flag because the target is an
	 * offscreen buffer.
	 */
	private void renderToFBO(int programObj, String[] oesName, int[] oesTexID, String[] fboName, int[] fboTexID, float[] mPMatrix, float[] mVMatrix) {	
		bindFrameBuffer(mBlurFBObj, mBlurFBTexID);
		GLES20.glClearColor(0f, 0f, 0f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		
		GLRendererThread.setRenderState(0);
		
		GLES20.glUseProgram(programObj);
		GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", programObj);
		
		for (int i = 0; i < oesName.length && i < oesTexID.length; i++)
			attachOESTex(programObj, oesName[i], oesTexID[i]);
		
		for (int i = 0; i < fboName.length && i < fboTexID.length; i++)
			attach2DTex(mProgramObject, fboName[i], fboTexID[i]);

		int mPMatrixHandle = GLES20.glGetUniformLocation(programObj, "u_PMatrix");
		GLRendererThread.checkGlError("glGetUniformLocation");
		GLES20.glUniformMatrix4fv(mPMatrixHandle, 1, false, mPMatrix, 0);
		GLRendererThread.checkGlError("glUniformMatrix4fv");
		int mVMatrixHandle = GLES20.glGetUniformLocation(programObj, "u_VMatrix");
		GLRendererThread.checkGlError("glGetUniformLocation");
		GLES20.glUniformMatrix4fv(mVMatrixHandle, 1, false, mVMatrix, 0);
		GLRendererThread.checkGlError("glUniformMatrix4fv");
		
		mBlurShape.draw(programObj, true);
		GLRendererThread.checkGlError("draw shape:");
	}

	@Override
	public void drawRenderObj(Map<String, Object> params) {
		boolean renderToFBO = (boolean) params.get("renderToFBO");
		String[] oesName = (String[]) params.get("oesNameList");
		int[] oesTexID = (int[]) params.get("oesTexIDList");
		String[] fboName = (String[]) params.get("fboNameList");
		int[] fboTexID = (int[]) params.get("fboTexIDList");
		float[] mPMatrix = (float[]) params.get("projectionMatrix");
		float[] mVMatrix = (float[]) params.get("viewMatrix");
		String renderMode = (String) params.get("renderMode");

		// Both programs must exist; if either failed to build, neither pass runs and the target is
		// left as it was.
		if (mProgramObject != -1 && mProgramObjectBlur != -1) {
			// The first pass uses DEFAULT_VIEW_MATRIX in place of the caller's view matrix, so the
			// caller's view affects only the second pass.
			renderToFBO(mProgramObject, oesName, oesTexID, fboName, fboTexID, mPMatrix, GLRendererThread.DEFAULT_VIEW_MATRIX); // Render to FBO -> FBO
			radialBlur(mProgramObjectBlur, renderMode, renderToFBO, mPMatrix, mVMatrix);
		}
	}

	@Override
	public void init(Map<String, Object> params) {
		super.init(params);
		initProgramObjectBlur();
		// An identity transform applied after resetVertices leaves the blur plane at its base
		// vertices, so the first pass ignores any crop or rotation.
		float[] mModelMatrix = new float[16];
		Matrix.setIdentityM(mModelMatrix, 0);
		mBlurShape.resetVertices();
		mBlurShape.modifyVertices(mModelMatrix);
	}

	@Override
	public void initAllFBO() {
		super.initAllFBO();
		// The blur framebuffer is sized to mViewWidth × mViewHeight, matching the view it is drawn
		// for.
		initFBO(mBlurFBObj, mBlurFBTexID, mViewWidth, mViewHeight);
	}

	@Override
	public void release() {
		super.release();

		// Frees the blur program after the superclass has released its own resources.
		releaseProgramObjectBlur();
	}

	@Override
	public void releaseAllFBO() {
		super.releaseAllFBO();
		releaseFBOBuffer(mBlurFBObj, mBlurFBTexID);
	}

}
