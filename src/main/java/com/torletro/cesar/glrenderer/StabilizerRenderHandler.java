/*
 * Draws video frames stabilized by per-frame offsets and rotation angles from a
 * StabilizerProcessor. prepare runs before each draw: it turns the frame time into a media-time
 * window and initializes the processor on first use. It then moves through the processor's results
 * to the one matching the window and turns that result's offset and angle into a rotated crop quad
 * of texture coordinates on shape 0. It also builds a rotation matrix from angleX/Y/Z.
 * drawRenderObj binds the output target, parameters, textures and matrices, then draws shape 0,
 * and shape 1 as well in compare mode. release shuts the processor down after the base release.
 */
package com.torletro.cesar.glrenderer;

import android.opengl.GLES20;
import android.opengl.Matrix;

import cesar.params.FloatParam;
import cesar.params.Param;
import cesar.params.TextureBase;

import com.torletro.stabilizer.StabilizerGLFX;
import com.torletro.stabilizer.StabilizerProcessor;

import java.util.Map;

public class StabilizerRenderHandler extends GLRenderHandler {
	public StabilizerGLFX stabilizerFx;
	public StabilizerProcessor stabilizer;
	/**
	 * Rebuilt from identity in every prepare and handed to plane 0 as its transform.
	 */
	public float[] rotationMatrix = new float[16];

	public StabilizerRenderHandler(Map globalParams) {
		super(globalParams);

		// add plane layout
		mGLShapeList.add(new Plane.ShapeBuilder().setCrop(
				mGLFX.getParameter("cropLeft"),
				mGLFX.getParameter("cropTop"),
				mGLFX.getParameter("cropWidth"),
				mGLFX.getParameter("cropHeight")
		).build());

		// add compare mode
		mGLShapeList.add(new Plane.ShapeBuilder()
				// texture coordinate for compare mode (middle half of the texture)
				.setTexCoords(new float[]{0.25f, 0.0f, 0.75f, 0.0f, 0.25f, 1.0f, 0.75f, 1.0f})
				// vertex coordinate for compare mode (left half screen)
				.setVertices(new float[]{
						-1.0f, 1.0f, 0.0f, 1.0f,
						 0.0f, 1.0f, 0.0f, 1.0f,
						-1.0f,-1.0f, 0.0f, 1.0f,
						 0.0f,-1.0f, 0.0f, 1.0f,
				}).build());

		// set default prerotation
		Param p0 = mGLFX.getParameter("rotateAngleX");
		// The three prerotation angles are copied only when all three parameters exist. Each is
		// cast to FloatParam, so a parameter of another type throws ClassCastException.
		Param p1 = mGLFX.getParameter("rotateAngleY");
		Param p2 = mGLFX.getParameter("rotateAngleZ");
		if (p0 != null && p1 != null && p2 != null) {
			this.angleX = ((FloatParam)p0).getValue();
			this.angleY = ((FloatParam)p1).getValue();
			this.angleZ = ((FloatParam)p2).getValue();
		}

		// The cast throws ClassCastException unless the effect object is a StabilizerGLFX.
		stabilizerFx = (StabilizerGLFX) mGLFX;
		stabilizer = new StabilizerProcessor();
	}

	/**
	 * Angles in degrees, the unit Matrix.rotateM takes, applied in X, Y, Z order in prepare.
	 */
	public float angleX = 0;
	public float angleY = 0;
	public float angleZ = 0;

	// original image size
	public int originalWidth, originalHeight;

	// cut size on each side after stabilization
	public int cutX, cutY;

	public boolean compareMode = false;

	// adjustment information for current and next frame
	public StabilizerProcessor.StabilizationResult currentResult = null, nextResult = null;

	public static void debugMsg(String fmt, Object... args) {
	}

	/**
	 * Starts the processor at the converted media time, then copies the original size and the
	 * per-side cut from its adjustment info. These four values drive the crop arithmetic in
	 * prepare.
	 */
	public final void initStabilizer(long time) {
		long mediaTime = stabilizerFx.getMediaTime(time);
		stabilizer.initializeProcess(stabilizerFx.getStabilizationCutLevel(), stabilizerFx.getStabilizationMaxAngle(), stabilizerFx.getStrbilizationDataFileName(), mediaTime);
		stabilizer.setStartTime(mediaTime);

		StabilizerProcessor.AdjustmentInfo info = stabilizer.getFrameAdjustmentInfo();
		originalWidth = info.nOriginalWidth;
		originalHeight = info.nOriginalHeight;
		cutX = info.nAdjustedCutX;
		cutY = info.nAdjustedCutY;

		compareMode = stabilizerFx.getStabilizationCompareMode();

		debugMsg("initStabilizerProcessor(), original size %dx%d, cut %dx%d, compare %b", originalWidth, originalHeight, cutX, cutY, compareMode);
	}

