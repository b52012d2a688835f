/*
 * Defines a single-sample transition that moves every colour channel toward a solid level by an
 * eased amount. Progress is eased with a bounce-in curve over the first half and a reversed copy
 * over the second. The shader shows texture0 before total progress 0.5 and texture1 after it. init
 * sets the solid level to 0, and updateUniforms uploads it along with the base class uniforms.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;

import com.torletro.cesar.glrenderer.GLRendererThread;

import java.util.Map;

public class GlitchTransition_Blackout extends DistortionTransition_SinglePlane {

    @Override
    protected void init() {
        super.init();
        m_lMaxTransitionDuration = 1000*1000;
        m_easeFunction1 = new EaseFunction.BounceEaseIn();
        m_easeFunction2 = new EaseFunction.ReversedEaseFunction(new EaseFunction.BounceEaseIn());
        // At 0 the colours shift downward. A value above 0.5 would shift them upward, because the
        // shader adds (u_solidColor − 0.5) × ratio × 2.
        m_fSolidColor = 0.0f;
    }

    public GlitchTransition_Blackout(Map<String, Object> parameterMap) {
        super(parameterMap);
    }

    @Override
    protected int getMaxSampleCount(boolean bHasInter) {
        // With one sample, the shader's average is just the current frame.
        return 1;
    }

    @Override
    protected void updateDistortionParameters(float alpha0, float alpha1, float duration) {
        // If getSampleCount returns 1, step is 1 and the only value taken is alpha1. Example:
        // alpha1 0.3 feeds 0.6 to the first curve, and alpha1 0.8 feeds 0.6 to the reversed one.
        m_sampleCount = getSampleCount(alpha0, alpha1, duration);
        float step = 1.0f / (float)m_sampleCount;
        float r = 0.0f + step;
        for ( int i = 0; i < m_sampleCount; i++ ){
            float scale = ( alpha1 - alpha0 ) * r + alpha0;
            m_TotalProgress[i] = scale;
            if ( scale < 0.5 )
                scale = m_easeFunction1.getEasedValue(scale*2.0f);
            else
                scale = m_easeFunction2.getEasedValue((scale-0.5f)*2.0f);
            m_DistortionProgress[i] = scale;
            r += step;
        }
    }

    @Override
    protected String getFragmentShaderCode() {
        return FRAGMENT_BLACKOUT;
    }

    @Override
    protected void updateUniforms() {
        // The base class uniforms still have to be set; this override only adds u_solidColor.
        super.updateUniforms();

        int h = GLES20.glGetUniformLocation(mProgramObject, "u_solidColor");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1f(h, m_fSolidColor);
        GLRendererThread.checkGlError("glUniform2f");
    }

    protected float m_fSolidColor;
    /**
     * With u_solidColor at 0, each channel drops by the eased ratio. A ratio of 0.5 subtracts 0.5,
     * and a ratio of 1 subtracts 1, which gives black once the output is clamped to [0, 1]. The
     * sampled alpha is kept and averaged.
     */
    protected static final String FRAGMENT_BLACKOUT =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision highp float;\n" +
        "varying vec2 v_texCoords;\n" +
        "uniform sampler2D u_texture0;\n" +
        "uniform sampler2D u_texture1;\n" +
        "uniform int u_sampleCount;\n" +
        "uniform float u_totalProgress[30];\n" +
        "uniform float u_distortionProgress[30];\n" +
        "uniform float u_solidColor;\n" +
        "\n" +
        "void main(){\n" +
        "    vec4 color = vec4(0.0);\n" +
        "\n" +
        "    for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
        "        vec4 frameColor;\n" +
        "        if ( u_totalProgress[i] < 0.5 ) {\n" +
        "            frameColor = texture2D(u_texture0, v_texCoords);\n" +
        "        } else {\n" +
        "            frameColor = texture2D(u_texture1, v_texCoords);;\n" +
        "        } \n" +
        "        float ratio = u_distortionProgress[i];\n" +
        "        frameColor.r = frameColor.r + ( u_solidColor - 0.5 ) * ratio * 2.0;\n" +
        "        frameColor.g = frameColor.g + ( u_solidColor - 0.5 ) * ratio * 2.0;\n" +
        "        frameColor.b = frameColor.b + ( u_solidColor - 0.5 ) * ratio * 2.0;\n" +
        "        color += frameColor;\n" +
        "    }\n" +
        "\n" +
        "    color /= float(u_sampleCount);\n" +
        "    gl_FragColor = color;\n" +
        "}";

    protected EaseFunction m_easeFunction1;
    protected EaseFunction m_easeFunction2;
}
