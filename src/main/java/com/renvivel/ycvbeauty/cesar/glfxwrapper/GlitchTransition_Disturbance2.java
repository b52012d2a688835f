/*
 * Extends the row-shifting glitch transition with a different wave table and a grey noise overlay
 * that rises through the first half of the transition and fades through the second. init first
 * lets the parent build its table, then replaces m_DisturbanceData with one from another seed, so
 * the parent's upload sends this table when init runs before initGLResources. initGLResources also
 * draws a noise image a quarter of the view size from m_Random, which init creates, so init has to
 * come first. updateUniforms adds the noise texture on top of the parent's uniforms.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;

import com.torletro.cesar.glrenderer.GLRendererThread;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Random;

public class GlitchTransition_Disturbance2 extends GlitchTransition_Disturbance {
    /**
     * Same row shift and averaging as the parent shader, then the averaged colour is mixed with
     * noise. realShift is declared outside the loop, so the noise lookup uses the shift of the
     * last sample. The mix weight comes from the first sample only: its distortion progress in the
     * first half, one minus it in the second, then halved, so noise never passes half weight while
     * that progress stays within 0 to 1.
     */
    protected static final String FRAGMENT_DISTURBANCE2 =
"#extension GL_OES_EGL_image_external : require\n"+
        "precision highp float;\n"+
        "varying vec2 v_texCoords;\n"+
        "uniform sampler2D u_texture0;\n"+
        "uniform sampler2D u_texture1;\n"+
        "uniform sampler2D u_disturbance;\n"+
        "uniform float u_disturbanceShift;" +
        "uniform sampler2D u_noise;\n"+
        "uniform int u_sampleCount;\n"+
        "uniform float u_totalProgress[30];\n"+
        "uniform float u_distortionProgress[30];\n"+
        "\n"+
        "void main(){\n" +
        "    vec4 color = vec4(0.0);\n"+
        "\n"+
        "    vec4 disturbance = texture2D(u_disturbance, vec2(v_texCoords.y + u_disturbanceShift, 0.0));\n" +
        "    float shift = disturbance.r - 0.5;\n" +
        "    float from = 0.0;\n" +
        "    float to = (shift > 0.0)? 1.0: -1.0;\n" +
        "    float realShift;\n" +
        "    for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
        "        if ( u_totalProgress[i] < 0.5 ) {\n" +
        "            realShift = from + (shift - from) * u_distortionProgress[i];\n" +
        "        } else {\n" +
        "            realShift = shift + (to - shift) * u_distortionProgress[i];\n" +
        "        }\n" +
        "        vec2 texCoords = v_texCoords;\n"+
        "        texCoords.x += realShift;\n" +
        "        if (( texCoords.x >= 0.0 ) && ( texCoords.x <= 1.0 )) {\n" +
        "            color += texture2D(u_texture0, texCoords);\n" +
        "        } else if ( texCoords.x < 0.0 ){\n" +
        "            texCoords.x += 1.0;\n" +
        "            color += texture2D(u_texture1, texCoords);\n" +
        "        } else if ( texCoords.x > 1.0 ){\n" +
        "            texCoords.x -= 1.0;\n" +
        "            color += texture2D(u_texture1, texCoords);\n" +
        "        }\n" +
        "    }\n" +
        "\n"+
        "    color /= float(u_sampleCount);\n" +
        "    float mixRatio = (( u_totalProgress[0] < 0.5 )? u_distortionProgress[0]: (1.0 - u_distortionProgress[0])) * 0.5;\n" +
        "    vec4 noise = texture2D(u_noise, v_texCoords+vec2(realShift, 0));\n" +
        "    gl_FragColor = mix(color, noise, mixRatio );\n" +
        "}";

    /**
     * Greyscale RGBA noise, one texel per 4 by 4 block of view pixels.
     */
    protected byte[] m_NoiseData;
    protected int[] m_NoiseTexture = {-1};
    /**
     * These fields hide the parent's fields of the same names, so code in this class reads and
     * writes its own copies while the parent's methods keep using theirs.
     */
    protected float m_fDisturbanceShift;
    protected int m_nNoiseDataWidth, m_nNoiseDataHeight;
    Random m_Random;
    protected static float m_fDisturbanceShiftStep = 0.005f;

    public GlitchTransition_Disturbance2(Map<String, Object> parameters) {
        super(parameters);
    }

    @Override
    protected void init() {
        super.init();
        m_lMaxTransitionDuration = 800 * 1000;
        m_easeFunction1 = new EaseFunction.BounceEaseOut();
        m_easeFunction2 = new EaseFunction.BounceEaseIn();

        // Replaces the table the parent's init has just filled, so the seed-1000 table is dropped.
        m_DisturbanceData = new byte [DISTURBANCE_DATA_SIZE * 4];
        m_Random = new Random();
        // Seed 2000 gives a wave that differs from the parent's but is still the same on every
        // run.
        m_Random.setSeed(2000);
        double dPI = Math.PI;
        double dFreqA = 1.8 + m_Random.nextDouble();
        double dAmpA = 0.5 + m_Random.nextDouble() * 0.25;
        double dFreqB = 4.2 + m_Random.nextDouble() * 1.8;
        double dAmpB = 0.25 + m_Random.nextDouble() * 0.1;
        double dFreqC = 12.5 + m_Random.nextDouble() * 2.5;
        double dAmpC = 0.18 + m_Random.nextDouble() * 0.05;
        double dFreqD = 35 + m_Random.nextDouble() * 6;
        double dAmpD = 0.1 + m_Random.nextDouble() * 0.05;
        // Sum of phase-shifted sine waves, stored in the red channel of each RGBA texel
        for ( int i=0; i<DISTURBANCE_DATA_SIZE; i++ ) {
            double dAngle = i * dPI / DISTURBANCE_DATA_SIZE;
            double dVal = Math.sin(dAngle * dFreqA - 0.4) * dAmpA
                    + Math.cos(dAngle * dFreqB - 0.5) * dAmpB
                    - Math.sin(dAngle * dFreqC - 0.8) * dAmpC
                    -  Math.cos(dAngle * dFreqD + 0.3) * dAmpD;
            // Amplitudes here add up to at most 1.48, so the scaled value stays within about -94
            // to 94; negatives wrap to high unsigned texels as in the parent.
            dVal /= 4.0;
            byte cVal = (byte)(int)(dVal * 255);
            m_DisturbanceData[i*4] = cVal;
        }

        m_fDisturbanceShift = 0;
    }

    @Override
    protected void initGLResources() {
        super.initGLResources();

        // Integer division sizes the noise from the current view: a 1080 by 1920 view gives 270 by
        // 480 texels, and a side under four pixels gives zero.
        m_nNoiseDataWidth = mViewWidth / 4;
        m_nNoiseDataHeight = mViewHeight / 4;
        m_NoiseData = new byte [m_nNoiseDataWidth * m_nNoiseDataHeight * 4];

        for ( int i = 0; i<m_nNoiseDataWidth*m_nNoiseDataHeight; i++ ) {
            // nextInt(0xc0) yields 0 to 191, so each grey level lies between 32 and 223, never
            // pure black or white; levels above 127 become negative bytes but upload as their
            // unsigned value. m_Random continues from where init left it, so each later call draws
            // a different image.
            byte btColor = (byte)(0x20 + m_Random.nextInt(0xc0));
            m_NoiseData[i*4] = btColor;
            m_NoiseData[i*4+1] = btColor;
            m_NoiseData[i*4+2] = btColor;
            m_NoiseData[i*4+3] = (byte)0xff;
        }

        GLES20.glGenTextures(1, m_NoiseTexture, 0);
        if ( m_NoiseTexture[0] > 0 ) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_NoiseTexture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, m_nNoiseDataWidth, m_nNoiseDataHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,ByteBuffer.wrap(m_NoiseData));
            // Repeat wrapping lets the noise lookup, shifted by realShift, wrap past either edge
            // instead of clamping.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        }
    }

    @Override
    protected void releaseGLResources() {
        super.releaseGLResources();
        if ( m_NoiseTexture[0] > 0 ) {
            GLES20.glDeleteTextures(1, m_NoiseTexture, 0);
            // The -1 marker keeps a repeated release from deleting the texture again.
            m_NoiseTexture[0] = -1;
        }
    }

    @Override
    protected String getFragmentShaderCode() {
        return FRAGMENT_DISTURBANCE2;
    }

    @Override
    protected void updateUniforms() {
        super.updateUniforms();
        attach2DTex(mProgramObject, "u_noise", m_NoiseTexture[0]);
        // super.updateUniforms already bound the wave texture and sent the parent's own offset;
        // this class then advances its own copy and sends it again, so the shader sees the value
        // set here.
        m_fDisturbanceShift += m_fDisturbanceShiftStep;
        int uDisturbanceShift = GLES20.glGetUniformLocation(mProgramObject, "u_disturbanceShift");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1f(uDisturbanceShift, m_fDisturbanceShift);
        GLRendererThread.checkGlError("glUniform1f");
    }
}
