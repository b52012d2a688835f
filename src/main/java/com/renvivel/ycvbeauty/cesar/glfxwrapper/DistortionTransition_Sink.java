/*
 * Renders a sink transition. The outgoing image, u_texture0, is sampled with coordinates pushed
 * toward the edge along rays from u_centerCoords, and the incoming image, u_texture1, with
 * coordinates pulled toward the center. The two cross-fade between progress 0.45 and 0.55.
 * updateDistortionParameters fills the per-sample progress and eased amounts that the base class
 * uploads, and the shader averages those samples for each fragment.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;

import com.torletro.cesar.glrenderer.GLRendererThread;

import java.util.Map;

public class DistortionTransition_Sink extends DistortionTransition_SinglePlane {

    /**
     * baseVector runs from the center to the texture edge in the fragment's direction, and
     * baseRatio is the fragment's fraction of that length, so baseVector*baseRatio plus the center
     * gives the fragment back. With a center of (0.5, 0.5) and coordinates (0.75, 0.6), the ratios
     * are 0.5 and 0.2, baseVector is (0.5, 0.2) and baseRatio is 0.5. A distortion amount d moves
     * the ratio toward 1 for texture0 and toward 0 for texture1; when d is 0 the sampled point is
     * unchanged.
     */
    private static final String FRAGMENT_SINK =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision highp float;\n"
            + "varying vec2 v_texCoords;\n"
            + "uniform sampler2D u_texture0;\n"
            + "uniform sampler2D u_texture1;\n"
            + "uniform int u_sampleCount;\n"
            + "uniform float u_totalProgress[" + _MAX_SAMPLE_COUNT_FOR_PRODUCTION + "];\n"
            + "uniform float u_distortionProgress[" + _MAX_SAMPLE_COUNT_FOR_PRODUCTION + "];\n"
            + "uniform vec2 u_centerCoords;\n"
            + "\n"
            + "float distRatioUpdate1(float distRatio, int step) {\n"
            + "    float newDistRatio = 1.0;\n"
            + "    return (distRatio + (newDistRatio - distRatio) * u_distortionProgress[step]);\n"
            + "}\n"
            + " \n"
            + "float distRatioUpdate2(float distRatio, int step) {\n"
            + "    float newDistRatio = 0.0;\n"
            + "    return (distRatio + (newDistRatio - distRatio) * u_distortionProgress[step]);\n"
            + "}\n"
            + " \n"
            + "void main(){\n"
            + "    vec4 color = vec4(0.0);\n"
            + "\n"
            + "    vec2 vecDiff = ( v_texCoords - u_centerCoords ); \n"
            + "    float xCenterDiff = (vecDiff.x > 0.0)? (1.0-u_centerCoords.x): (-u_centerCoords.x);\n"
            + "    float yCenterDiff = (vecDiff.y > 0.0)? (1.0-u_centerCoords.y): (-u_centerCoords.y);\n"
            + "    float xRatio = vecDiff.x / xCenterDiff;\n"
            + "    float yRatio = vecDiff.y / yCenterDiff;\n"
            + "    vec2 baseVector;\n"
            + "    float baseRatio;\n"
            + "    if (xRatio > yRatio) {\n"
            + "        float yBoundDiff = xCenterDiff * vecDiff.y / vecDiff.x;\n"
            + "        baseVector = vec2(xCenterDiff, yBoundDiff);\n"
            + "        baseRatio = length(vecDiff) / length (baseVector);\n"
            + "    } else if ( yRatio > 0.0 ) { \n"
            + "        float xBoundDiff = yCenterDiff * vecDiff.x / vecDiff.y;\n"
            + "        baseVector = vec2(xBoundDiff, yCenterDiff);\n"
            + "        baseRatio = length(vecDiff) / length (baseVector);\n"
            + "    } else {\n"
            + "        baseVector = vec2(0.0, 0.0);\n"
            + "        baseRatio = 0.0;\n"
            + "    }\n"
            + "\n"
            + "    for ( int i = 0; i < u_sampleCount; i++ ) {\n"
            + "        if ( u_totalProgress[i] < 0.45 ) {\n"
            + "            float newRatio = distRatioUpdate1(baseRatio, i);\n"
            + "            vec2 texCoords1 = baseVector * newRatio + u_centerCoords;\n"
            + "            color += texture2D(u_texture0, texCoords1);\n"
            + "        } else if ( u_totalProgress[i] > 0.55 ) {\n"
            + "            float newRatio = distRatioUpdate2(baseRatio, i);\n"
            + "            vec2 texCoords2 = baseVector * newRatio + u_centerCoords;\n"
            + "            color += texture2D(u_texture1, texCoords2);\n"
            + "        } else {\n"
            + "            float newRatio1 = distRatioUpdate1(baseRatio, i);\n"
            + "            vec2 texCoords1 = baseVector * newRatio1 + u_centerCoords;\n"
            + "            vec4 fadeOutColor = texture2D(u_texture0, texCoords1);\n"
            + "            float newRatio2 = distRatioUpdate2(baseRatio, i);\n"
            + "            vec2 texCoords2 = baseVector * newRatio2 + u_centerCoords;\n"
            + "            vec4 fadeInColor = texture2D(u_texture1, texCoords2);\n"
            + "            float ratio = ( u_totalProgress[i] - 0.45 ) / 0.1;\n"
            + "            color += fadeOutColor+(fadeInColor-fadeOutColor)*ratio;\n"
            + "        }\n"
            + "\n"
            + "    }\n"
            + "\n"
            + "    gl_FragColor = color / float(u_sampleCount);\n"
            + "}";

    /**
     * Applied to the first half of progress scaled to 0..1; m_easeFunction2 takes the second half.
     */
    protected EaseFunction m_easeFunction1;
    protected EaseFunction m_easeFunction2;

    /**
     * Sent as u_centerCoords on every draw; these initializers run after the base constructor's
     * call to init.
     */
    protected float m_fCenterX = 0.5f;
    protected float m_fCenterY = 0.5f;

    public DistortionTransition_Sink(Map<String, Object> glfx) {
        super(glfx);
    }

    @Override
    public String getFragmentShaderCode() {
        return FRAGMENT_SINK;
    }

    @Override
    public void init() {
        super.init();
        // At 800,000 µs, prepare trims any longer window around its midpoint.
        m_lMaxTransitionDuration = 800 * 1000; // 800 ms
        m_easeFunction1 = new EaseFunction.CubicEaseIn();
        m_easeFunction2 = new EaseFunction.ReversedEaseFunction(new EaseFunction.CubicEaseIn());
    }

    @Override
    public void updateDistortionParameters(float fProgressStart, float fProgress, float fProgressStep) {
        int sampleCount = getSampleCount(fProgressStart, fProgress, fProgressStep);
        m_sampleCount = sampleCount;
        // Samples are spaced evenly from the previous progress to the current one, and the last
        // lands on fProgress. For example, 0.40 to 0.44 with 4 samples gives 0.41, 0.42, 0.43 and
        // 0.44.
        float fSampleStep = 1.0f / sampleCount;
        float fOffset = fSampleStep;

        for (int index = 0; index < m_sampleCount; index++) {
            float fTotalProgress = (fProgress - fProgressStart) * fOffset + fProgressStart;
            m_TotalProgress[index] = fTotalProgress;

            // first half sinks the outgoing image, second half releases the incoming one
            float fRatio = fTotalProgress < 0.5 ? m_easeFunction1.getEasedValue(fTotalProgress * 2)
                    : m_easeFunction2.getEasedValue((fTotalProgress - 0.5f) * 2);
            // Below 0.5 the first ease gets 2p, so 0.3 becomes 0.6; from 0.5 up the second gets
            // 2(p-0.5), so 0.8 becomes 0.6.
            m_DistortionProgress[index] = fRatio;

            fOffset += fSampleStep;
        }
    }

    @Override
    public void updateUniforms() {
        // Looked up and set on every draw, while the base class has the program current.
        int uniformCenterCoords = GLES20.glGetUniformLocation(mProgramObject, "u_centerCoords");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform2f(uniformCenterCoords, m_fCenterX, m_fCenterY);
        GLRendererThread.checkGlError("glUniform2f");

    }
}
