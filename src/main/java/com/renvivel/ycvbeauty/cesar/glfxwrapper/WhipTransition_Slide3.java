/*
 * Builds a motion-blurred slide transition on a single plane. init picks a cubic ease,
 * updateMotionParameters turns the progress interval into per-sample horizontal offsets, and the
 * fragment shader averages one texture read per sample. The same 1.2 slide factor drives the Java
 * translation and the shader's wrap into the second texture, so the two stay aligned. init has to
 * run before updateMotionParameters, because the ease function is created there.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.graphics.Matrix;
import android.opengl.GLES20;

import com.torletro.cesar.glrenderer.GLRendererThread;

import java.util.Map;

public class WhipTransition_Slide3 extends WhipTransition_SinglePlane
{
	/**
	 * Each sample shifts x to the left. A pixel still inside [0,1] reads the first texture, one at
	 * or below -0.2 is moved back by the slide factor into the second texture, and the strip in
	 * between shows black. At shift 0.6, x=0.8 reads texture0 at 0.2, x=0.3 reads texture1 at 0.9,
	 * and x=0.5 is black.
	 */
	private static final String FRAGMENT_SLIDE_RIGHT =
		"#extension GL_OES_EGL_image_external : require\n" +
		"precision highp float;\n" +
		"varying vec2 v_texCoords;\n" +
		"uniform sampler2D u_texture0;\n" +
		"uniform sampler2D u_texture1;\n" +
		"uniform int u_sampleCount;\n" +
		"uniform float u_X_Scale[30];\n" +
		"uniform float u_X_Skew[30];\n" +
		"uniform float u_X_Translate[30];\n" +
		"uniform float u_Y_Skew[30];\n" +
		"uniform float u_Y_Scale[30];\n" +
		"uniform float u_Y_Translate[30];\n" +
		"uniform float u_slideFactor;\n" +
		"\n" +
		"uniform float fProgress;\n" +
		"\n" +
		"void main(){\n" +
		"\n" +
		"    vec2 texCoords;\n" +
		"    vec4 color = vec4(0.0);\n" +
		"\n" +
		"    float ratio = 0.1;\n" +
		"    for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
		"        texCoords.x = u_X_Scale[i] * v_texCoords.x + u_X_Skew[i]  * v_texCoords.y + u_X_Translate[i];\n" +
		"        texCoords.y = u_Y_Skew[i]  * v_texCoords.x + u_Y_Scale[i] * v_texCoords.y + u_Y_Translate[i];\n" +
		"\n" +
		"        // optimized for slide-right case\n" +
		"        if (( texCoords.x >= 0.0 ) && ( texCoords.x <= 1.0 )) {\n" +
		"            color += texture2D(u_texture0, texCoords);\n" +
		"        } else if ( texCoords.x <= ( 1.0 - u_slideFactor )) {\n" +
		"            texCoords.x += u_slideFactor;\n" +
		"            color += texture2D(u_texture1, texCoords);\n" +
		"        } else {\n" +
		"            color += vec4(0);\n" +
		"        }\n" +
		"    }\n" +
		"\n" +
		"    gl_FragColor = color / float(u_sampleCount);\n" +
		"}";

	protected EaseFunction m_easeFunction;
	protected final float m_fSlideFactor = 1.2f;

	public WhipTransition_Slide3(Map<String, Object> rendererParams)
	{
		super(rendererParams);
	}

	@Override
	public String getFragmentShaderCode()
	{
		return FRAGMENT_SLIDE_RIGHT;
	}

	@Override
	public void init()
	{
		super.init();
		m_lMaxTransitionDuration = 400000;
		m_easeFunction = new EaseFunction.CubicEaseInOut();
	}

	@Override
	public void updateMotionParameters(float fStartProgress, float fEndProgress, float fBaseSpeed)
	{
		Matrix matrix = new Matrix();
		int sampleCount = getSampleCount(fStartProgress, fEndProgress, fBaseSpeed);
		m_sampleCount = sampleCount;

		// Samples fall at 1/n, 2/n, and so on up to 1 of the interval. With n=4 they are 0.25,
		// 0.5, 0.75 and 1.0, so the last sample reaches fEndProgress and none sits at
		// fStartProgress.
		float motionDelta = 1.0f / sampleCount;
		float progress = motionDelta;
		for (int i = 0; i < sampleCount; i++) {
			float curProgress = fStartProgress + (fEndProgress - fStartProgress) * progress;
			float prog = m_easeFunction.getEasedValue(curProgress);
			// At eased progress 1 the shift is -1.2, so every pixel wraps and reads the second
			// texture at its own x.
			matrix.setTranslate(-m_fSlideFactor * prog, 0);

			float[] values = new float[9];
			matrix.getValues(values);
			m_X_Scale[i] = values[Matrix.MSCALE_X];
			m_X_Skew[i] = values[Matrix.MSKEW_X];
			m_X_Translate[i] = values[Matrix.MTRANS_X];
			m_Y_Skew[i] = values[Matrix.MSKEW_Y];
			m_Y_Scale[i] = values[Matrix.MSCALE_Y];
			m_Y_Translate[i] = values[Matrix.MTRANS_Y];

			progress += motionDelta;
		}
	}

	@Override
	public void updateUniforms()
	{
		// Uploads the same 1.2 used in the translation, so the wrap offset in the shader matches
		// the shift; the uniform location is looked up again on every call.
		int uSlideFactor = GLES20.glGetUniformLocation(mProgramObject, "u_slideFactor");
		GLRendererThread.checkGlError("glGetUniformLocation");
		GLES20.glUniform1f(uSlideFactor, m_fSlideFactor);
		GLRendererThread.checkGlError("glUniform1f");
	}
}
