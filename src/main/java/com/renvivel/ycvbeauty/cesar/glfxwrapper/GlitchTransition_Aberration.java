/*
 * Defines a horizontal colour-split transition. Progress is eased with a back-ease-in curve and
 * sampled at up to two points across the current step. A shader then shifts the frame sideways by
 * the eased amount, taking red from a rightward shift and green and blue from a leftward one.
 * Coordinates pushed past an edge wrap into the second texture, so the incoming frame enters from
 * the sides as the shift grows.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import java.util.Map;

public class GlitchTransition_Aberration extends DistortionTransition_SinglePlane {

    @Override
    protected void init() {
        super.init();
        m_lMaxTransitionDuration = 400*1000;
        m_easeFunction = new EaseFunction.BackEaseIn(2);
    }

    public GlitchTransition_Aberration(Map<String, Object> parameterMap) {
        super(parameterMap);
    }

    @Override
    protected int getMaxSampleCount(boolean bHasInter) {
        return 2;
    }

    @Override
    protected void updateDistortionParameters(float alpha0, float alpha1, float totalDuration) {
        // Samples are spaced evenly from alpha0 toward alpha1, starting one step past alpha0 and
        // ending on alpha1. Example: alpha0 0.2 and alpha1 0.4 with two samples give total
        // progress 0.3 and 0.4.
        m_sampleCount = getSampleCount(alpha0, alpha1, totalDuration);
        float step = 1.0f / (float)m_sampleCount;
        float r = 0 + step;
        for ( int i = 0; i < m_sampleCount; i++ ){
            float scale = ( alpha1 - alpha0 ) * r + alpha0;
            m_TotalProgress[i] = scale;
            // This shader reads only the eased array to size the shift; the raw value is kept in
            // m_TotalProgress.
            scale = m_easeFunction.getEasedValue(scale);
            m_DistortionProgress[i] = scale;
            r += step;
        }
    }

    @Override
    protected String getFragmentShaderCode() {
        return FRAGMENT_ABERRATION;
    }

    /**
     * Each sample reads one coordinate shifted right and one shifted left by the eased progress. A
     * right shift past x = 1 reads texture1 at x − 1, and a left shift below 0 reads texture1 at x
     * + 1. The averages over u_sampleCount give red from the right shift and green and blue from
     * the left, with alpha forced to 1. The uniform arrays hold 30 entries.
     */
    protected static final String FRAGMENT_ABERRATION =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision highp float;\n" +
        "varying vec2 v_texCoords;\n" +
        "uniform sampler2D u_texture0;\n" +
        "uniform sampler2D u_texture1;\n" +
        "uniform int u_sampleCount;\n" +
        "uniform float u_totalProgress[30];\n" +
        "uniform float u_distortionProgress[30];\n" +
        "\n" +
        "void main(){\n" +
        "    vec4 firstColor = vec4(0.0);\n" +
        "    vec4 secondColor = vec4(0.0);\n" +
        "\n" +
        "    for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
        "        vec2 texCoords1 = v_texCoords + vec2(u_distortionProgress[i], 0.0 );\n" +
        "        vec2 texCoords2 = v_texCoords - vec2(u_distortionProgress[i], 0.0 );\n" +
        "        vec4 color1, color2;\n" +
        "        if ( texCoords1.x <= 1.0 ) {\n" +
        "            color1 = texture2D(u_texture0, texCoords1);\n" +
        "        } else {\n" +
        "            texCoords1.x -= 1.0;\n" +
        "            color1 = texture2D(u_texture1, texCoords1);\n" +
        "        }\n" +
        "        firstColor += color1;\n" +
        "\n" +
        "        if ( texCoords2.x >= 0.0 ) {\n" +
        "            color2 = texture2D(u_texture0, texCoords2);\n" +
        "        } else {\n" +
        "            texCoords2.x += 1.0;\n" +
        "            color2 = texture2D(u_texture1, texCoords2);\n" +
        "        }\n" +
        "        secondColor += color2;\n" +
        "    }\n" +
        "\n" +
        "    firstColor /= float(u_sampleCount);\n" +
        "    secondColor /= float(u_sampleCount);\n" +
        "    gl_FragColor.a = 1.0;\n" +
        "    gl_FragColor.r = firstColor.r;\n" +
        "    gl_FragColor.g = secondColor.g;\n" +
        "    gl_FragColor.b = secondColor.b;\n" +
        "}";

    protected EaseFunction m_easeFunction;
}
