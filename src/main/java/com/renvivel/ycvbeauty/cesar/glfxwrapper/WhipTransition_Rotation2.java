/*
 * Renders a rotation transition in which the outgoing frame (u_texture0) turns about the
 * texture-space point (0, 1), and the incoming frame (u_texture1) fills the area it uncovers.
 * updateMotionParameters runs on the CPU, samples the eased rotation several times across the
 * requested progress range, and stores one affine matrix per sample in the inherited coefficient
 * arrays. updateUniforms supplies the view aspect ratio. The fragment shader applies each matrix,
 * chooses a texture for each sample and averages the results, which blurs the motion over the
 * range.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.graphics.Matrix;
import android.opengl.GLES20;

import com.torletro.cesar.glrenderer.GLRendererThread;

import java.util.Map;

public class WhipTransition_Rotation2 extends WhipTransition_SinglePlane {
    /**
     * For each sample i, the shader maps v_texCoords through the stored 2x3 affine. A result
     * inside the unit square reads u_texture0. Any other result is remapped through tempX = (1 -
     * y) / aspect and tempY = x * aspect + 1 and reads u_texture1 if it lands in range; otherwise
     * it adds transparent black. The uniform arrays hold 30 entries, so the sample count must not
     * exceed 30.
     */
    private static final String FRAGMENT_ROTATION_BL_CW =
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
            "        if (( texCoords.x >= 0.0 ) && ( texCoords.x <= 1.0 ) && \n" +
            "            ( texCoords.y >= 0.0 ) && ( texCoords.y <= 1.0 )) {\n" +
            "            color += texture2D(u_texture0, texCoords);\n" +
            "        } else {\n" +
            "            float tempX = (1.0 - texCoords.y) / u_aspectRatio;\n" +
            "            float tempY = texCoords.x * u_aspectRatio + 1.0;\n" +
            "\n" +
            "            if (( tempX >= 0.0 ) && ( tempX <= 1.0 ) && \n" +
            "                ( tempY >= 0.0 ) && ( tempY <= 1.0 )) {\n" +
            "                color += texture2D(u_texture1, vec2(tempX, tempY));\n" +
            "            } else {\n" +
            "                color += vec4(0);\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +
            "\n" +
            "    gl_FragColor = color / float(u_sampleCount);\n" +
            "}";

    /**
     * Angle in degrees that is reached when the eased progress is 1; each sample rotates by its
     * eased value times this angle.
     */
    protected float m_fRotationAngle = -90;

    protected EaseFunction m_easeFunction;

    public WhipTransition_Rotation2(Map<String, Object> args) {
        super(args);
    }

    @Override
    protected String getFragmentShaderCode() {
        return FRAGMENT_ROTATION_BL_CW;
    }

    @Override
    protected void init() {
        super.init();

        m_lMaxTransitionDuration = 400000;
        m_easeFunction = new EaseFunction.QuinticEaseInOut();
    }

    @Override
    protected void updateMotionParameters(float fProgressStart, float fProgressEnd, float fAspectRatio) {
        float fProgress, fIncrement;
        Matrix matrix = new Matrix();

        m_sampleCount = getSampleCount(fProgressStart, fProgressEnd, fAspectRatio);

        float[] matrixValues = new float[9];

        // Samples fall at k / n of the range for k = 1..n. For example, with n = 4, start 0.2 and
        // end 0.6, fProgressSample is 0.3, 0.4, 0.5 and 0.6: the start value is never sampled, but
        // the end is.
        fIncrement = 1.f / ((float) m_sampleCount);

        fProgress = fIncrement;
        for ( int i = 0;
              i < m_sampleCount;
              i++, fProgress += fIncrement ) {

            float fTranslateX = 0.0f,
                  fTranslateY = -1.0f;
            float fProgressSample = (fProgressEnd - fProgressStart) * fProgress + fProgressStart;
            float fEaseProgressSample = m_easeFunction.getEasedValue( fProgressSample );
            // rotate in aspect-corrected space around the pivot, then map back
            matrix.setTranslate(fTranslateX, fTranslateY);
            matrix.postScale((float) mViewWidth / mViewHeight, 1);
            // At an eased value of 1 with aspect a = width / height, the chain maps (x, y) to ((y
            // - 1) / a, 1 - a x). The shader's fallback turns that back into exactly (x, y), so
            // the incoming frame finishes unrotated. At an eased value of 0 the aspect scales
            // cancel and the matrix is the identity.
            matrix.postRotate( fEaseProgressSample * m_fRotationAngle );
            matrix.postScale((float) mViewHeight / mViewWidth, 1);
            matrix.postTranslate(0, 1);

            // getValues fills a row-major 3x3 array. These six affine entries match the shader's
            // x' = scale * x + skew * y + translate form.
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
        // This ratio must equal the one used in the matrix chain, so that the shader's fallback
        // undoes the rotation without a seam.
        GLES20.glUniform1f(uniformLoc, (float) mViewWidth / mViewHeight);
        GLRendererThread.checkGlError("glUniform1f");
    }
}
