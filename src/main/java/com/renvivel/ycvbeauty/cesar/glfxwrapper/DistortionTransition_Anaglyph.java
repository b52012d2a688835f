/*
 * Renders a two-texture transition in which the outgoing frame (u_texture0) is warped radially
 * about a centre point, cross-fades into the incoming frame (u_texture1) while total progress is
 * between 0.45 and 0.55, and the incoming frame is warped after that. When more than one progress
 * sample is taken, the shader splits the samples into halves: one half drives the red channel and
 * the other drives green and blue, which gives a red/cyan double image. updateDistortionParameters
 * fills per-sample total progress and eased distortion progress to match the shader's
 * u_totalProgress and u_distortionProgress arrays, and updateUniforms supplies the centre.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;

import com.torletro.cesar.glrenderer.GLRendererThread;

import java.util.Map;

public class DistortionTransition_Anaglyph extends
		DistortionTransition_SinglePlane {

	/**
	 * Distortion centre in texture coordinates, uploaded as u_centerCoords by updateUniforms; 0.5,
	 * 0.5 is the middle of the texture.
	 */
	protected float m_fCenterX = 0.5f;
	protected float m_fCenterY = 0.5f;
	/**
	 * Eases distortion for total progress below 0.5; m_easeFunction2 handles the rest, and both
	 * are set in init.
	 */
	protected EaseFunction m_easeFunction1;
	protected EaseFunction m_easeFunction2;

	/**
	 * Each remap function evaluates s*d^4 + s*d^3 + s*d^2 + (1-3s)*d for radius d, so radii 0 and
	 * 1 stay fixed and progress 0 gives the identity. At full progress, s = 0.4 maps d = 0.5 to
	 * 0.075, which magnifies the texture, and max() stops negative radii; s = -0.5 maps d = 0.5 to
	 * 1.03125, which shrinks it. In the 0.45 to 0.55 band, the side not at its own progress is
	 * sampled at full distortion, and the two are blended linearly: progress 0.5 gives an even
	 * mix.
	 */
	protected static final String FRAGMENT_ANAGLYPH = "#extension GL_OES_EGL_image_external : require\n"
			+				"precision highp float;\n"
			+				"varying vec2 v_texCoords;\n"
			+				"uniform sampler2D u_texture0;\n"
			+				"uniform sampler2D u_texture1;\n"
			+				"uniform int u_sampleCount;\n"
			+				"uniform float u_totalProgress[30];\n"
			+				"uniform float u_distortionProgress[30];\n"
			+				"uniform vec2 u_centerCoords;\n"
			+				"\n"
			+				"#ifndef _REVERS_UPDATE_FUNCTION\n"
			+				"float distUpdate1(float dist, float progress) {\n"
			+				"#else\n"
			+				"float distUpdate2(float dist, float progress) {\n"
			+				"#endif\n"
			+				"    float scale = progress * 0.4;\n"
			+				"    float scale2 = 1.0 - scale - scale - scale;\n"
			+				"    float Dist1 = scale * dist;\n"
			+				"    float Dist2 = ( Dist1 + scale ) * dist;\n"
			+				"    float Dist3 = ( Dist2 + scale ) * dist;\n"
			+				"    return max((( Dist3 + scale2 ) * dist), 0.0);\n"
			+				"}\n"
			+				" \n"
			+				"#ifndef _REVERS_UPDATE_FUNCTION\n"
			+				"float distUpdate2(float dist, float progress) {\n"
			+				"#else\n"
			+				"float distUpdate1(float dist, float progress) {\n"
			+				"#endif\n"
			+				"    float scale = progress * -0.5;\n"
			+				"    float scale2 = 1.0 - scale - scale - scale;\n"
			+				"    float Dist1 = scale * dist;\n"
			+				"    float Dist2 = ( Dist1 + scale ) * dist;\n"
			+				"    float Dist3 = ( Dist2 + scale ) * dist;\n"
			+				"    return (( Dist3 + scale2 ) * dist);\n"
			+				"}\n"
			+				" \n"
			+				"void main(){\n"
			+				"    vec2 vecDiff = ( v_texCoords - u_centerCoords ); \n"
			+				"    float distDiff = length(vecDiff);\n"
			+				"    vec2 baseVector;\n"
			+				"    if (distDiff > 0.0) {\n"
			+				"        baseVector = vecDiff / distDiff;\n"
			+				"    } else {\n"
			+				"        baseVector = vec2(0.0, 0.0);\n"
			+				"    }\n"
			+				"\n"
			+				"    if ( u_sampleCount > 1 ) {\n"
			+				"        vec4 totalColor = vec4(0.0);\n"
			+				"        vec4 firstColor = vec4(0.0);\n"
			+				"        vec4 lastColor = vec4(0.0);\n"
			+				"        int firstSampleCount = u_sampleCount/2;\n"
			+				"        int lastSampleCount = u_sampleCount - firstSampleCount;\n"
			+				"\n"
			+				"        for ( int i = 0; i < u_sampleCount; i++ ) {\n"
			+				"            vec4 color;\n"
			+				"            if ( u_totalProgress[i] < 0.45 ) {\n"
			+				"                float newDist = distUpdate1(distDiff, u_distortionProgress[i]);\n"
			+				"                vec2 texCoords1 = baseVector * newDist + u_centerCoords;\n"
			+				"                color = texture2D(u_texture0, texCoords1);\n"
			+				"            } else if ( u_totalProgress[i] > 0.55 ) {\n"
			+				"                float newDist = distUpdate2(distDiff, u_distortionProgress[i]);\n"
			+				"                vec2 texCoords2 = baseVector * newDist + u_centerCoords;\n"
			+				"                color = texture2D(u_texture1, texCoords2);\n"
			+				"            } else {\n"
			+				"                float newDist1, newDist2;\n"
			+				"                if (u_totalProgress[i] < 0.5) {\n"
			+				"                    newDist1 = distUpdate1(distDiff, u_distortionProgress[i]);\n"
			+				"                    newDist2 = distUpdate2(distDiff, 1.0);\n"
			+				"                } else {\n"
			+				"                    newDist1 = distUpdate1(distDiff, 1.0);\n"
			+				"                    newDist2 = distUpdate2(distDiff, u_distortionProgress[i]);\n"
			+				"                }\n"
			+				"                vec2 texCoords1 = baseVector * newDist1 + u_centerCoords;\n"
			+				"                vec4 fadeOutColor = texture2D(u_texture0, texCoords1);\n"
			+				"                vec2 texCoords2 = baseVector * newDist2 + u_centerCoords;\n"
			+				"                vec4 fadeInColor = texture2D(u_texture1, texCoords2);\n"
			+				"                float ratio = ( u_totalProgress[i] - 0.45 ) / 0.1;\n"
			+				"                color = fadeOutColor+(fadeInColor-fadeOutColor)*ratio;\n"
			+				"            }\n"
			+				"\n"
			+				"            totalColor += color;\n"
			+				"            if ( i < firstSampleCount) {\n"
			+				"                firstColor += color;\n"
			+				"            } else {\n"
			+				"                lastColor += color;\n"
			+				"            }\n"
			+				"        }\n"
			+				"\n"
			+				"        totalColor /= float(u_sampleCount);\n"
			+				"        firstColor /= float(firstSampleCount);\n"
			+				"        lastColor /= float(lastSampleCount);\n"
			+				"        gl_FragColor.a = 1.0;\n"
			+				"        float firstColorLightness = 0.299 * firstColor.r + 0.587 * firstColor.g + 0.114 * firstColor.b;\n"
			+				"        float lastColorLightness  = 0.299 * lastColor.r  + 0.587 * lastColor.g  + 0.114 * lastColor.b;\n"
			+				"        float firstColorR = max(firstColorLightness, firstColor.r);\n"
			+				"        float lastColorG  = max(lastColorLightness,  lastColor.g);\n"
			+				"        float lastColorB  = max(lastColorLightness,  lastColor.b);\n"
			+				"        if ( u_distortionProgress[0] > 0.3 ) {"
			+				"            gl_FragColor.r = firstColorR;\n"
			+				"            gl_FragColor.g = lastColorG;\n"
			+				"            gl_FragColor.b = lastColorB;\n"
			+				"        } else {\n"
			+				"            float tempRatio = u_distortionProgress[0] / 0.3;\n"
			+				"            gl_FragColor.r = totalColor.r + ( firstColorR - totalColor.r ) * tempRatio;\n"
			+				"            gl_FragColor.g = totalColor.g + ( lastColorG  - totalColor.g ) * tempRatio;\n"
			+				"            gl_FragColor.b = totalColor.b + ( lastColorB  - totalColor.b ) * tempRatio;\n"
			+				"        }\n"
			+				"    } else {\n"
			+				"        if ( u_totalProgress[0] < 0.45 ) {\n"
			+				"            float newDist = distUpdate1(distDiff, u_distortionProgress[0]);\n"
			+				"            vec2 texCoords = baseVector * newDist + u_centerCoords;\n"
			+				"            gl_FragColor = texture2D(u_texture0, texCoords);\n"
			+				"        } else if ( u_totalProgress[0] > 0.55 ) {\n"
			+				"            float newDist = distUpdate2(distDiff, u_distortionProgress[0]);\n"
			+				"            vec2 texCoords = baseVector * newDist + u_centerCoords;\n"
			+				"            gl_FragColor = texture2D(u_texture1, texCoords);\n"
			+				"        } else {\n"
			+				"            float newDist1, newDist2;\n"
			+				"            if (u_totalProgress[0] < 0.5) {\n"
			+				"                newDist1 = distUpdate1(distDiff, u_distortionProgress[0]);\n"
			+				"                newDist2 = distUpdate2(distDiff, 1.0);\n"
			+				"            } else {\n"
			+				"                newDist1 = distUpdate1(distDiff, 1.0);\n"
			+				"                newDist2 = distUpdate2(distDiff, u_distortionProgress[0]);\n"
			+				"            }\n"
			+				"            vec2 texCoords1 = baseVector * newDist1 + u_centerCoords;\n"
			+				"            vec4 fadeOutColor = texture2D(u_texture0, texCoords1);\n"
			+				"            vec2 texCoords2 = baseVector * newDist2 + u_centerCoords;\n"
			+				"            vec4 fadeInColor = texture2D(u_texture1, texCoords2);\n"
			+				"            float ratio = ( u_totalProgress[0] - 0.45 ) / 0.1;\n"
			+				"            gl_FragColor = fadeOutColor+(fadeInColor-fadeOutColor)*ratio;\n"
			+				"        }\n"
			+				"    }\n"
			+				"}";

	public DistortionTransition_Anaglyph(Map<String, Object> args) {
		super(args);
	}

	/**
	 * Returns 2 whatever normal is. In the multi-sample path the first n/2 samples (integer
	 * division) are averaged for red and the rest for green and blue, each channel taking the
	 * larger of itself and its half's Rec. 601 luma. Below u_distortionProgress[0] = 0.3 the
	 * output is blended from the plain average, so 0.15 gives a half-way mix.
	 */
	@Override
	protected int getMaxSampleCount(boolean normal) {
		return 2;
	}

	/**
	 * Calls the superclass first, then sets the longest transition to 1200000 in the units of
	 * m_lMaxTransitionDuration and picks a cubic ease-in and its reversed form.
	 */
	@Override
	protected void init() {
		super.init();
		m_lMaxTransitionDuration = 1200000L;
		m_easeFunction1 = new EaseFunction.CubicEaseIn();
		m_easeFunction2 = new EaseFunction.ReversedEaseFunction(
				new EaseFunction.CubicEaseIn());
	}

	/**
	 * The define swaps the function names, so distUpdate1 is the -0.5 (shrinking) polynomial used
	 * on texture0 and distUpdate2 is the 0.4 (magnifying) one used on texture1.
	 */
	@Override
	protected String getFragmentShaderCode() {
		return "#define _REVERS_UPDATE_FUNCTION\n"+FRAGMENT_ANAGLYPH;
	}
	
	/**
	 * Takes n = getSampleCount(...) points at fractions 1/n, 2/n, ..., n/n of the start-to-end
	 * range, so the last point lands on endProgress; n must be non-zero or accumStep is infinite.
	 * Example: start 0.2, end 0.4, n = 2 gives 0.3 and 0.4.
	 */
	@Override
	protected void updateDistortionParameters(float startProgress,
			float endProgress, float sampleFactor) {
		m_sampleCount = getSampleCount(startProgress, endProgress, sampleFactor);
		float totalAccum = 0.0f;
		float accumStep = 1.0f / m_sampleCount;
		totalAccum += accumStep;
		for (int i = 0; i < m_sampleCount; i++) {
			m_TotalProgress[i] = startProgress + (endProgress - startProgress)
					* totalAccum;
			float D = m_TotalProgress[i];
			// Each half maps its progress onto 0..1 for its own ease: D = 0.3 uses m_easeFunction1
			// at 0.6, and D = 0.75 uses m_easeFunction2 at 0.5.
			float distortion = (D < 0.5) ? m_easeFunction1
					.getEasedValue(2.0f * D)
					: m_easeFunction2.getEasedValue(2.0f * (D - 0.5f));
			m_DistortionProgress[i] = distortion;
			totalAccum += accumStep;
		}
	}
	
	@Override
	protected void updateUniforms() {
		// The location is looked up on every call, and only u_centerCoords is set here.
		int centerCoordsLoc = GLES20
				.glGetUniformLocation(mProgramObject, "u_centerCoords");
		GLRendererThread.checkGlError("glGetUniformLocation");
		GLES20.glUniform2f(centerCoordsLoc, m_fCenterX, m_fCenterY);
		GLRendererThread.checkGlError("glUniform2f");
	}

}