	@Override
	public void drawRenderObj(Map globalParams) {
		boolean isBindFBO = (Boolean) globalParams.get("renderToFBO");

		String[] oesNameList = (String[]) globalParams.get("oesNameList");
		int[] oesTexIDList = (int[]) globalParams.get("oesTexIDList");
		String[] fboNameList = (String[]) globalParams.get("fboNameList");
		int[] fboTexIDList = (int[]) globalParams.get("fboTexIDList");

		float[] projectionMatrix = (float[]) globalParams.get("projectionMatrix");
		float[] viewMatrix = (float[]) globalParams.get("viewMatrix");
		String renderMode = (String) globalParams.get("renderMode");

		if (mProgramObject != -1) {
            if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
				// bind output frame buffer
				debugLog("drawRenderObj %s, RENDER_TO_FBO, bindFrameBuffer(%d, %d)", this, mOutFBObj[0], mOutFBTexID[0]);
				bindFrameBuffer(mOutFBObj, mOutFBTexID);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
				// bind primary framebuffer
				bindPrimaryFramebuffer();
                GLRendererThread.checkGlError("glBindFramebuffer:0");
            } else {
				// render to parent FBO
				debugLog("drawRenderObj %s, RENDER_TO_PARENT(?)", this);
			}
			GLRendererThread.setRenderState(0);

			GLES20.glUseProgram(mProgramObject);
			GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

			for (TextureBase p : mHandlerMap.keySet()) {
				p.bind(mProgramObject);
				GLRendererThread.checkGlError("Handler doWork");
			}

			for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
				debugLog("drawRenderObj %s, attachOESTex %d, name %s, id %d", this, i, oesNameList[i], oesTexIDList[i]);
				attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
			}

