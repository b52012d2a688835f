/*
 * Builds a blurred zoom transition on a single plane. Each sample scales texture coordinates about
 * the centre by an amount that peaks halfway through, and the shader averages the samples. The
 * shader reads the first texture before progress 0.45, the second after 0.55, and a blend of both
 * in between. init sets the quintic ease, the zoom direction and the duration, and must run before
 * updateMotionParameters.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.graphics.Matrix;

import java.util.Map;

public class WhipTransition_ZoomIn extends WhipTransition_SinglePlane
{
	/**
	 * Samples whose scaled coordinates leave the unit square add black. The texture choice uses
	 * the single fProgress uniform, not each sample's own progress, so at fProgress 0.5 every
	 * in-range sample mixes both textures half and half.
	 */
	private static final String FRAGMENT_ZOOM =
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
		"        if (( texCoords.x < 0.0 ) || ( texCoords.x > 1.0 ) ||\n" +
		"            ( texCoords.y < 0.0 ) || ( texCoords.y > 1.0 )) {\n" +
		"            color += vec4(0);\n" +
		"        } else if ( fProgress < 0.45 ) {\n" +
		"            color += texture2D(u_texture0, texCoords);\n" +
		"        } else if ( fProgress > 0.55 ) {\n" +
		"            color += texture2D(u_texture1, texCoords);\n" +
		"        } else {\n" +
		"            float ratio = ( fProgress - 0.45 ) / 0.1;\n" +
		"            vec4 fadeOutColor = texture2D(u_texture0, texCoords);\n" +
		"            vec4 fadeInColor = texture2D(u_texture1, texCoords);\n" +
		"            color += fadeOutColor+(fadeInColor-fadeOutColor)*ratio;\n" +
		"        }\n" +
		"\n" +
		"    }\n" +
		"\n" +
		"    gl_FragColor = color / float(u_sampleCount);\n" +
		"}";

	protected EaseFunction m_easeFunction;
	/**
	 * init sets this to true; only when it is false does the scale shrink below 1 instead of
	 * growing.
	 */
	protected boolean m_bZoomIn;

	public WhipTransition_ZoomIn(Map<String, Object> rendererParams)
	{
		super(rendererParams);
	}

	@Override
	public String getFragmentShaderCode()
	{
		return FRAGMENT_ZOOM;
	}

	@Override
	public void init()
	{
		super.init();

		m_bZoomIn = true;

		m_lMaxTransitionDuration = 1000000;
		m_easeFunction = new EaseFunction.QuinticEaseInOut();
	}

	@Override
	public void updateMotionParameters(float fStartProgress, float fEndProgress, float fBaseSpeed)
	{
		Matrix matrix = new Matrix();
		int sampleCount = getSampleCount(fStartProgress, fEndProgress, fBaseSpeed);
		m_sampleCount = sampleCount;

		// Samples sit at 1/n, 2/n, and so on up to the full distance from fStartProgress to
		// fEndProgress.
		float motionDelta = 1.0f / sampleCount;

		float progress = motionDelta;
		for (int i = 0; i < sampleCount; i++) {
			float curProgress = fStartProgress + (fEndProgress - fStartProgress) * progress;

			float prog = m_easeFunction.getEasedValue(curProgress);
			float progFactor = prog;
			// rises to 1 at the midpoint, then falls back to 0
			if (prog < 0.5) {
				progFactor = 2 * prog;
			} else {
				progFactor = 2 - 2 * prog;
			}

			float scale;
			if (m_bZoomIn) {
				// The divisor runs from 1 down to 0.1, so the scale climbs from 1 to 10 at the
				// midpoint; at progFactor 0.5 it is 1/0.55, about 1.82.
				scale = (float) (1.0f / (1 - progFactor * 0.9f));
			} else {
				// In this branch the scale falls from 1 to 0.1, so each sample reads a smaller
				// central region.
				scale = (float) (1.0f - progFactor * 0.9f);
			}

			// Moving to the centre, scaling, then moving back scales about (0.5, 0.5). With scale
			// 10, a pixel at 0.55 reads 10*0.05+0.5 = 1.0, so only the band 0.45 to 0.55 stays
			// inside the texture.
			matrix.setTranslate(-0.5f, -0.5f);
			matrix.postScale(scale, scale);
			matrix.postTranslate(0.5f, 0.5f);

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
}
