/*
 * Renders a quarter-turn whip transition about texture corner (1,1), motion-blurred by averaging
 * several rotation samples per frame. init sets the duration and the ease curve that
 * updateMotionParameters depends on, so it must run first. updateMotionParameters fills the
 * inherited per-sample arrays with one affine matrix each. updateUniforms passes the view aspect
 * ratio. The fragment shader applies each matrix, samples texture0 or a rotated region of
 * texture1, and averages the results.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.graphics.Matrix;
import android.opengl.GLES20;

import com.torletro.cesar.glrenderer.GLRendererThread;

import java.util.Map;

public class WhipTransition_Rotation4R extends WhipTransition_SinglePlane
{
	/**
	 * Full sweep in degrees: eased progress from 0 to 1 scales the rotation from 0 to -90.
	 */
	protected final float m_fRotationAngle = -90;
	protected EaseFunction m_easeFunction;

	public WhipTransition_Rotation4R(Map<String, Object> params) 
	{
		super(params);
	}

	@Override
	protected String getFragmentShaderCode()
	{
		return FRAGMENT_ROTATION_BR_CCW;
	}

	@Override
	protected void init()
	{
		super.init();

		m_lMaxTransitionDuration = 400000;		//	0.4 sec
		m_easeFunction = new EaseFunction.QuinticEaseInOut();
	}

	@Override
	protected void updateMotionParameters(float fStartProgress, float fProgress, float fProgressRange)
	{
		Matrix matrix = new Matrix();
		m_sampleCount = getSampleCount(fStartProgress, fProgress, fProgressRange);
		// Sample i uses offset (i+1)/n, so the last sample lands exactly on fProgress. For
		// example, with n=3, start 0 and fProgress 0.3, the samples are 0.1, 0.2 and 0.3.
		float fSampleRange = 1.0f / m_sampleCount, fProgressDelta;
		float[] matrixElements = new float[9];
		float fSampleOffset = fSampleRange;

		for (int i = 0; i < m_sampleCount; ++i)
		{
			fProgressDelta = (fProgress - fStartProgress) * fSampleOffset + fStartProgress;
			float fEasedProgress = m_easeFunction.getEasedValue(fProgressDelta);

			// Moves the pivot (1,1) to the origin and stretches x by the aspect ratio so the
			// rotation stays circular on a non-square view, then undoes both steps in reverse
			// order.
			matrix.setTranslate(-1.0f, -1.0f);
			matrix.postScale((float)mViewWidth / mViewHeight, 1.0f);
			matrix.postRotate(fEasedProgress * m_fRotationAngle);
			matrix.postScale((float)mViewHeight / mViewWidth, 1.0f);
			matrix.postTranslate(1.0f, 1.0f);
			matrix.getValues(matrixElements);
			
			// The order of getValues is scaleX, skewX, transX, skewY, scaleY, transY, which
			// matches the rows the shader multiplies.
			m_X_Scale[i] = matrixElements[0];
			m_X_Skew[i] = matrixElements[1];
			m_X_Translate[i] = matrixElements[2];
			m_Y_Skew[i] = matrixElements[3];
			m_Y_Scale[i] = matrixElements[4];
			m_Y_Translate[i] = matrixElements[5];
			
			fSampleOffset += fSampleRange;
		}
	
	}

	@Override
	protected void updateUniforms()
	{
		int glHandle = GLES20.glGetUniformLocation(mProgramObject, "u_aspectRatio");
		GLRendererThread.checkGlError("glGetUniformLocation");
		// Only the fallback branch of the shader uses this, to map off-square coordinates into
		// texture1.
		GLES20.glUniform1f(glHandle, (float) mViewWidth / mViewHeight);
		GLRendererThread.checkGlError("glUniform1f");
	}

	private static final String FRAGMENT_ROTATION_BR_CCW =
	"#extension GL_OES_EGL_image_external : require\n"	+
	"precision highp float;\n"							+
	"varying vec2 v_texCoords;\n"						+
	"uniform sampler2D u_texture0;\n"					+
	"uniform sampler2D u_texture1;\n"					+
	"uniform float u_aspectRatio;\n"					+
	"uniform int u_sampleCount;\n"						+
	"uniform float u_X_Scale[30];\n"					+
	"uniform float u_X_Skew[30];\n"						+
	"uniform float u_X_Translate[30];\n"				+
	"uniform float u_Y_Skew[30];\n"						+
	"uniform float u_Y_Scale[30];\n"					+
	"uniform float u_Y_Translate[30];\n"				+
	"\n"												+
	"uniform float fProgress;\n"						+
	"\n"												+
	"void main(){\n"									+
	"\n"												+
	"    vec2 texCoords;\n"								+
	"    vec4 color = vec4(0.0);\n"						+
	"\n"												+
	"    float ratio = 0.1;\n"							+
	"    for ( int i = 0; i < u_sampleCount; i++ ) {\n"	+
	"        texCoords.x = u_X_Scale[i] * v_texCoords.x + u_X_Skew[i]  * v_texCoords.y + u_X_Translate[i];\n"	+
	"        texCoords.y = u_Y_Skew[i]  * v_texCoords.x + u_Y_Scale[i] * v_texCoords.y + u_Y_Translate[i];\n"	+
	"\n"												+
	"        if (( texCoords.x >= 0.0 ) && ( texCoords.x <= 1.0 ) && \n"	+
	"            ( texCoords.y >= 0.0 ) && ( texCoords.y <= 1.0 )) {\n"	+
	"            color += texture2D(u_texture0, texCoords);\n"				+
	"        } else {\n"													+
	"            float tempX = 1.0 - (texCoords.y-1.0) / u_aspectRatio;\n"	+
	"            float tempY = 1.0 + (texCoords.x-1.0) * u_aspectRatio;\n"	+
	"\n"													+
	"            if (( tempX >= 0.0 ) && ( tempX <= 1.0 ) && \n"			+
	"                ( tempY >= 0.0 ) && ( tempY <= 1.0 )) {\n"				+
	"                color += texture2D(u_texture1, vec2(tempX, tempY));\n"	+
	"            } else {\n"												+
	"                color += vec4(0);\n"									+
	"            }\n"														+
	"        }\n"															+
	"    }\n"																+
	"\n"																	+
	"    gl_FragColor = color / float(u_sampleCount);\n"					+
	"}";
}
