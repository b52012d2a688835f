/*
 * Renders the mirror-image rotation of the outgoing frame (u_texture0) about the texture-space
 * point (0, 1), using +90 degrees and revealing u_texture1 behind it. updateMotionParameters
 * builds one eased affine matrix per sample across the progress range and stores them in the
 * inherited arrays. updateUniforms passes the aspect ratio. The shader then averages one texture
 * lookup per sample to blur the motion.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.graphics.Matrix;
import android.opengl.GLES20;
import android.util.Log;

import com.torletro.cesar.glrenderer.GLRendererThread;

import java.util.Map;

public class WhipTransition_Rotation2R extends WhipTransition_SinglePlane {
    /**
     * Same per-sample scheme as the shader's structure implies: points inside the unit square read
     * u_texture0, and the rest are remapped through tempX = (y - 1) / aspect and tempY = 1 - x *
     * aspect, which undoes the full +90-degree turn. They read u_texture1 when in range and
     * transparent black otherwise. The 30-entry arrays cap the usable sample count at 30.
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
            "            float tempX = (texCoords.y - 1.0) / u_aspectRatio;\n" +
            "            float tempY = 1.0 - texCoords.x * u_aspectRatio;\n" +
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
     * Degrees reached at an eased progress of 1; the sign sets the direction opposite to a -90
     * rotation.
     */
    protected float m_fRotationAngle = 90;

    protected EaseFunction m_easeFunction;

    public WhipTransition_Rotation2R(Map<String, Object> args) {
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
        // A single Matrix serves every sample. setTranslate at the top of each iteration resets
        // it, so no earlier sample's rotation carries over.
        Matrix matrix = new Matrix();

        m_sampleCount = getSampleCount(fProgressStart, fProgressEnd, fAspectRatio);

        float[] matrixValues = new float[9];

        fIncrement = 1.f / ((float) m_sampleCount);

        // fProgress steps from 1/n to 1 in increments of 1/n, so the last sample lands on
        // fProgressEnd, up to float rounding. With a sample count of 0 the loop never runs and the
        // arrays keep their earlier contents.
        fProgress = fIncrement;
        for ( int i = 0;
              i < m_sampleCount;
              i++, fProgress += fIncrement ) {

            float fTranslateX = 0.0f,
                  fTranslateY = -1.0f;
            float fProgressSample = (fProgressEnd - fProgressStart) * fProgress + fProgressStart;
            float fEaseProgressSample = m_easeFunction.getEasedValue( fProgressSample );
            // Logs the raw and eased progress at error level, once for every sample on every call.
            Log.e("Rotate2R", "updateMotionParameters, original progress " + fProgressSample + ", eased progress " + fEaseProgressSample);
            // rotate in aspect-corrected space around the pivot, then map back
            matrix.setTranslate(fTranslateX, fTranslateY);
            matrix.postScale((float) mViewWidth / mViewHeight, 1);
            // With aspect a, an eased value of 1 maps (x, y) to ((1 - y) / a, a x + 1). The
            // shader's fallback returns this to (x, y), so u_texture1 is shown unrotated at the
            // end.
            matrix.postRotate(fEaseProgressSample * m_fRotationAngle);
            matrix.postScale((float) mViewHeight / mViewWidth, 1);
            matrix.postTranslate(0, 1);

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
        // Must match the width / height ratio used in the matrix chain, or the fallback mapping
        // would misplace the incoming frame.
        GLES20.glUniform1f(uniformLoc, (float) mViewWidth / mViewHeight);
        GLRendererThread.checkGlError("glUniform1f");
    }
}
