/*
 * Vertical counterpart of the horizontal slide: each sample shifts the texture y coordinate by
 * minus 1.2 times the cubic-eased progress, and the results are averaged for motion blur. The
 * shader reads texture0 where the shifted y is at least 0. It reads texture1 where the shifted y
 * is at most -0.2, after adding 1.2 back. The band between adds nothing. updateUniforms passes the
 * same 1.2 to the shader.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.graphics.Matrix;
import android.opengl.GLES20;

import com.torletro.cesar.glrenderer.GLRendererThread;

import java.util.Map;

public class WhipTransition_Slide2 extends WhipTransition_SinglePlane {

    private static String FRAGMENT_SLIDE_DOWN =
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
                    "        // optimized for slide-down case\n" +
                    "        if ( texCoords.y >= 0.0 ) {\n" +
                    "            color += texture2D(u_texture0, texCoords);\n" +
                    "        } else if ( texCoords.y <= ( 1.0 - u_slideFactor )) {\n" +
                    "            texCoords.y += u_slideFactor;\n" +
                    "            color += texture2D(u_texture1, texCoords);\n" +
                    "        } else {\n" +
                    "            color += vec4(0);\n" +
                    "        }\n" +
                    "    }\n" +
                    "\n" +
                    "    gl_FragColor = color / float(u_sampleCount);\n" +
                    "}";

    /**
     * Offset between the two inputs in texture heights. It is a compile-time constant, so it
     * already holds 1.2 when init runs inside the base constructor.
     */
    protected final float m_fSlideFactor = 1.2f;
    /**
     * Set in init, which runs inside the base constructor; a field initializer here would run
     * later and overwrite it.
     */
    protected EaseFunction m_easeFunction;

    public WhipTransition_Slide2(Map<String, Object> fx) {
        super(fx);
    }

    @Override
    public void updateUniforms() {
        int waveRatioHandlerID = GLES20.glGetUniformLocation(mProgramObject, "u_slideFactor");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1f(waveRatioHandlerID, m_fSlideFactor);
        GLRendererThread.checkGlError("glUniform1f");
    }

    @Override
    public String getFragmentShaderCode() {
        return FRAGMENT_SLIDE_DOWN;
    }

    @Override
    public void init() {
        super.init();
        // Caps the extrapolated transition at 400,000 us; prepare centres longer transitions
        // inside that span.
        m_lMaxTransitionDuration = 400000;
        m_easeFunction = new EaseFunction.CubicEaseInOut();
    }

    @Override
    public void updateMotionParameters(float progressStart, float progressEnd, float timeStepInProgress) {
        Matrix matrix = new Matrix();

        m_sampleCount = getSampleCount(progressStart, progressEnd, timeStepInProgress);
        final float oneOverSampleCount = 1.0f / m_sampleCount;
        float[] pointsData = new float[9];

        // Samples sit at fractions 1/n..n/n of the window, up to float rounding, so the last lands
        // at progressEnd.
        float progress = oneOverSampleCount;

        for (int i = 0; i < m_sampleCount; i++) {
            final float interpolation = m_easeFunction.getEasedValue(
                    (progressEnd - progressStart) * progress + progressStart);
            final float easeCurvature_relative = m_fSlideFactor * interpolation;

            // Only m_Y_Translate changes per sample, set to -t. Example: t = 0.5 maps y 0.6 to 0.1
            // (texture0), 0.4 to -0.1 (dark) and 0.3 to -0.2, read from texture1 at 1.0.
            matrix.setTranslate(0, -easeCurvature_relative);
            matrix.getValues(pointsData);

            m_X_Scale[i] = pointsData[0];
            m_X_Skew[i] = pointsData[1];
            m_X_Translate[i] = pointsData[2];

            m_Y_Skew[i] = pointsData[3];
            m_Y_Scale[i] = pointsData[4];
            m_Y_Translate[i] = pointsData[5];
            progress += oneOverSampleCount;
        }
    }
}
