/*
 * Holds the settings for a stabilization pass as an Effect and supplies fixed shaders for drawing
 * it. The constructor stores the data file name, cut level, maximum angle, cut time warp and
 * compare mode. The setters can later change all of these except the file name and the time warp.
 * Both shader getters ignore their argument and always return the constants here, and getMediaTime
 * maps a time through the stored TimeWarp.
 */
package com.torletro.stabilizer;

import cesar.params.Effect;

import app.media4.TimeWarp;

public class StabilizerGLFX extends Effect {
    protected String mStabilizerDataFileName;
    protected int mCutLevel;
    protected float mMaxAngle;
    protected TimeWarp mCutTimewarp;
    protected boolean mCompareMode;
    /**
     * Stays at -1 until setLastSampleTime is called.
     */
    protected long mLastSampleTime = -1;

    /**
     * Transforms each vertex by projection * view * model, applied right to left, and passes the
     * texture coordinate through unchanged.
     */
    protected final static String VERTEX_Stabilizer = "precision highp float;" +
                    "\nattribute vec4 a_position;" +
                    "\nattribute vec2 a_texCoords;" +
                    "\nuniform mat4 u_MMatrix;" +
                    "\nuniform mat4 u_VMatrix;" +
                    "\nuniform mat4 u_PMatrix;" +
                    "\nvarying vec2 v_texCoords;\n" +
                    "\nvoid main()\n{\n" +
                    "\tgl_Position = u_PMatrix * u_VMatrix * u_MMatrix * a_position;\n" +
                    "\tv_texCoords = a_texCoords;\n}"
            ;
    /**
     * Samples u_texture0 as an external OES texture when INPUT_IS_OES_TEXTURE is defined and as a
     * plain 2D texture otherwise, then writes the sample out with no colour change.
     */
    protected static final String FRAGMENT_Stabilizer =
            "#ifdef INPUT_IS_OES_TEXTURE \n"
           + "#extension GL_OES_EGL_image_external : require\n"
           + "uniform samplerExternalOES u_texture0;\n"
           + "#else \n"
           + "uniform sampler2D u_texture0;\n"
           + "#endif \n"
                    + "\nprecision highp float;"
                    + "\nvarying vec2 v_texCoords;\n"
                    + "\nvoid main(void)\n{\n"
                    + "\t// Return order -- float4(B, G, R, A)\n"
                    + "\t// f4.x = R , f4.y = G , f4.z = B , f4.w = A\n"
                    + "\n"
                    + "\tgl_FragColor = texture2D(u_texture0, v_texCoords);\n}";

    public StabilizerGLFX(String StabilizerData, int cutLevel, float maxAngle, TimeWarp cutTimewarp, boolean compareMode)
    {
        super("StabilizerGLFX", "0", "private_", null, null, null, null, null, null, null, false);
        mStabilizerDataFileName = StabilizerData;
        mCutLevel = cutLevel;
        mMaxAngle = maxAngle;
        mCutTimewarp = cutTimewarp;
        mCompareMode = compareMode;
    }

    @Override
    public String getFragmentShaderCode(String code) {
        return FRAGMENT_Stabilizer;
    }

    public long getLastSampleTime() {
        return mLastSampleTime;
    }

    public String getLocalizedName() {
        return "StabilizerGLFX";
    }

    /**
     * Delegates to the TimeWarp given to the constructor and hands the argument over as is.
     */
    public long getMediaTime(long currentMode) {
        return mCutTimewarp.getMediaTime(currentMode);
    }

    public boolean getStabilizationCompareMode() {
        return mCompareMode;
    }

    public int getStabilizationCutLevel() {
        return mCutLevel;
    }

    public float getStabilizationMaxAngle() {
        return mMaxAngle;
    }
    public String getStrbilizationDataFileName() {
        return mStabilizerDataFileName;
    }
    @Override
    public String getVertexShaderCode(String code) {
        return VERTEX_Stabilizer;
    }

    public void setLastSampleTime(long sampleTime) {
        mLastSampleTime = sampleTime;
    }

    public void setStabilizationCompareMode(boolean compareMode) {
        mCompareMode = compareMode;
    }

    public void setStabilizationCutLevel(int cutLevel) {
        mCutLevel = cutLevel;
    }

    public void setStabilizationMaxAngle(float maxAngle) {
        mMaxAngle = maxAngle;
    }
}
