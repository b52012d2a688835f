/*
 * Defines a two-sample glitch transition that splits the colour channels along a random direction.
 * Progress is eased with one cubic curve over the first half and a reversed copy over the second,
 * and each sample gets a shift vector of length 0.3 at a random angle. The shader offsets the
 * frame along that vector by 1.1 and 0.9 times the eased amount, taking red from the first offset
 * and green and blue from the second. updateDistortionParameters fills m_shift each time it runs,
 * and updateUniforms uploads it.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;

import com.torletro.cesar.glrenderer.GLRendererThread;

import java.util.Map;
import java.util.Random;

public class GlitchTransition_Aberration2 extends DistortionTransition_SinglePlane {
    @Override
    protected void init() {
        super.init();
        m_lMaxTransitionDuration = 800*1000;
        m_easeFunction1 = new EaseFunction.CubicEaseInOut();
        m_easeFunction2 = new EaseFunction.ReversedEaseFunction(new EaseFunction.CubicEaseInOut());
        m_Random = new Random();
        // The fixed seed makes the sequence of angles repeat for each new instance. The generator
        // is never reseeded, so each later call continues that sequence.
        m_Random.setSeed(3120);
    }

    private final static float BASIC_SHIFT = 0.3f;

    public GlitchTransition_Aberration2(Map<String, Object> parameterMap) {
        super(parameterMap);
    }

    /**
     * This must match m_shift's four floats (two vec2 values) and stay within the shader's
     * u_shift[5].
     */
    private final static int MY_SAMPLE_COUNT = 2;

    @Override
    protected int getMaxSampleCount(boolean bHasInter) {
        return MY_SAMPLE_COUNT;
    }

    Random m_Random;

    @Override
    protected void updateDistortionParameters(float alpha0, float alpha1, float duration) {
        m_sampleCount = getSampleCount(alpha0, alpha1, duration);
        float step = 1.0f / (float)m_sampleCount;
        float r = 0.0f + step;
        for ( int i = 0; i < m_sampleCount; i++ ){
            // Each half is remapped onto 0 to 1. Total progress 0.25 feeds 0.5 to the first curve,
            // and 0.75 feeds 0.5 to the reversed one.
            float scale = ( alpha1 - alpha0 ) * r + alpha0;
            m_TotalProgress[i] = scale;
            if ( scale < 0.5 )
                scale = m_easeFunction1.getEasedValue(scale*2.0f);
            else
                scale = m_easeFunction2.getEasedValue((scale-0.5f)*2.0f);
            m_DistortionProgress[i] = scale;

            // The angle is uniform over [−π, π). For rand 0.75 it is π/2, which gives a shift of
            // about (0, 0.3).
            double rand = m_Random.nextDouble();
            double rad = (rand - 0.5) * 2.0 * Math.PI;
            m_shift[i * 2 + 0] = (float) Math.cos(rad) * BASIC_SHIFT;
            m_shift[i * 2 + 1] = (float) Math.sin(rad) * BASIC_SHIFT;

            r += step;
        }
    }

    @Override
    protected String getFragmentShaderCode() {
        return FRAGMENT_ABERRATION2;
    }

    @Override
    protected void updateUniforms() {
        int h = GLES20.glGetUniformLocation(mProgramObject, "u_shift");
        GLRendererThread.checkGlError("glGetUniformLocation");
        // Uploads exactly MY_SAMPLE_COUNT vectors, which is all four floats of m_shift.
        GLES20.glUniform2fv(h, MY_SAMPLE_COUNT, m_shift, 0);
        GLRendererThread.checkGlError("glUniform2f");
    }

    protected float m_shift[] = new float[4];
    /**
     * Both texture reads in a sample come from one frame, chosen by that sample's total progress.
     * The frame therefore swaps at 0.5 while the offsets are still applied.
     */
    protected static final String FRAGMENT_ABERRATION2 =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision highp float;\n" +
        "varying vec2 v_texCoords;\n" +
        "uniform sampler2D u_texture0;\n" +
        "uniform sampler2D u_texture1;\n" +
        "uniform int u_sampleCount;\n" +
        "uniform float u_totalProgress[30];\n" +
        "uniform float u_distortionProgress[30];\n" +
        "uniform vec2 u_shift[5];\n" +
        "\n" +
        "void main(){\n" +
        "    vec4 firstColor = vec4(0.0);\n" +
        "    vec4 secondColor = vec4(0.0);\n" +
        "\n" +
        "    vec2 texCoords1;\n" +
        "    vec2 texCoords2;\n" +
        "    for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
        "        texCoords1.x = v_texCoords.x + u_shift[i].x * u_distortionProgress[i] * 1.1;\n" +
        "        texCoords1.y = v_texCoords.y + u_shift[i].y * u_distortionProgress[i] * 1.1;\n" +
        "        texCoords2.x = v_texCoords.x + u_shift[i].x * u_distortionProgress[i] * 0.9;\n" +
        "        texCoords2.y = v_texCoords.y + u_shift[i].y * u_distortionProgress[i] * 0.9;\n" +
        "        vec4 color1, color2;\n" +
        "        if ( u_totalProgress[i] < 0.5 ) {\n" +
        "            color1 = texture2D(u_texture0, texCoords1);\n" +
        "            color2 = texture2D(u_texture0, texCoords2);\n" +
        "        } else {\n" +
        "            color1 = texture2D(u_texture1, texCoords1);\n" +
        "            color2 = texture2D(u_texture1, texCoords2);\n" +
        "        }\n" +
        "        firstColor += color1;\n" +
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

    protected EaseFunction m_easeFunction1;
    protected EaseFunction m_easeFunction2;
}
