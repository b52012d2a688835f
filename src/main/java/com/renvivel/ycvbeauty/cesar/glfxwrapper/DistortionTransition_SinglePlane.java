/*
 * Draws a two-input transition on one cropped, rotated plane; a subclass supplies the fragment
 * shader and fills the per-sample progress arrays. prepare runs once per frame. It maps the frame
 * time to a 0..1 progress over an effect window, which is widened by the progress offset and range
 * and capped by m_lMaxTransitionDuration. It then passes the span this frame covers to
 * updateDistortionParameters. drawRenderObj binds the target, textures and matrices, uploads the
 * first m_sampleCount entries of both arrays, calls updateUniforms and draws, so prepare must run
 * first.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.util.Log;

import app.log.ValueDefaults;

import cesar.params.FloatParam;
import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;
import com.torletro.cesar.glrenderer.GLRenderObj;

import java.util.Locale;
import java.util.Map;

public abstract class DistortionTransition_SinglePlane extends GLRenderHandler {

    protected float m_fProgress;
    /**
     * Cap on the length of the whole 0..1 transition, in the same microsecond units as the
     * glfxInfo times; prepare ignores any value of 0 or less.
     */
    protected long m_lMaxTransitionDuration = -1; // no limit
    /**
     * Progress at the previous frame's time, clamped at 0; it is set only by prepare.
     */
    private float m_fStartProgress;
    /**
     * Set by each prepare call; before the first prepare it is 0, so getSampleCount then returns
     * 1.
     */
    private int mMaxSampleCount;
    /**
     * Count of valid leading entries in both progress arrays, and the element count drawRenderObj
     * uploads, so it must not exceed their length.
     */
    protected int m_sampleCount;
    protected int mTextureWrapMode = GLES20.GL_MIRRORED_REPEAT;
    /**
     * Sized to the production maximum, the same length the Sink shader declares; with the default
     * getMaxSampleCount no sample count exceeds it.
     */
    protected float[] m_DistortionProgress = new float[_MAX_SAMPLE_COUNT_FOR_PRODUCTION];
    protected float[] m_TotalProgress = new float[_MAX_SAMPLE_COUNT_FOR_PRODUCTION];

    private static final boolean DEBUG_LOG = false;
    private static final String TAG = DistortionTransition_SinglePlane.class.getSimpleName();

    protected static final int _MAX_SAMPLE_COUNT_FOR_PRODUCTION = 30;
    protected static final int _MAX_SAMPLE_COUNT_FOR_PREVIEW = 10;

    private static final String COMMON_VERTEX =
            "attribute vec4 a_position;\n"
            + "attribute vec2 a_texCoords;\n"
            + "uniform mat4 u_MMatrix;\n"
            + "uniform mat4 u_VMatrix;\n"
            + "uniform mat4 u_PMatrix;\n"
            + "varying vec2 v_texCoords;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = u_PMatrix * u_VMatrix * u_MMatrix * a_position;\n"
            + "    v_texCoords = a_texCoords;\n"
            + "}";

    public DistortionTransition_SinglePlane(Map<String, Object> glfx) {
        super(glfx);
        mGLShapeList.add(new Plane.ShapeBuilder().setCrop(
                mGLFX.getParameter("cropLeft"),
                mGLFX.getParameter("cropTop"),
                mGLFX.getParameter("cropWidth"),
                mGLFX.getParameter("cropHeight"))
                .setRotate(mGLFX.getParameter("rotateAngleX"),
                mGLFX.getParameter("rotateAngleY"),
                mGLFX.getParameter("rotateAngleZ"))
                .build()
        ); // create render shape attached to handler, including crop and rotation

        // init() is overridable and runs inside this constructor, before a subclass's own field
        // initializers; a field it assigns that also has an initializer is reset afterwards.
        init();
    }

    protected abstract String getFragmentShaderCode();
    protected abstract void updateDistortionParameters(float fProgressStart, float fProgress, float fProgressStep);

    protected void init() {
        mTextureWrapMode = GLES20.GL_MIRRORED_REPEAT; // CLAMP / REPEAT / MIRRORED_REPEAT
    }

    protected void initGLResources() {
    }

    protected void releaseGLResources() {
    }

    /**
     * The result caps getSampleCount: 30 samples per frame for production, 10 for preview.
     */
    protected int getMaxSampleCount(boolean bIsProduction) {
        return ((bIsProduction) ? _MAX_SAMPLE_COUNT_FOR_PRODUCTION : _MAX_SAMPLE_COUNT_FOR_PREVIEW);
    }

    /**
     * With a maximum of 30, a full frame whose span equals fProgressStep gives 30. A first frame
     * clamped at 0 that covers 0.02 of a 0.05 step gives (int)(30*0.4+0.5) = 12. A zero span,
     * before or after the window, gives 0, which is raised to 1.
     */
    public int getSampleCount(final float fProgressStart, float fProgress, float fProgressStep) {
        int sampleCount;
        // rounded share of the maximum sample count covered by this frame
        sampleCount = (int) (mMaxSampleCount * (fProgress - fProgressStart) /
                      fProgressStep + 0.5f);
        if (sampleCount > mMaxSampleCount) {
            sampleCount = mMaxSampleCount;
        } else if (sampleCount < 1) {
            sampleCount = 1;
        }

        return sampleCount;
    }

    public String getVertexShaderCode() {
        return COMMON_VERTEX;
    }

    /**
     * Called by drawRenderObj with the program current, after the built-in uniforms and before the
     * shapes are drawn; subclasses set their extra uniforms here.
     */
    protected void updateUniforms() { }

    @Override
    public int loadFragmentShader(final String shaderName, String shaderSource) {
        // The define is appended after the caller's source but ahead of the subclass code, so that
        // code can test INPUT_IS_OES_TEXTURE.
        final boolean bLoadingOesTexture = mExternalOESTexure;

        if (bLoadingOesTexture) {
            // modify fragment shader
            shaderSource += "#define INPUT_IS_OES_TEXTURE \n";
        }

        shaderSource += getFragmentShaderCode();

        int pidFragment = loadShader(GLES20.GL_FRAGMENT_SHADER, shaderSource);

        if (pidFragment == 0) {
            Log.e(TAG, "loadShaderAndLinkProgram: invalid fragmentShader");
            return 0;
        }

        return pidFragment;
    }

    @Override
    public int loadVertexShader(String shaderName, String shaderSource) {
        // The shared vertex shader declares u_MMatrix, u_VMatrix and u_PMatrix, but drawRenderObj
        // sets only the last two itself.
        shaderSource += getVertexShaderCode();

        int pidVertex = loadShader(GLES20.GL_VERTEX_SHADER, shaderSource);

        if (pidVertex == 0) {
            debugError("loadShaderAndLinkProgram: invalid vertexShaders");
            return 0;
        }

        return pidVertex;
    }

    @Override
    public void init(final Map<String, Object> initParams) {
        // initGLResources and releaseGLResources are empty here; subclasses override them to
        // create and free their own GL objects.
        super.init(initParams);

        // initial GL resources
        initGLResources();
    }

    @Override
    public void prepare(Map<String, Object> glfxInfo) {
        super.prepare(glfxInfo);
        long lEffectStartTime = ValueDefaults.longOrDefault((Long) glfxInfo.get("startTime"));
        long endTime = ValueDefaults.longOrDefault((Long) glfxInfo.get("endTime"));
        long time = ValueDefaults.longOrDefault((Long) glfxInfo.get("timeUs"));
        long lFrameDuration = ValueDefaults.longOrDefault((Long) glfxInfo.get("frameDurationUs"));

        float fProgressStart = ValueDefaults.floatOrDefault((Float) glfxInfo.get("progressStart"));
        float fProgressEnd = ValueDefaults.floatOrDefault((Float) glfxInfo.get("progressEnd"));

        boolean bIsProduction = ValueDefaults.booleanOrDefault((Boolean) glfxInfo.get("isProduction"));
        mMaxSampleCount = getMaxSampleCount(bIsProduction);

        // When the effect has a percentage parameter, its offset and range replace the
        // progressStart and progressEnd values from glfxInfo.
        FloatParam paramProgress = (FloatParam) mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
        if (paramProgress != null) {
            fProgressStart = paramProgress.getOffset();
            fProgressEnd = fProgressStart + paramProgress.getRange();
        }

        long totalDuration = endTime - lEffectStartTime;
        float fRange = fProgressEnd - fProgressStart;
        // Widens the window so the clip covers only [fProgressStart, fProgressEnd] of the
        // transition. For example, a window of 0..1,000,000 with progress 0.2..0.6 becomes
        // -500,000..2,000,000, so time 0 maps to 500,000/2,500,000 = 0.2.
        if (fRange > 0) {
            lEffectStartTime = (long) (lEffectStartTime - totalDuration * fProgressStart / fRange);
            endTime = (long) (endTime + totalDuration * (1.0f - fProgressEnd) / fRange);
        }

        totalDuration = endTime - lEffectStartTime;
        // Trims an over-long window equally at both ends around its midpoint. Capping 2,500,000 at
        // 800,000 moves the start by 850,000.
        if (m_lMaxTransitionDuration > 0) {
            if (totalDuration > m_lMaxTransitionDuration) {
                long extraDuration = totalDuration - m_lMaxTransitionDuration;
                lEffectStartTime = lEffectStartTime + extraDuration / 2;
                endTime = lEffectStartTime + m_lMaxTransitionDuration;
                totalDuration = endTime - lEffectStartTime;
            }
        }

        float fFrameStep = (float) lFrameDuration / (float) totalDuration;

        // Outside the window, start and current progress are equal, so getSampleCount sees a zero
        // span.
        if (time < lEffectStartTime) {
            m_fStartProgress = 0.0f;
            m_fProgress = 0.0f;
        } else if (time > endTime) {
            m_fStartProgress = 1.0f;
            m_fProgress = 1.0f;
        } else {
            m_fProgress = (float) (time - lEffectStartTime) / totalDuration;
            // The samples are spread over the interval since the previous frame, clamped so the
            // first frames stay at or above 0.
            m_fStartProgress = m_fProgress - fFrameStep;
            if (m_fStartProgress < 0.0f) {
                m_fStartProgress = 0.0f;
            }
        }

        updateDistortionParameters(m_fStartProgress, m_fProgress, fFrameStep);
    }

    @Override
    public void release() {
        super.release();
        releaseGLResources();
    }

    @Override
    public void drawRenderObj(final Map<String, Object> renderObj) {
        boolean bRenderToFBO = ValueDefaults.booleanOrDefault((Boolean) renderObj.get("renderToFBO"));
        String oesNames[] = (String[]) renderObj.get("oesNameList");
        int oesTexIDs[] = (int[]) renderObj.get("oesTexIDList");
        String fboNames[] = (String[]) renderObj.get("fboNameList");
        int fboTexIDs[] = (int[]) renderObj.get("fboTexIDList");
        float[] projectionMatrix = (float[]) renderObj.get("projectionMatrix");
        float[] viewMatrix = (float[]) renderObj.get("viewMatrix");
        String renderMode = (String) renderObj.get("renderMode");

        if (mProgramObject == -1) {
            return;
        }

        // bind FBO
        if (GLRenderObj.RenderTarget.RENDER_TO_FBO.toString().equals(renderMode)) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            // set clear color to black
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString().equals(renderMode)) {
            bindPrimaryFramebuffer();
            GLRendererThread.checkGlError("glBindFramebuffer:0");
        }

        GLRendererThread.setRenderState(0);

        GLES20.glUseProgram(mProgramObject); // set as current program
        GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

        //set each parameter.
        for (TextureBase texBase : mHandlerMap.keySet()) {
            texBase.bind(mProgramObject);
            GLRendererThread.checkGlError("Handler doWork");
        }

        // bind OES texture
        if (oesNames != null && oesTexIDs != null) {
            for (int index = 0; index < oesNames.length && index < oesTexIDs.length; index++) {
                attachOESTex(mProgramObject, oesNames[index], oesTexIDs[index]);
                // The wrap mode goes to the GL_TEXTURE_2D binding that is current after each
                // attach call. Names and ids pair by index, and any extra entries in the longer
                // array are skipped.
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, mTextureWrapMode);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, mTextureWrapMode);
            }
        }
        // bind 2D texture
        if (fboNames != null && fboTexIDs != null) {
            for (int index = 0; index < fboNames.length && index < fboTexIDs.length; index++) {
                attach2DTex(mProgramObject, fboNames[index], fboTexIDs[index]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, mTextureWrapMode);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, mTextureWrapMode);
            }
        }

        //set pMatrix
        int uniformPMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(uniformPMatrix, 1, false, projectionMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        //set vMatrix
        int uniformVMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(uniformVMatrix, 1, false, viewMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        //set sample count
        int uniformSampleCount = GLES20.glGetUniformLocation(mProgramObject, "u_sampleCount");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1i(uniformSampleCount, m_sampleCount);
        GLRendererThread.checkGlError("glUniform1i");

        //set timing params
        int uniformTotalProgress = GLES20.glGetUniformLocation(mProgramObject, "u_totalProgress");
        GLRendererThread.checkGlError("glGetUniformLocation");
        // Only the first m_sampleCount values are sent, matching the shader loop bound
        // u_sampleCount.
        GLES20.glUniform1fv(uniformTotalProgress, m_sampleCount, m_TotalProgress, 0);
        GLRendererThread.checkGlError("glUniform1fv");

        int uniformDistortionProgress = GLES20.glGetUniformLocation(mProgramObject, "u_distortionProgress");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1fv(uniformDistortionProgress, m_sampleCount, m_DistortionProgress, 0);
        GLRendererThread.checkGlError("glUniform1fv");

        //set custom uniforms
        updateUniforms();

        // draw shapes
        for (final QuadRenderer shape : mGLShapeList) {
            shape.draw(mProgramObject, bRenderToFBO);
            GLRendererThread.checkGlError("draw shape:");
        }
    }

    public static void debugLog(final String fmt, final Object... args) {
    }

    public static void debugError(final String fmt, final Object... args) {
        // Formats with Locale.US so numbers in the message do not depend on the device locale.
        Log.e(TAG, String.format(Locale.US, fmt, args));
    }
}
