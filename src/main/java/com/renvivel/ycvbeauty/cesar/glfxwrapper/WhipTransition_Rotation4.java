/*
 * Renders a rotation of the outgoing frame (u_texture0) about the texture-space corner (1, 1) by
 * up to +90 degrees, revealing u_texture1 in the area it leaves. updateMotionParameters samples
 * the eased angle across the progress range and writes one affine matrix per sample into the
 * inherited arrays. updateUniforms passes the view aspect ratio. The shader averages one lookup
 * per sample to blur the motion.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.graphics.Matrix;
import android.opengl.GLES20;

import com.torletro.cesar.glrenderer.GLRendererThread;

import java.util.Map;

public class WhipTransition_Rotation4 extends WhipTransition_SinglePlane {
    /**
     * Per sample, affine-mapped coordinates inside the unit square read u_texture0. Others go
     * through tempX = (y - 1) / aspect + 1 and tempY = (1 - x) * aspect + 1, which reverses the
     * full turn about (1, 1). They read u_texture1 when that lands in 0..1 and transparent black
     * otherwise. The 30-entry uniform arrays bound the sample count.
     */
    private static final String FRAGMENT_ROTATION_BR_CCW =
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
            "            float tempX = (texCoords.y-1.0) / u_aspectRatio + 1.0;\n" +
            "            float tempY = (-texCoords.x+1.0) * u_aspectRatio + 1.0;\n" +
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
     * Degrees reached at an eased progress of 1; this field is final here, so the angle is fixed
     * for the class.
     */
    protected final float m_fRotationAngle = 90;
    protected EaseFunction m_easeFunction;

    public WhipTransition_Rotation4(Map<String, Object> args) {
        super(args);
    }

    @Override
    protected String getFragmentShaderCode() {
        return FRAGMENT_ROTATION_BR_CCW;
    }

    @Override
    protected void init() {
        super.init();

        // Assigned after super.init() so these values override whatever the base initialisation
        // set.
        m_lMaxTransitionDuration = 400000;
        m_easeFunction = new EaseFunction.QuinticEaseInOut();
    }

    @Override
    protected void updateMotionParameters(float fProgressStart, float fProgressEnd, float fAspectRatio) {
        float fProgress, fIncrement;
        Matrix matrix = new Matrix();

        m_sampleCount = getSampleCount(fProgressStart, fProgressEnd, fAspectRatio);

        float[] matrixValues = new float[9];

        // With n samples, fProgress takes the values 1/n, 2/n, ..., 1. For example, n = 5 gives
        // 0.2 through 1.0, so the range start is skipped and the end is included.
        fIncrement = 1.f / ((float) m_sampleCount);

        fProgress = fIncrement;
        for ( int i = 0;
              i < m_sampleCount;
              i++, fProgress += fIncrement ) {
            // pivot at (1, 1)
            float fTranslateX = -1.0f,
                  fTranslateY = -1.0f;
            float fProgressSample = (fProgressEnd - fProgressStart) * fProgress + fProgressStart;
            float fEaseProgressSample = m_easeFunction.getEasedValue( fProgressSample );
            matrix.setTranslate(fTranslateX, fTranslateY);
            matrix.postScale((float) mViewWidth / mViewHeight, 1);
            // With aspect a, an eased value of 1 maps (x, y) to ((1 - y) / a + 1, a (x - 1) + 1).
            // The shader's fallback turns that back into (x, y), so u_texture1 ends unrotated. An
            // eased value of 0 yields the identity, leaving u_texture0 unchanged.
            matrix.postRotate(fEaseProgressSample * m_fRotationAngle);
            matrix.postScale((float) mViewHeight / mViewWidth, 1);
            matrix.postTranslate(1, 1);
            // The six affine entries, taken in row-major order, feed the shader's per-sample x'
            // and y' formulas.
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
        // Must equal the width / height ratio used in the matrix chain, so the fallback mapping
        // lines up with the rotation.
        GLES20.glUniform1f(uniformLoc, (float) mViewWidth / mViewHeight);
        GLRendererThread.checkGlError("glUniform1f");
    }
}
