/*
 * Renders a two-image transition as a radial distortion around a centre point, with a glow near
 * that centre. updateDistortionParameters splits the span from fromTime to toTime into samples and
 * stores each sample's overall progress and eased distortion amount. updateUniforms passes the
 * centre, and the fragment shader averages the samples into one blurred frame. Early samples read
 * the first texture, late ones read the second, and those near the middle cross-fade.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;

import com.torletro.cesar.glrenderer.GLRendererThread;

import java.util.Map;

public class DistortionTransition_Explode extends DistortionTransition_SinglePlane {

  protected float m_fCenterX = 0.5f;
  protected float m_fCenterY = 0.5f;
  /**
   * Easing for the two halves of the transition is a cubic ease-in, followed by the same curve
   * wrapped in ReversedEaseFunction. updateDistortionParameters picks one of them for each sample
   * by that sample's total progress.
   */
  protected EaseFunction m_easeFunction1;
  protected EaseFunction m_easeFunction2;

  /**
   * Each fragment takes its unit direction and distance d from the centre, and for each sample it
   * reads along that direction at a remapped distance. distUpdate1 gives s·d⁴ + s·d³ + s·d² + (1 −
   * 3s)·d with s = 0.5·progress, clamped at 0. distUpdate2 gives the same with s = −0.6·progress
   * and no clamp. Both keep d = 0 and d = 1 fixed. A total progress between 0.45 and 0.55 mixes
   * the textures by (t − 0.45)/0.1, so 0.5 gives an even mix.
   */
  protected static final String FRAGMENT_EXPLODE =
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
          "\n" +
          "#ifndef _REVERS_UPDATE_FUNCTION\n" +
          "float distUpdate1(float dist, float progress) {\n" +
          "#else\n" +
          "float distUpdate2(float dist, float progress) {\n" +
          "#endif\n" +
          "    float scale = progress * 0.5;\n" +
          "    float scale2 = 1.0 - scale - scale - scale;\n" +
          "    float Dist1 = scale * dist;\n" +
          "    float Dist2 = ( Dist1 + scale ) * dist;\n" +
          "    float Dist3 = ( Dist2 + scale ) * dist;\n" +
          "    return max((( Dist3 + scale2 ) * dist), 0.0);\n" +
          "}\n" +
          " \n" +
          "#ifndef _REVERS_UPDATE_FUNCTION\n" +
          "float distUpdate2(float dist, float progress) {\n" +
          "#else\n" +
          "float distUpdate1(float dist, float progress) {\n" +
          "#endif\n" +
          "    float scale = progress * -0.6;\n" +
          "    float scale2 = 1.0 - scale - scale - scale;\n" +
          "    float Dist1 = scale * dist;\n" +
          "    float Dist2 = ( Dist1 + scale ) * dist;\n" +
          "    float Dist3 = ( Dist2 + scale ) * dist;\n" +
          "    return (( Dist3 + scale2 ) * dist);\n" +
          "}\n" +
          " \n" +
          "void main(){\n" +
          "    vec4 color = vec4(0.0);\n" +
          "\n" +
          "    vec2 vecDiff = ( v_texCoords - u_centerCoords ); \n" +
          "    float distDiff = length(vecDiff);\n" +
          "    vec2 baseVector;\n" +
          "    if (distDiff > 0.0) {\n" +
          "        baseVector = vecDiff / distDiff;\n" +
          "    } else {\n" +
          "        baseVector = vec2(0.0, 0.0);\n" +
          "    }\n" +
          "\n" +
          "    for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
          "        if ( u_totalProgress[i] < 0.45 ) {\n" +
          "            float newDist = distUpdate1(distDiff, u_distortionProgress[i]);\n" +
          "            vec2 texCoords1 = baseVector * newDist + u_centerCoords;\n" +
          "            color += texture2D(u_texture0, texCoords1);\n" +
          "        } else if ( u_totalProgress[i] > 0.55 ) {\n" +
          "            float newDist = distUpdate2(distDiff, u_distortionProgress[i]);\n" +
          "            vec2 texCoords2 = baseVector * newDist + u_centerCoords;\n" +
          "            color += texture2D(u_texture1, texCoords2);\n" +
          "        } else {\n" +
          "            float newDist1 = distUpdate1(distDiff, u_distortionProgress[i]);\n" +
          "            vec2 texCoords1 = baseVector * newDist1 + u_centerCoords;\n" +
          "            vec4 fadeOutColor = texture2D(u_texture0, texCoords1);\n" +
          "            float newDist2 = distUpdate2(distDiff, u_distortionProgress[i]);\n" +
          "            vec2 texCoords2 = baseVector * newDist2 + u_centerCoords;\n" +
          "            vec4 fadeInColor = texture2D(u_texture1, texCoords2);\n" +
          "            float ratio = ( u_totalProgress[i] - 0.45 ) / 0.1;\n" +
          "            color += fadeOutColor+(fadeInColor-fadeOutColor)*ratio;\n" +
          "        }\n" +
          "\n" +
          "    }\n" +
          "\n" +
          "    color /= float(u_sampleCount);\n" +
          "    gl_FragColor.a = 1.0;\n" +
          "    float distanceRatio = max(0.0,  (1.0 - distDiff) * 1.2);\n" +
          "    float tempRatio = min(1.0, u_distortionProgress[0] * distanceRatio);\n" +
          "    float colorR = min(1.0, 2.0*distanceRatio);\n" +
          "    float colorG = min(1.0, 1.5*distanceRatio);\n" +
          "    float colorB = min(1.0, 1.2*distanceRatio);\n" +
          "    gl_FragColor.r = color.r + ( colorR - color.r ) * tempRatio;\n" +
          "    gl_FragColor.g = color.g + ( colorG - color.g ) * tempRatio;\n" +
          "    gl_FragColor.b = color.b + ( colorB - color.b ) * tempRatio;\n" +
          "}";

  public DistortionTransition_Explode(Map<String, Object> properties) {
    super(properties);
  }

  @Override
  protected void init() {
    super.init();

    m_lMaxTransitionDuration = 800000L;
    m_easeFunction1 = new EaseFunction.CubicEaseIn();
    m_easeFunction2 = new EaseFunction.ReversedEaseFunction(new EaseFunction.CubicEaseIn());
  }

  @Override
  protected String getFragmentShaderCode() {
    return FRAGMENT_EXPLODE;
  }

  @Override
  protected void updateDistortionParameters(float fromTime, float toTime, float dt) {

    // The shader's progress arrays hold 30 entries, so this count must not exceed 30. With a count
    // of 0 the loop below does not run.
    m_sampleCount = getSampleCount(fromTime, toTime, dt);

    // Samples sit at the end of n equal slices of the span, so the last one lands exactly on
    // toTime. For example, fromTime 0.2, toTime 0.4 and n = 4 give 0.25, 0.3, 0.35 and 0.4.
    float fStep = 1.0f / m_sampleCount;
    float fProgress = fStep;

    for (int i = 0; i < m_sampleCount; i++) {
      float fTotalProgress = (toTime - fromTime) * fProgress + fromTime;
      m_TotalProgress[i] = fTotalProgress;
      float fD;
      // Each half is stretched to 0..1 before easing, so total progress 0.3 feeds 0.6 to the first
      // curve and 0.8 feeds 0.6 to the second.
      if (fTotalProgress < 0.5) {
        fD = m_easeFunction1.getEasedValue(fTotalProgress * 2.0f);
      } else {
        fD = m_easeFunction2.getEasedValue((fTotalProgress - 0.5f) * 2.0f);
      }
      m_DistortionProgress[i] = fD;
      fProgress += fStep;
    }
  }

  @Override
  protected void updateUniforms() {
    // The shader also uses distance from this centre for a glow. With w = max(0, 1.2·(1 −
    // distance)), it blends the averaged colour towards (min(1, 2w), min(1, 1.5w), min(1, 1.2w))
    // by min(1, w × the first sample's distortion progress), and it forces alpha to 1. At distance
    // 0.5, w is 0.6 and the target is (1, 0.9, 0.72); a progress of 0.5 then gives a blend factor
    // of 0.3.
    int iLoc = GLES20.glGetUniformLocation(mProgramObject, "u_centerCoords");
    GLRendererThread.checkGlError("glGetUniformLocation");
    GLES20.glUniform2f(iLoc, m_fCenterX, m_fCenterY);
    GLRendererThread.checkGlError("glUniform2f");
  }
}
