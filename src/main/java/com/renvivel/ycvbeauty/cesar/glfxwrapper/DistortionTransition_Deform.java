/*
 * Renders a two-texture transition that scales each pixel's offset from a centre point by a factor
 * that depends on its distance from that point. It warps the outgoing texture (u_texture0) below
 * total progress 0.45 and the incoming texture (u_texture1) above 0.55, and cross-fades the two in
 * between. updateDistortionParameters fills per-sample total and eased distortion progress to
 * match the shader's u_totalProgress and u_distortionProgress arrays; the shader averages all
 * samples equally, and updateUniforms supplies the centre.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;

import com.torletro.cesar.glrenderer.GLRendererThread;

import java.util.Map;

public class DistortionTransition_Deform extends DistortionTransition_SinglePlane {

	protected float m_fCenterX = 0.5f;
	protected float m_fCenterY = 0.5f;
	protected EaseFunction m_easeFunction1;
	protected EaseFunction m_easeFunction2;

	/**
	 * distRatio1 is 1 + (0.5 - d)/0.5 * 5 * p and distRatio2 is 1 minus the same term, for
	 * distance d and sample distortion p. Example: d = 0.25 and p = 0.2 give 1.5 and 0.5, so
	 * texture0 is read 1.5 times further from the centre (shrunk) and texture1 at half the
	 * distance (magnified). At d = 0.5 both ratios are 1, and past it the effect reverses. In the
	 * cross-fade band both textures use the current distortion.
	 */
	private static final String FRAGMENT_DEFORM = "#extension GL_OES_EGL_image_external : require\n"
			+				"precision highp float;\n"
			+				"varying vec2 v_texCoords;\n"
			+				"uniform sampler2D u_texture0;\n"
			+				"uniform sampler2D u_texture1;\n"
			+				"uniform int u_sampleCount;\n"
			+				"uniform float u_totalProgress[30];\n"
			+				"uniform float u_distortionProgress[30];\n"
			+				"uniform vec2 u_centerCoords;\n"
			+				"\n"
			+				"float distRatio1(float dist, int step) {\n"
			+				"    return ( 1.0 + ((0.5 - dist) / 0.5) * 5.0 * u_distortionProgress[step]);\n"
			+				"}\n"
			+				" \n"
			+				"float distRatio2(float dist, int step) {\n"
			+				"    return ( 1.0 - ((0.5 - dist) / 0.5) * 5.0 * u_distortionProgress[step]);\n"
			+				"}\n"
			+				" \n"
			+				"void main(){\n"
			+				"    vec4 color = vec4(0.0);\n"
			+				"\n"
			+				"    float ratio = 0.1;\n"
			+				"    for ( int i = 0; i < u_sampleCount; i++ ) {\n"
			+				"        float dist = distance(u_centerCoords, v_texCoords);\n"
			+				"\n"
			+				"        if ( u_totalProgress[i] < 0.45 ) {\n"
			+				"            float distRatio = distRatio1(dist, i);\n"
			+				"            vec2 texCoords = ( v_texCoords - u_centerCoords ) * distRatio;\n"
			+				"            texCoords += u_centerCoords;\n"
			+				"            color += texture2D(u_texture0, texCoords);\n"
			+				"        } else if ( u_totalProgress[i] > 0.55 ) {\n"
			+				"            float distRatio = distRatio2(dist, i);\n"
			+				"            vec2 texCoords = ( v_texCoords - u_centerCoords ) * distRatio;\n"
			+				"            texCoords += u_centerCoords;\n"
			+				"            color += texture2D(u_texture1, texCoords);\n"
			+				"        } else {\n"
			+				"            float distRatio1 = distRatio1(dist, i);\n"
			+				"            vec2 texCoords1 = ( v_texCoords - u_centerCoords ) * distRatio1;\n"
			+				"            texCoords1 += u_centerCoords;\n"
			+				"            vec4 fadeOutColor = texture2D(u_texture0, texCoords1);\n"
			+				"            float distRatio2 = distRatio2(dist, i);\n"
			+				"            vec2 texCoords2 = ( v_texCoords - u_centerCoords ) * distRatio2;\n"
			+				"            texCoords2 += u_centerCoords;\n"
			+				"            vec4 fadeInColor = texture2D(u_texture1, texCoords2);\n"
			+				"            float ratio = ( u_totalProgress[i] - 0.45 ) / 0.1;\n"
			+				"            color += fadeOutColor+(fadeInColor-fadeOutColor)*ratio;\n"
			+				"        }\n"
			+				"\n"
			+				"    }\n"
			+				"\n"
			+				"    gl_FragColor = color / float(u_sampleCount);\n"
			+				"}";

	public DistortionTransition_Deform(Map<String, Object> args) {
		super(args);
	}

	@Override
	protected void init() {
		super.init();
		// Sets the longest transition to 800000 and uses a cubic ease-in below the midpoint and
		// its reversed form above it.
		m_lMaxTransitionDuration = 800000L;
		m_easeFunction1 = new EaseFunction.CubicEaseIn();
		m_easeFunction2 = new EaseFunction.ReversedEaseFunction(
				new EaseFunction.CubicEaseIn());
	}

	@Override
	protected String getFragmentShaderCode() {
		return FRAGMENT_DEFORM;
	}
	
	@Override
	protected void updateDistortionParameters(float startProgress,
			float endProgress, float sampleFactor) {
		// Takes points at fractions 1/n to n/n of the start-to-end range and eases each separately
		// on either side of 0.5; n must be non-zero.
		m_sampleCount = getSampleCount(startProgress, endProgress, sampleFactor);
		float totalAccum = 0.0f;
		float accumStep = 1.0f / m_sampleCount;
		totalAccum += accumStep;
		for (int i = 0; i < m_sampleCount; i++) {
			m_TotalProgress[i] = startProgress + (endProgress - startProgress)
					* totalAccum;
			float D = m_TotalProgress[i];
			float distortion = (D < 0.5) ? m_easeFunction1
					.getEasedValue(2.0f * D)
					: m_easeFunction2.getEasedValue(2.0f * (D - 0.5f));
			m_DistortionProgress[i] = distortion;
			totalAccum += accumStep;
		}
	}
	
	@Override
	protected void updateUniforms() {
		// Only the centre is uploaded here, and its location is looked up on each call.
		int centerCoordsLoc = GLES20
				.glGetUniformLocation(mProgramObject, "u_centerCoords");
		GLRendererThread.checkGlError("glGetUniformLocation");
		GLES20.glUniform2f(centerCoordsLoc, m_fCenterX, m_fCenterY);
		GLRendererThread.checkGlError("glUniform2f");
	}

}
