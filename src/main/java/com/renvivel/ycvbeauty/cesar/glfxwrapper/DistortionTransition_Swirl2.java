/*
 * Builds a one-plane swirl transition whose twist stays constant near the center and weakens with
 * distance. Per frame, updateDistortionParameters turns the covered progress span into evenly
 * spaced samples holding linear and eased progress. updateUniforms then sends the center, angle,
 * scale and aspect ratio for the fragment shader to warp, sample and average. m_fRotationAngle
 * links the two methods: the angle uploaded is the one the latest parameter update selected.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;

import com.torletro.cesar.glrenderer.GLRendererThread;

import java.util.Map;

public class DistortionTransition_Swirl2 extends DistortionTransition_SinglePlane
{
    /**
     * angleUpdate keeps the full twist u_angle * progress while the scaled offset length r is
     * below 0.4. Beyond that it subtracts u_angle / 2 * (r / 0.4 - 1) * progress, so the twist is
     * half at r = 0.8, zero at r = 1.2 and reversed farther out. The offset is first scaled by 1 +
     * (u_scale - 1) * progress. x is multiplied by the aspect ratio before rotating and divided
     * after, so the turn is circular on a non-square view. From total progress 0.45 to 0.55 the
     * textures cross-fade with weight (t - 0.45) / 0.1, and the incoming or outgoing one is
     * sampled at progress 1 + |t - 0.5| * 2.
     */
    private static final String FRAGMENT_SWIRL_2 =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision highp float;\n" +
            "varying vec2 v_texCoords;\n" +
            "uniform sampler2D u_texture0;\n" +
            "uniform sampler2D u_texture1;\n" +
            "uniform int u_sampleCount;\n" +
            "uniform float u_totalProgress[30];\n" +
            "uniform float u_distortionProgress[30];\n" +
            "uniform vec2 u_centerCoords;\n" +
            "uniform float u_angle;\n" +
            "uniform float u_scale;\n" +
            "uniform float u_aspectRatio;\n" +
            "\n" +
            "float distRatioUpdate(float progress) {\n" +
            "    float ratio = (1.0 + (u_scale - 1.0) * progress);\n" +
            "    return ratio;\n" +
            "}\n" +
            " \n" +
            "float angleUpdate(float length, float progress) {\n" +
            "    float baseAngle = u_angle * progress;\n" +
            "    if ( length < 0.4 ) {\n" +
            "        return baseAngle;\n" +
            "    } else {\n" +
            "        float lengthRatio = length / 0.4 - 1.0;\n" +
            "        return baseAngle - u_angle / 2.0 * lengthRatio * progress;\n" +
            "    }\n" +
            "}\n" +
            " \n" +
            "vec2 getRotatedCoords (vec2 vecDiff, float progress) {\n" +
            "    vec2 texCoords = vecDiff * distRatioUpdate(progress);\n" +
            "    float theta = angleUpdate(length(texCoords), progress);\n" +
            "    float s = sin(theta);\n" +
            "    float c = cos(theta);\n" +
            "    texCoords.x *= u_aspectRatio;\n" +
            "    texCoords = vec2(dot(texCoords, vec2(c, -s)), dot(texCoords, vec2(s, c)));\n" +
            "    texCoords.x /= u_aspectRatio;\n" +
            "    texCoords = texCoords + u_centerCoords;\n" +
            "    return texCoords;\n" +
            "}\n" +
            "\n" +
            "void main(){\n" +
            "    vec4 color = vec4(0.0);\n" +
            "\n" +
            "    vec2 vecDiff = v_texCoords - u_centerCoords; \n" +
            "\n" +
            "    for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
            "        vec2 texCoords = getRotatedCoords(vecDiff, u_distortionProgress[i]);\n" +
            "\n" +
            "        if ( u_totalProgress[i] < 0.45 ) {\n" +
            "            color += texture2D(u_texture0, texCoords);\n" +
            "        } else if ( u_totalProgress[i] > 0.55 ) {\n" +
            "            color += texture2D(u_texture1, texCoords);\n" +
            "        } else {\n" +
            "            vec4 fadeOutColor, fadeInColor;\n" +
            "            if(u_totalProgress[i] < 0.5) {\n" +
            "                fadeOutColor = texture2D(u_texture0, texCoords);\n" +
            "                vec2 texCoords2 = getRotatedCoords(vecDiff, 1.0 + (0.5-u_totalProgress[i])*2.0);\n" +
            "                fadeInColor = texture2D(u_texture1, texCoords2);\n" +
            "            } else {\n" +
            "                vec2 texCoords2 = getRotatedCoords(vecDiff, 1.0 + (u_totalProgress[i]-0.5)*2.0);\n" +
            "                fadeOutColor = texture2D(u_texture0, texCoords2);\n" +
            "                fadeInColor = texture2D(u_texture1, texCoords);\n" +
            "            }\n" +
            "            float ratio = ( u_totalProgress[i] - 0.45 ) / 0.1;\n" +
            "            color += fadeOutColor+(fadeInColor-fadeOutColor)*ratio;\n" +
            "        }\n" +
            "\n" +
            "    }\n" +
            "\n" +
            "    gl_FragColor = color / float(u_sampleCount);\n" +
            "}";

    /**
     * Easing for the first half of the transition after it is remapped to 0..1; m_easeFunction2
     * covers the second half.
     */
    protected EaseFunction m_easeFunction1;
    protected EaseFunction m_easeFunction2;
    protected float m_fCenterX;
    protected float m_fCenterY;
    /**
     * Degrees, overwritten for every sample, so after the loop it holds the angle of the sample at
     * endProgress, which updateUniforms uploads.
     */
    private float m_fRotationAngle;
    /**
     * Degrees for samples before progress 0.5 and from 0.5 on; init sets -180 then 180, opposite
     * to the signs in DistortionTransition_Swirl.
     */
    protected float m_fRotationAngle1;
    protected float m_fRotationAngle2;
    /**
     * Uploaded as u_scale; the offset from the center grows linearly toward this factor as
     * distortion progress reaches 1.
     */
    protected float m_fScaleTarget;

    public DistortionTransition_Swirl2( final Map<String, Object> mapInfo )
    {
        super(mapInfo);
    }

    @Override
    protected String getFragmentShaderCode()
    {
        return FRAGMENT_SWIRL_2;
    }

    @Override
    protected void init()
    {
        super.init();

        m_lMaxTransitionDuration = 1000000L;

        m_easeFunction1 = new EaseFunction.QuadraticEaseIn();
        m_easeFunction2 = new EaseFunction.ReversedEaseFunction( new EaseFunction.QuadraticEaseIn() );
        m_fRotationAngle1 = -180.0f;
        m_fRotationAngle2 = 180.0f;

        // Center of the swirl in texture coordinates, sent as u_centerCoords; 0.5, 0.5 is the
        // view's middle.
        m_fCenterX = 0.5f;
        m_fCenterY = 0.5f;
        m_fScaleTarget = 1.30f;
    }

    @Override
    protected void updateDistortionParameters(float startProgress, float endProgress, float fDistance)
    {
        // First half swirls in with m_fRotationAngle1, second half swirls out with m_fRotationAngle2
        m_sampleCount = getSampleCount(startProgress, endProgress, fDistance);

        // The span from startProgress to endProgress is cut into m_sampleCount equal steps, so the
        // number of samples comes from getSampleCount.
        float fStepValue = 1.0f / m_sampleCount;

        // The first sample sits one step past startProgress and the last on endProgress. For
        // example, start 0.2, end 0.3 and 2 samples give 0.25 and 0.3.
        float fProgressRatio = fStepValue;
        for(int i=0; i<m_sampleCount; i++, fProgressRatio+=fStepValue)
        {
            float fProgress = fProgressRatio * (endProgress-startProgress) + startProgress;

            m_TotalProgress[i] = fProgress;

            float fValue;

            // A progress of exactly 0.5 takes the second branch and feeds 0 to m_easeFunction2;
            // 0.4 feeds 0.8 to m_easeFunction1.
            if( fProgress < 0.5f )
            {
                fValue = m_easeFunction1.getEasedValue( fProgress*2.0f );
                m_fRotationAngle = m_fRotationAngle1;
            }
            else
            {
                fValue = m_easeFunction2.getEasedValue( (fProgress-0.5f)*2.0f );
                m_fRotationAngle = m_fRotationAngle2;
            }

            // Scale and twist in the shader follow this eased value, while the linear
            // m_TotalProgress decides which texture is read and how much they blend.
            m_DistortionProgress[i] = fValue;
        }
    }

    @Override
    protected void updateUniforms()
    {
        int loc;

        // Each location is fetched by name on every call, and the value is set on mProgramObject;
        // renaming a uniform in FRAGMENT_SWIRL_2 requires changing these strings.
        loc = GLES20.glGetUniformLocation(mProgramObject, "u_centerCoords");
        GLRendererThread.checkGlError( "glGetUniformLocation" );
        GLES20.glUniform2f(loc, m_fCenterX, m_fCenterY);
        GLRendererThread.checkGlError("glUniform2f");

        loc = GLES20.glGetUniformLocation(mProgramObject, "u_angle");
        GLRendererThread.checkGlError( "glGetUniformLocation" );
        // The shader needs radians, so -180 degrees is sent as about -3.1416.
        GLES20.glUniform1f(loc, (float)Math.toRadians(m_fRotationAngle) );
        GLRendererThread.checkGlError("glUniform1f");

        loc = GLES20.glGetUniformLocation(mProgramObject, "u_scale");
        GLRendererThread.checkGlError( "glGetUniformLocation" );
        GLES20.glUniform1f(loc, m_fScaleTarget );
        GLRendererThread.checkGlError("glUniform1f");

        loc = GLES20.glGetUniformLocation(mProgramObject, "u_aspectRatio");
        GLRendererThread.checkGlError( "glGetUniformLocation" );
        // Floats on both sides prevent integer division: 1080 by 1920 gives 0.5625, not 0.
        GLES20.glUniform1f(loc, (float)mViewWidth / (float)mViewHeight );
        GLRendererThread.checkGlError("glUniform2f");
    }
}
