/*
 * Slides the first input out to the left while the second follows in from the right, with a cubic
 * ease and motion blur from the base class's sample averaging. updateMotionParameters turns each
 * sample's eased progress into a horizontal shift of 1.2 times that value. The shader reads
 * texture0 where the shifted x lies in 0..1 and texture1 where it is at least 1.2, moved back by
 * 1.2. Between those it adds nothing. updateUniforms passes the same 1.2 to the shader.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.graphics.Matrix;
import android.opengl.GLES20;

import com.torletro.cesar.glrenderer.GLRendererThread;

import java.util.Map;

public class WhipTransition_Slide extends WhipTransition_SinglePlane {

    private final static String FRAGMENT_SLIDE_LEFT =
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
                    "        // optimized for slide-left case\n" +
                    "        if (( texCoords.x >= 0.0 ) && ( texCoords.x <= 1.0 )) {\n" +
                    "            color += texture2D(u_texture0, texCoords);\n" +
                    "        } else if ( texCoords.x >= u_slideFactor ) {\n" +
                    "            texCoords.x -= u_slideFactor;\n" +
                    "            color += texture2D(u_texture1, texCoords);\n" +
                    "        } else {\n" +
                    "            color += vec4(0);\n" +
                    "        }\n" +
                    "    }\n" +
                    "\n" +
                    "    gl_FragColor = color / float(u_sampleCount);\n" +
                    "}";

    /**
     * Distance in texture widths between the two inputs; shifted x values between 1.0 and 1.2 stay
     * dark. It is a compile-time constant, so it already holds 1.2 when init runs inside the base
     * constructor.
     */
    protected final float m_fSlideFactor = 1.2f;
    /**
     * Set in init, which runs inside the base constructor; a field initializer here would run
     * later and overwrite it.
     */
    protected EaseFunction m_easeFunction;

    public WhipTransition_Slide(Map<String, Object> fx) {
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
        return FRAGMENT_SLIDE_LEFT;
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
        // at progressEnd and the first is one slice past progressStart.
        float progress = oneOverSampleCount;

        // slide_factor is encoded into translation value.
        for (int i = 0; i < m_sampleCount; i++) {
            final float interpolation = m_easeFunction.getEasedValue(
                    (progressEnd - progressStart) * progress + progressStart);
            final float easeCurvature_relative = m_fSlideFactor * interpolation;

            // setTranslate yields rows 1,0,t and 0,1,0, so only m_X_Translate changes per sample.
            // Example: t = 0.6 sends x 0.3 to 0.9 (texture0), 0.5 to 1.1 (dark gap) and 0.7 to
            // 1.3, read from texture1 at 0.1.
            matrix.setTranslate(easeCurvature_relative, 0);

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
