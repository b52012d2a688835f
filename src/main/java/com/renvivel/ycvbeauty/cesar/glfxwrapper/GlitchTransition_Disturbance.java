/*
 * Renders a glitch transition in which each horizontal row of the image slides sideways by its own
 * amount until the incoming image has replaced the outgoing one. init builds a fixed 1024-entry
 * wave table on the CPU, initGLResources uploads it as a one-row texture, and the shader reads one
 * value per row to set that row's offset. updateDistortionParameters turns a span of overall
 * progress into several eased sub-samples that the shader averages for a smeared look. Each
 * updateUniforms call nudges the table lookup so the row pattern scrolls from frame to frame. init
 * must run before initGLResources, which uploads m_DisturbanceData.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;

import com.torletro.cesar.glrenderer.GLRendererThread;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Random;

public class GlitchTransition_Disturbance extends DistortionTransition_SinglePlane {
    /**
     * Each row reads one red value from u_disturbance at its y plus the scroll offset, and
     * subtracting 0.5 turns it into a signed shift. In the first half of the transition a sample
     * moves from 0 toward that shift; in the second half it moves from the shift toward 1 or -1,
     * by its sign, so at the end every row has moved a full width. Coordinates that land past an
     * edge wrap by one and sample u_texture1, so the incoming frame slides in behind. Example: x
     * 0.8 with a shift of 0.3 gives 1.1, which reads u_texture1 at 0.1.
     */
    protected static final String FRAGMENT_DISTURBANCE =
            "#extension GL_OES_EGL_image_external : require\n"+
                    "precision highp float;\n"+
                    "varying vec2 v_texCoords;\n"+
                    "uniform sampler2D u_texture0;\n"+
                    "uniform sampler2D u_texture1;\n"+
                    "uniform sampler2D u_disturbance;\n"+
                    "uniform float u_disturbanceShift;" +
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
                    "    for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
                    "        float realShift;\n" +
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
                    "    gl_FragColor = color;\n" +
                    "}";

    /**
     * Wave table laid out as RGBA texels, DISTURBANCE_DATA_SIZE entries of four bytes; only the
     * red byte of each is written, and the rest stay zero.
     */
    protected byte[] m_DisturbanceData;
    /**
     * GL texture name, with -1 marking that no texture is held; the one-element array is the form
     * glGenTextures and glDeleteTextures take.
     */
    protected int[] m_DisturbanceTexture = {-1};
    /**
     * Horizontal lookup offset into the wave texture, grown by m_fDisturbanceShiftStep on every
     * updateUniforms call; with repeat wrapping, 200 calls scroll through the whole table once.
     */
    protected float m_fDisturbanceShift;
    Random m_Random;
    protected static int DISTURBANCE_DATA_SIZE = 1024;
    protected static float m_fDisturbanceShiftStep = 0.005f;
    protected EaseFunction m_easeFunction1, m_easeFunction2;

    public GlitchTransition_Disturbance(Map<String, Object> parameters) {
        super(parameters);
    }

    @Override
    protected void init() {
        super.init();
        m_lMaxTransitionDuration = 800 * 1000;
        m_easeFunction1 = new EaseFunction.BounceEaseOut();
        m_easeFunction2 = new EaseFunction.BounceEaseIn();

        m_DisturbanceData = new byte [DISTURBANCE_DATA_SIZE * 4];
        m_Random = new Random();
        // A fixed seed makes the wave frequencies and amplitudes, and so the glitch pattern,
        // identical on every run.
        m_Random.setSeed(1000);
        double dPI = Math.PI;
        double dFreqA = 2 + m_Random.nextDouble();
        double dAmpA = 0.8 + m_Random.nextDouble() * 0.2;
        double dFreqB = 4 + m_Random.nextDouble() * 2;
        double dAmpB = 0.4 + m_Random.nextDouble() * 0.1;
        double dFreqC = 12 + m_Random.nextDouble() * 3;
        double dAmpC = 0.3 + m_Random.nextDouble() * 0.1;
        double dFreqD = 36 + m_Random.nextDouble() * 5;
        double dAmpD = 0.2 + m_Random.nextDouble() * 0.1;
        // Sum of phase-shifted sine waves, stored in the red channel of each RGBA texel
        for ( int i=0; i<DISTURBANCE_DATA_SIZE; i++ ) {
            // The angle runs from 0 to just under pi across the table, so the base frequency of 2
            // to 3 gives one to one and a half cycles of the main wave.
            double dAngle = i * dPI / DISTURBANCE_DATA_SIZE;
            double dVal = Math.sin(dAngle * dFreqA + 0.3) * dAmpA
                    + Math.cos(dAngle * dFreqB + 0.45) * dAmpB
                    - Math.sin(dAngle * dFreqC + 0.75) * dAmpC
                    - Math.cos(dAngle * dFreqD - 0.2) * dAmpD;
            // Amplitudes add up to at most 2.2, so after dividing by 4 and scaling by 255 the
            // value stays within about -140 to 140.
            dVal /= 4.0;
            // Values from 0 to 255 arrive as unsigned texels unchanged, while a negative value
            // keeps only its low eight bits, so -10 is stored as 246 and the shader reads about
            // 0.96.
            byte cVal = (byte)(int)(dVal * 255);
            m_DisturbanceData[i*4] = cVal;
        }

        m_fDisturbanceShift = 0;
    }

    @Override
    protected int getMaxSampleCount(boolean reverse) {
        // Returns five for either direction; the shader's uniform arrays hold 30 entries.
        return 5;
    }

    @Override
    protected void initGLResources() {
        super.initGLResources();

        GLES20.glGenTextures(1, m_DisturbanceTexture, 0);
        // A name of 0 or less skips the upload and leaves the -1 marker in place.
        if ( m_DisturbanceTexture[0] > 0 ) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_DisturbanceTexture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, DISTURBANCE_DATA_SIZE, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,ByteBuffer.wrap(m_DisturbanceData));
            // The table is 1024 wide, a power of two, which OpenGL ES 2.0 needs for repeat
            // wrapping; repeating lets the ever-growing m_fDisturbanceShift wrap around the table
            // instead of clamping at its edge.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            // Linear filtering blends neighbouring entries, so row offsets change smoothly from
            // one row to the next.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        }
    }

    @Override
    protected void releaseGLResources() {
        super.releaseGLResources();
        if ( m_DisturbanceTexture[0] > 0 ) {
            GLES20.glDeleteTextures(1, m_DisturbanceTexture, 0);
            // Resetting to -1 makes a second release call skip the delete.
            m_DisturbanceTexture[0] = -1;
        }
    }

    @Override
    protected String getFragmentShaderCode() {
        return FRAGMENT_DISTURBANCE;
    }

    @Override
    protected void updateDistortionParameters(float progressFrom, float progressTo, float distortionLevel) {
        m_sampleCount = getSampleCount(progressFrom, progressTo, distortionLevel);

        // Sample points fall at 1/n, 2/n, up to 1 of the span, so the last lands exactly on
        // progressTo and none on progressFrom. Example: from 0.2 to 0.4 with four samples gives
        // 0.25, 0.30, 0.35 and 0.40.
        float progressStep = 1.0f / m_sampleCount;
        float progress = 0 + progressStep;
        for ( int i = 0; i < m_sampleCount; i++ ) {
            float curTotalProgress = progressFrom + (progressTo-progressFrom) * progress;
            m_TotalProgress[i] = curTotalProgress;
            // Each half of the transition is stretched to 0..1 for its own easing: 0.3 feeds 0.6
            // to the bounce-out curve and 0.75 feeds 0.5 to the bounce-in curve, the same split at
            // 0.5 the shader uses when it pairs u_totalProgress[i] with u_distortionProgress[i].
            float curDistortionProgress = (curTotalProgress < 0.5f)? m_easeFunction1.getEasedValue(curTotalProgress*2): m_easeFunction2.getEasedValue((curTotalProgress-0.5f)*2);
            m_DistortionProgress[i] = curDistortionProgress;
            progress += progressStep;
        }
    }

    @Override
    protected void updateUniforms() {
        super.updateUniforms();
        attach2DTex(mProgramObject, "u_disturbance", m_DisturbanceTexture[0]);
        // The offset advances per call rather than with transition progress, so the rows keep
        // shimmering even while progress stands still.
        m_fDisturbanceShift += m_fDisturbanceShiftStep;
        int uDisturbanceShift = GLES20.glGetUniformLocation(mProgramObject, "u_disturbanceShift");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1f(uDisturbanceShift, m_fDisturbanceShift);
        GLRendererThread.checkGlError("glUniform1f");

    }
}
