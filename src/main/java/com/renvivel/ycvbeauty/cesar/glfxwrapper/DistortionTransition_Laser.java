/*
 * Renders a two-image transition that rotates the picture around a centre point while remapping
 * each pixel's distance from it. updateDistortionParameters splits the span from fromTime to
 * toTime into samples, stores each sample's overall progress and eased distortion amount, and
 * picks a rotation direction. updateUniforms passes the centre, the angle in radians and the
 * view's aspect ratio to the fragment shader, which averages the samples into one frame, alpha
 * included. Samples before progress 0.45 read the first texture, samples after 0.55 read the
 * second, and those in between cross-fade.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;

import com.torletro.cesar.glrenderer.GLRendererThread;

import java.util.Map;

public class DistortionTransition_Laser extends DistortionTransition_SinglePlane {

  protected float m_fCenterX = 0.5f;
  protected float m_fCenterY = 0.5f;
  /**
   * Rotation in degrees. updateUniforms converts it to radians for u_angle, and the shader
   * multiplies it by each sample's distortion progress.
   */
  protected float m_fRotationAngle;
  protected EaseFunction m_easeFunction1;
  protected EaseFunction m_easeFunction2;
  /**
   * Each fragment finds where the ray from the centre through it meets the edge of the unit
   * square. baseVector runs from the centre to that edge point, and baseRatio is how far along it
   * the fragment lies. With centre (0.5, 0.5) and fragment (0.75, 0.6), the ray reaches the x edge
   * first, so baseVector is (0.5, 0.2) and baseRatio is 0.5. At the centre both are zero. For each
   * sample, baseVector is rotated by angle × progress, with x multiplied by the aspect ratio
   * before the turn and divided after it, and is then scaled by the remapped ratio.
   */
  private static final String FRAGMENT_LASER =
      "" +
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
          "uniform float u_aspectRatio;\n" +
          "\n" +
          "float distRatioUpdate1(float distRatio, int step) {\n" +
          "    float newRatio = 5.0;\n" +
          "    float ratio = (1.0 + (newRatio - 1.0) * u_distortionProgress[step]);\n" +
          "    float result = distRatio * ratio;\n" +
          "    return (( result < 0.99 )? result : 0.99);\n" +
          "}\n" +
          " \n" +
          "float distRatioUpdate2(float distRatio, int step) {\n" +
          "    float newRatio = 0.1;\n" +
          "    float ratio = (1.0 + (newRatio - 1.0) * u_distortionProgress[step]);\n" +
          "    float result =  distRatio * ratio;\n" +
          "    return (( result > u_distortionProgress[step] )? result : u_distortionProgress[step]);\n" +
          "}\n" +
          " \n" +
          "void main(){\n" +
          "    vec4 color = vec4(0.0);\n" +
          "\n" +
          "    vec2 vecDiff = ( v_texCoords - u_centerCoords ); \n" +
          "    float xCenterDiff = (vecDiff.x > 0.0)? (1.0-u_centerCoords.x): (-u_centerCoords.x);\n" +
          "    float yCenterDiff = (vecDiff.y > 0.0)? (1.0-u_centerCoords.y): (-u_centerCoords.y);\n" +
          "    float xRatio = vecDiff.x / xCenterDiff;\n" +
          "    float yRatio = vecDiff.y / yCenterDiff;\n" +
          "    vec2 baseVector;\n" +
          "    float baseRatio;\n" +
          "    float baseVectorLength;\n" +
          "    if (xRatio > yRatio) {\n" +
          "        float yBoundDiff = xCenterDiff * vecDiff.y / vecDiff.x;\n" +
          "        baseVector = vec2(xCenterDiff, yBoundDiff);\n" +
          "        baseVectorLength = length (baseVector);\n" +
          "        baseRatio = length(vecDiff) / baseVectorLength;\n" +
          "    } else if ( yRatio > 0.0 ) { \n" +
          "        float xBoundDiff = yCenterDiff * vecDiff.x / vecDiff.y;\n" +
          "        baseVector = vec2(xBoundDiff, yCenterDiff);\n" +
          "        baseVectorLength = length (baseVector);\n" +
          "        baseRatio = length(vecDiff) / baseVectorLength;\n" +
          "    } else {\n" +
          "        baseVector = vec2(0.0, 0.0);\n" +
          "        baseRatio = 0.0;\n" +
          "        baseVectorLength = 0.0;\n" +
          "    }\n" +
          "\n" +
          "    for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
          "        float theta = u_angle * u_distortionProgress[i];\n" +
          "        float s = sin(theta);\n" +
          "        float c = cos(theta);\n" +
          "\n" +
          "        if ( u_totalProgress[i] < 0.45 ) {\n" +
          "            float newRatio = distRatioUpdate1(baseRatio, i);\n" +
          "            vec2 texCoords1 = baseVector;\n" +
          "            texCoords1.x *= u_aspectRatio;\n" +
          "            texCoords1 = vec2(dot(texCoords1, vec2(c, -s)), dot(texCoords1, vec2(s, c)));\n" +
          "            texCoords1.x /= u_aspectRatio;\n" +
          "            texCoords1 = texCoords1 * newRatio + u_centerCoords;\n" +
          "            color += texture2D(u_texture0, texCoords1);\n" +
          "        } else if ( u_totalProgress[i] > 0.55 ) {\n" +
          "            float newRatio = distRatioUpdate2(baseRatio, i);\n" +
          "            vec2 texCoords2 = baseVector;\n" +
          "            texCoords2.x *= u_aspectRatio;\n" +
          "            texCoords2 = vec2(dot(texCoords2, vec2(c, -s)), dot(texCoords2, vec2(s, c)));\n" +
          "            texCoords2.x /= u_aspectRatio;\n" +
          "            texCoords2 = texCoords2 * newRatio + u_centerCoords;\n" +
          "            color += texture2D(u_texture1, texCoords2);\n" +
          "        } else {\n" +
          "            float newRatio1 = distRatioUpdate1(baseRatio, i);\n" +
          "            vec2 texCoords1 = baseVector;\n" +
          "            texCoords1.x *= u_aspectRatio;\n" +
          "            texCoords1 = vec2(dot(texCoords1, vec2(c, -s)), dot(texCoords1, vec2(s, c)));\n" +
          "            texCoords1.x /= u_aspectRatio;\n" +
          "            texCoords1 = texCoords1 * newRatio1 + u_centerCoords;\n" +
          "            vec4 fadeOutColor = texture2D(u_texture0, texCoords1);\n" +
          "            float newRatio2 = distRatioUpdate2(baseRatio, i);\n" +
          "            vec2 texCoords2 = baseVector;\n" +
          "            texCoords2.x *= u_aspectRatio;\n" +
          "            texCoords2 = vec2(dot(texCoords2, vec2(c, -s)), dot(texCoords2, vec2(s, c)));\n" +
          "            texCoords2.x /= u_aspectRatio;\n" +
          "            texCoords2 = texCoords2 * newRatio2 + u_centerCoords;\n" +
          "            vec4 fadeInColor = texture2D(u_texture1, texCoords2);\n" +
          "            float ratio = ( u_totalProgress[i] - 0.45 ) / 0.1;\n" +
          "            color += fadeOutColor+(fadeInColor-fadeOutColor)*ratio;\n" +
          "        }\n" +
          "\n" +
          "    }\n" +
          "\n" +
          "    gl_FragColor = color / float(u_sampleCount);\n" +
          "}";

  public DistortionTransition_Laser(Map<String, Object> properties) {
    super(properties);
  }

  @Override
  protected void init() {
    super.init();
    m_lMaxTransitionDuration = 1200000L;
    m_easeFunction1 = new EaseFunction.CubicEaseIn();
    m_easeFunction2 = new EaseFunction.ReversedEaseFunction(new EaseFunction.CubicEaseIn());
  }

  @Override
  protected String getFragmentShaderCode() {
    return FRAGMENT_LASER;
  }

  @Override
  protected void updateDistortionParameters(float fromTime, float toTime, float dt) {

    // The shader's arrays hold 30 entries, so this count must not exceed 30. With a count of 0 the
    // loop is skipped and the rotation angle keeps its previous value.
    m_sampleCount = getSampleCount(fromTime, toTime, dt);

    // Samples fall at the end of n equal slices of the span. For example, fromTime 0.4, toTime 0.7
    // and n = 3 give 0.5, 0.6 and 0.7. Since 0.5 is not below 0.5, that first sample already uses
    // the second curve, with input 0.
    float fStep = 1.0f / m_sampleCount;
    float fProgress = fStep;

    for (int i = 0; i < m_sampleCount; i++) {
      float fTotalProgress = (toTime - fromTime) * fProgress + fromTime;
      m_TotalProgress[i] = fTotalProgress;
      float fD;
      if (fTotalProgress < 0.5) {
        // This field is overwritten on every pass, so the value left for updateUniforms belongs to
        // the last sample, which is at toTime. It is −180 while toTime is below 0.5 and 180
        // otherwise.
        m_fRotationAngle = -180.0f;
        fD = m_easeFunction1.getEasedValue(fTotalProgress * 2.0f);
      } else {
        m_fRotationAngle = 180.0f;
        fD = m_easeFunction2.getEasedValue((fTotalProgress - 0.5f) * 2.0f);
      }
      // In the shader this value p drives the radial remap. The first texture is read at baseRatio
      // × (1 + 4p), capped at 0.99. The second is read at baseRatio × (1 − 0.9p), but never below
      // p. With baseRatio 0.5 and p 0.5, the first becomes 1.5, capped to 0.99, and the second
      // becomes 0.275, raised to 0.5.
      m_DistortionProgress[i] = fD;
      fProgress += fStep;
    }
  }

  @Override
  protected void updateUniforms() {
    int iLoc = GLES20.glGetUniformLocation(mProgramObject, "u_centerCoords");
    GLRendererThread.checkGlError("glGetUniformLocation");
    GLES20.glUniform2f(iLoc, m_fCenterX, m_fCenterY);
    GLRendererThread.checkGlError("glUniform2f");

    iLoc = GLES20.glGetUniformLocation(mProgramObject, "u_angle");
    GLRendererThread.checkGlError("glGetUniformLocation");
    // At ±180 degrees u_angle is ±π, so a sample whose distortion progress is 1 turns through half
    // a circle.
    GLES20.glUniform1f(iLoc, (float) Math.toRadians(m_fRotationAngle));
    GLRendererThread.checkGlError("glUniform1f");

    iLoc = GLES20.glGetUniformLocation(mProgramObject, "u_aspectRatio");
    GLRendererThread.checkGlError("glGetUniformLocation");
    // Casting both operands makes this a float division whatever their declared type. A zero
    // height yields infinity or NaN rather than an exception.
    GLES20.glUniform1f(iLoc, (float) mViewWidth / (float) mViewHeight);
    GLRendererThread.checkGlError("glUniform2f");
  }
}
