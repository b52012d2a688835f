/*
 * Renders a half-turn transition: the outgoing frame (u_texture0) rotates up to -180 degrees about
 * the texture-space point (0.5, 1), and the incoming frame (u_texture1) appears mirrored in the
 * band below it. updateMotionParameters samples the eased angle across the progress range and
 * stores one affine matrix per sample in the inherited arrays. The shader applies each matrix,
 * picks a texture or black, and averages the results to blur the motion.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.graphics.Matrix;
import android.opengl.GLES20;

import com.torletro.cesar.glrenderer.GLRendererThread;

import java.util.Map;

public class WhipTransition_Rotation3 extends WhipTransition_SinglePlane {

    /**
     * After the affine step, texCoords.y in 0..1 reads u_texture0 directly. texCoords.y in (1, 2]
     * reads u_texture1 at (1 - x, 2 - y), which is its reflection through (0.5, 1). Anything
     * outside x in 0..1 or y in 0..2 adds transparent black. The arrays hold 30 entries, so the
     * sample count must stay at or below 30.
     */
    private static final String FRAGMENT_ROTATION_BC =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision highp float;\n" +
            "varying vec2 v_texCoords;\n" +
            "uniform sampler2D u_texture0;\n" +
            "uniform sampler2D u_texture1;\n" +
            "uniform float u_aspectRatio;\n" +
            "uniform int u_sampleCount;\n" +
            "uniform float u_X_Scale[30];\n" +
            "uniform float u_X_Skew[30];\n" +
            "uniform float u_X_Translate[30];\n" +
            "uniform float u_Y_Skew[30];\n" +
            "uniform float u_Y_Scale[30];\n" +
            "uniform float u_Y_Translate[30];\n" +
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
            "        if (( texCoords.x < 0.0 ) || ( texCoords.x > 1.0 ) ||\n" +
            "            ( texCoords.y < 0.0 ) || ( texCoords.y > 2.0)) {\n" +
            "            color += vec4(0);\n" +
            "        } else if ( texCoords.y > 1.0 ) {\n" +
            "            float tempX = (1.0 - texCoords.x);\n" +
            "            float tempY = -texCoords.y + 2.0;\n" +
            "            color += texture2D(u_texture1, vec2(tempX, tempY));\n" +
            "        } else {\n" +
            "            color += texture2D(u_texture0, texCoords);\n" +
            "        }\n" +
            "    }\n" +
            "\n" +
            "    gl_FragColor = color / float(u_sampleCount);\n" +
            "}";

    /**
     * Target angle in degrees at an eased progress of 1; each sample uses its eased value times
     * this angle.
     */
    protected float m_fRotationAngle = -180;

    protected EaseFunction m_easeFunction;

    public WhipTransition_Rotation3(Map<String, Object> args) {
        super(args);
    }

    @Override
    protected String getFragmentShaderCode() {
        return FRAGMENT_ROTATION_BC;
    }

    @Override
    protected void init() {
        super.init();

        // Set after super.init() so these values replace anything the base initialisation
        // assigned.
        m_lMaxTransitionDuration = 500000;
        m_easeFunction = new EaseFunction.QuinticEaseInOut();
    }

    @Override
    protected void updateMotionParameters(float fProgressStart, float fProgressEnd, float fAspectRatio) {
        float fProgress, fIncrement;
        Matrix matrix = new Matrix();

        m_sampleCount = getSampleCount(fProgressStart, fProgressEnd, fAspectRatio);

        float[] matrixValues = new float[9];

        fIncrement = 1.f / ((float) m_sampleCount);

        fProgress = fIncrement;
        for ( int i = 0;
              i < m_sampleCount;
              i++, fProgress += fIncrement ) {

            // pivot at (0.5, 1)
            float fTranslateX = -0.5f,
                  fTranslateY = -1.0f;
            // Maps the normalised sample position into the requested window. For example, start
            // 0.5, end 1.0 and fProgress 0.5 give 0.75.
            float fProgressSample = (fProgressEnd - fProgressStart) * fProgress + fProgressStart;
            float fEaseProgressSample = m_easeFunction.getEasedValue( fProgressSample );
            matrix.setTranslate(fTranslateX, fTranslateY );
            matrix.postScale((float) mViewWidth / mViewHeight, 1);
            // At an eased value of 1 the rotation is a half-turn, so the aspect scales cancel and
            // (x, y) maps to (1 - x, 2 - y). That lands in the shader's y > 1 branch, whose
            // reflection gives back (x, y), so u_texture1 ends upright.
            matrix.postRotate( fEaseProgressSample * m_fRotationAngle );
            matrix.postScale((float) mViewHeight / mViewWidth, 1);
            matrix.postTranslate(0.5f, 1f );

            // The first six of the nine row-major values are the affine coefficients that the
            // shader reads as scale, skew and translate per axis.
            matrix.getValues( matrixValues );

            m_X_Scale[i] = matrixValues[Matrix.MSCALE_X];
            m_X_Skew[i] = matrixValues[Matrix.MSKEW_X];
            m_X_Translate[i] = matrixValues[Matrix.MTRANS_X];
            m_Y_Skew[i] = matrixValues[Matrix.MSKEW_Y];
            m_Y_Scale[i] = matrixValues[Matrix.MSCALE_Y];
            m_Y_Translate[i] = matrixValues[Matrix.MTRANS_Y];
        }
    }

    @Override
    protected void updateUniforms() {
        int uniformLoc;
        uniformLoc = GLES20.glGetUniformLocation(mProgramObject, "u_aspectRatio");
        GLRendererThread.checkGlError("glGetUniformLocation");
        // Uploads width / height under u_aspectRatio for this program.
        GLES20.glUniform1f(uniformLoc, (float) mViewWidth / mViewHeight);
        GLRendererThread.checkGlError("glUniform1f");
    }
}