			for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
				debugLog("drawRenderObj %s, attach2DTex %d, name %s, id %d", this, i, fboNameList[i], fboTexIDList[i]);
				attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
			}

            int uniformHandle = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(uniformHandle, 1, false, projectionMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

			uniformHandle = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(uniformHandle, 1, false, viewMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

			// Shape 0 carries the stabilized texture quad set in prepare. Shape 1, drawn only in
			// compare mode, maps the texture's middle half onto the left half of the screen.
			QuadRenderer r = mGLShapeList.get(0);
			if (r != null) {
				debugLog("drawRenderObj %s, draw shape %s", this, r);
				r.draw(mProgramObject, isBindFBO);
				GLRendererThread.checkGlError("draw shape:");
			}

			r = mGLShapeList.get(1);
			if (compareMode && r != null) {
				debugLog("drawRenderObj %s, draw compare shape %s", this, r);
				r.draw(mProgramObject, isBindFBO);
				GLRendererThread.checkGlError("draw compare shape:");
			}
		}
	}

	@Override
	public void prepare(Map globalParams) {
		super.prepare(globalParams);

		// Both times must be boxed as Long, because casting an Integer to long throws
		// ClassCastException. The frame duration defaults to 33,000 microseconds when the map has
		// no frameDurationUs.
		long timeUs = (long)globalParams.get("timeUs") - (long)globalParams.get("startTime");
		long durationUs = 33_000L;
		if( globalParams.containsKey("frameDurationUs") ) {
			durationUs = (long)globalParams.get("frameDurationUs");
		}

		long time = stabilizerFx.getLastSampleTime(), timeLimit;
		// With no last sample time (-1), both window ends are converted from stream time.
		// Otherwise the window starts at the last sample and spans one frame duration.
		if (-1 == time) {
			time      = stabilizerFx.getMediaTime(timeUs);
			timeLimit = stabilizerFx.getMediaTime(timeUs + durationUs);
		} else {
			timeLimit = time + durationUs;
		}

		debugMsg("prepare(), time %d, mediaTime %d~%d", timeUs, time, timeLimit);

		// First call only: initialize the processor and fetch the first result. If that result is
		// null, the offsets and angle below stay zero.
		if (currentResult == null) {
			initStabilizer(time);
			currentResult = stabilizer.getAdjustedFrame();
		}

		float offx = 0.0f, offy = 0.0f;
		double d_offangle = 0.0f;
		if (currentResult != null) {
			// seek when the data is ahead of the frame or more than a second behind
			if (currentResult.lFrameStart > timeLimit || currentResult.lFrameEnd < time - 1_000_000L) {
				debugMsg("prepare(), seek to media time %d", time);
				// A seek reloads both current and next results, so the advance loop starts from
				// the new position.
				stabilizer.setStartTime(time);
				currentResult = stabilizer.getAdjustedFrame();
				nextResult = stabilizer.getAdjustedFrame();
			}

			if (nextResult == null) nextResult = stabilizer.getAdjustedFrame();

			// advance in data time if needed
			while(currentResult != null && currentResult.lFrameStart < time && nextResult != null) {
				debugMsg("prepare(), advance to data time %d", nextResult.lFrameStart);
				currentResult = nextResult;
				nextResult = stabilizer.getAdjustedFrame();
			}

			if (currentResult != null) {
				debugMsg("prepare(), media time %d, data time %d, offset (%f, %f), angle %f", time,
						currentResult.lFrameStart,
						currentResult.fOffset_mvx, currentResult.fOffset_mvy, currentResult.dOffsetAngle);
				offx = currentResult.fOffset_mvx;
				offy = currentResult.fOffset_mvy;
				d_offangle = currentResult.dOffsetAngle;
			}
		}

		final float w0 = originalWidth;
		final int cx = cutX;
		final float h0 = originalHeight;
		final int cy = cutY;
		final float cos = (float) Math.cos(d_offangle);
		final float sin = (float) Math.sin(d_offangle);

		// hw and hh are half the width and height left after cutting cx and cy from each side. (x,
		// y) is the crop centre shifted by the offset. Example: w0 1920, cx 96, offx 0 gives hw
		// 864 and x 960.
		final float hw = 0.5f * (w0 - cx - cx);
		final float hh = 0.5f * (h0 - cy - cy);
		final float x = cx + offx + hw;
		final float y = cy + offy + hh;

		final float wc = hw * cos;
		final float ws = hw * sin;
		final float hc = hh * cos;
		final float hs = hh * sin;

		// Each corner is the half-size vector rotated by the angle (radians, as Math.cos takes)
		// around the centre, then divided by the original size to give 0..1 texture coordinates.
		// With no rotation, the example gives lt_u (960-864)/1920 = 0.05 and rt_u 0.95.
		float d_lt_u = (x - wc + hs)/w0;
		float d_lt_v = (y - ws - hc)/h0;
		float d_rt_u = (x + wc + hs)/w0;
		float d_rt_v = (y + ws - hc)/h0;
		float d_lb_u = (x - wc - hs)/w0;
		float d_lb_v = (y - ws + hc)/h0;
		float d_rb_u = (x + wc - hs)/w0;
		float d_rb_v = (y + ws + hc)/h0;

		Plane p = (Plane) mGLShapeList.get(0);
		// Compare mode keeps the quad's width but shifts it left by a quarter of that width.
		// Example: lt_u 0.05 and rt_u 0.95 become -0.175 and 0.725.
		if (compareMode) {
			p.setTextureQuad(
					(d_lt_u * 5.0f - d_rt_u) / 4.0f, (d_lt_v * 5.0f - d_rt_v) / 4.0f,
					(d_lt_u + d_rt_u * 3.0f) / 4.0f, (d_lt_v + d_rt_v * 3.0f) / 4.0f,
					(d_lb_u * 5.0f - d_rb_u) / 4.0f, (d_lb_v * 5.0f - d_rb_v) / 4.0f,
					(d_lb_u + d_rb_u * 3.0f) / 4.0f, (d_lb_v + d_rb_v * 3.0f) / 4.0f
			);
		} else {
			p.setTextureQuad(d_lt_u, d_lt_v, d_rt_u, d_rt_v, d_lb_u, d_lb_v, d_rb_u, d_rb_v);
		}

		debugMsg("prepare(), update crop as LT (%f, %f), RT (%f, %f), LB (%f, %f), RB (%f, %f)", d_lt_u, d_lt_v, d_rt_u, d_rt_v, d_lb_u, d_lb_v, d_rb_u, d_rb_v);

		// Built from identity each frame so the fixed angles do not accumulate across calls.
		Matrix.setIdentityM(rotationMatrix, 0);
		Matrix.rotateM(rotationMatrix, 0, angleX, 1, 0, 0);
		Matrix.rotateM(rotationMatrix, 0, angleY, 0, 1, 0);
		Matrix.rotateM(rotationMatrix, 0, angleZ, 0, 0, 1);

		debugMsg("prepare(), rotation angle (%f, %f, %f)", angleX, angleY, angleZ);

		p.setTransformMatrix(rotationMatrix);
	}

	@Override
	public void release() {
		// The base release runs first, then the processor is shut down.
		super.release();
		stabilizer.uninitializeProcess();
	}
}
