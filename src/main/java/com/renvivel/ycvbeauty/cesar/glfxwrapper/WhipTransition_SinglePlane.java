/*
 * Renders a two-texture transition on one rectangular plane and fakes motion blur by averaging
 * several shifted texture reads per pixel. prepare turns the clip's start, end and current time
 * into a progress value and a one-frame progress window, then hands that window to the subclass's
 * updateMotionParameters. That method fills m_sampleCount and the six per-sample affine arrays.
 * drawRenderObj must run after prepare: it binds the target, textures and matrices, uploads
 * progress, the sample count and those arrays, calls the updateUniforms hook, and draws the plane.
 * Subclasses supply the fragment shader, which is compiled after any prefix passed in and an
 * optional OES define.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import app.log.ValueDefaults;

import android.opengl.GLES20;
import android.util.Log;

import cesar.params.FloatParam;
import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;
import com.torletro.cesar.glrenderer.GLRenderObj.RenderTarget;

import java.util.Locale;
import java.util.Map;

/**
 * The base of whip transition effects which require only 1 rectangular plane.
 */
public abstract class WhipTransition_SinglePlane extends GLRenderHandler {

    private final static String TAG = WhipTransition_SinglePlane.class.getSimpleName();
    private final static boolean DEBUG_LOG = false;

    /**
     * Preview and production caps on samples per pixel. The production value also sizes the six
     * arrays below, which must match the 30-entry uniform arrays that the fragment shaders
     * declare.
     */
    private final static int _MAX_SAMPLE_COUNT_FOR_PREVIEW = 10;
    private final static int _MAX_SAMPLE_COUNT_FOR_PRODUCTION = 30;

    protected float m_fProgress;

    /**
     * Number of leading entries in each array below that are valid for the current frame; the
     * subclasses shown set it through getSampleCount, so it lies between 1 and mMaxSampleCount.
     */
    protected int m_sampleCount;
    /**
     * Per-sample affine rows: for sample i the shader computes x' = X_Scale*x + X_Skew*y +
     * X_Translate and y' = Y_Skew*x + Y_Scale*y + Y_Translate.
     */
    protected float[] m_X_Scale = new float[_MAX_SAMPLE_COUNT_FOR_PRODUCTION];
    protected float[] m_X_Skew = new float[_MAX_SAMPLE_COUNT_FOR_PRODUCTION];
    protected float[] m_X_Translate = new float[_MAX_SAMPLE_COUNT_FOR_PRODUCTION];
    protected float[] m_Y_Skew = new float[_MAX_SAMPLE_COUNT_FOR_PRODUCTION];
    protected float[] m_Y_Scale = new float[_MAX_SAMPLE_COUNT_FOR_PRODUCTION];
    protected float[] m_Y_Translate = new float[_MAX_SAMPLE_COUNT_FOR_PRODUCTION];
    /**
     * GL wrap mode set on each attached input texture; the base init chooses mirrored repeat.
     */
    protected int mTextureWrapMode;
    /**
     * Lower end of the current frame's progress window: one frame step below m_fProgress, but not
     * below 0.
     */
    private float m_fStartProgress;
    /**
     * Maximum transition duration in microsecond.
     */
    protected long m_lMaxTransitionDuration = -1;
    /**
     * Per-pixel sample cap, picked in prepare from the isProduction flag; it stays at the preview
     * cap until then.
     */
    private int mMaxSampleCount = _MAX_SAMPLE_COUNT_FOR_PREVIEW;

    /**
     * Passes texture coordinates through unchanged; all per-sample shifting happens in the
     * fragment shader.
     */
    private final static String COMMON_VERTEX =
            "attribute vec4 a_position;\n" +
                    "attribute vec2 a_texCoords;\n" +
                    "uniform mat4 u_MMatrix;\n" +
                    "uniform mat4 u_VMatrix;\n" +
                    "uniform mat4 u_PMatrix;\n" +
                    "varying vec2 v_texCoords;\n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = u_PMatrix * u_VMatrix * u_MMatrix * a_position;\n" +
                    "    v_texCoords = a_texCoords;\n" +
                    "}";


    /**
     * Builds one plane from the crop and rotation parameters, then calls the overridable init, so
     * a subclass's init runs before that subclass's constructor body and field initializers.
     */
    public WhipTransition_SinglePlane(Map<String, Object> fx) {
        super(fx);

        QuadRenderer shape = (new Plane.ShapeBuilder())
                .setCrop(mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight"))
                .setRotateAngle(mGLFX.getParameter("rotateAngleX"),
                        mGLFX.getParameter("rotateAngleY"),
                        mGLFX.getParameter("rotateAngleZ"))
                .build();
        this.mGLShapeList.add(shape);
        init();
    }

    public static void debugLog(String tag, Object... args) {
    }

    public static void debugError(String tag, Object... args) {
        // The tag argument is used as the format string for args, and the message is logged under
        // this class's tag.
        Log.e(TAG, String.format(Locale.US, tag, args));
    }

    @Override
    public void drawRenderObj(Map<String, Object> param) {
        final boolean renderToFBO = ValueDefaults.booleanOrDefault((Boolean) param.get("renderToFBO"));
        final String[] oesNameList = (String[]) param.get("oesNameList");
        final int[] oesTexIDList = (int[]) param.get("oesTexIDList");
        final String[] fboNameList = (String[]) param.get("fboNameList");
        final int[] fboTexIDList = (int[]) param.get("fboTexIDList");
        final float[] projectionMatrix = (float[]) param.get("projectionMatrix");
        final float[] viewMatrix = (float[]) param.get("viewMatrix");
        final String renderMode = (String) param.get("renderMode");

        // A program id of -1 skips all binding and drawing.
        if (mProgramObject != -1)
        {
            // Set target: FBO
            if (RenderTarget.RENDER_TO_FBO.toString().equals(renderMode))
            {
                // Clearing to opaque black leaves any area the plane does not cover black, not
                // holding earlier FBO content.
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
            // Set target: SCREEN
            else if (RenderTarget.RENDER_TO_SCREEN.toString().equals(renderMode))
            {
                bindPrimaryFramebuffer();
                GLRendererThread.checkGlError("glBindFramebuffer:0");
            }
            GLRendererThread.setRenderState(0);

            // Set the program
            GLES20.glUseProgram(mProgramObject);
            GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

            //**** Set Inputs ****//
            //// Set parameter of handler
            for (TextureBase handler : mHandlerMap.keySet())
            {
                handler.bind(mProgramObject);
                GLRendererThread.checkGlError("Handler doWork");
            }

            //// Set OES-Texture
            if (oesNameList != null && oesTexIDList != null)
            {
                // Only index pairs present in both lists are attached; extra names or IDs are
                // ignored.
                for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++)
                {
                    attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);

                    // The wrap mode is applied after each attach, on the GL_TEXTURE_2D target.
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, mTextureWrapMode);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, mTextureWrapMode);
                }
            }

            //// Set FBO-Texture
            if (fboNameList != null && fboTexIDList != null)
            {
                for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++)
                {
                    attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);

                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, mTextureWrapMode);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, mTextureWrapMode);
                }
            }

            // Set projection matrix
            int matrixHandlerID = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(matrixHandlerID, 1, false, projectionMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            // Set view matrix
            matrixHandlerID = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(matrixHandlerID, 1, false, viewMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            int fProgressHandler = GLES20.glGetUniformLocation(mProgramObject, "fProgress");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniform1f(fProgressHandler, m_fProgress);
            GLRendererThread.checkGlError("glUniform1f");

            int sampleCountHandler = GLES20.glGetUniformLocation(mProgramObject, "u_sampleCount");
            GLRendererThread.checkGlError("glGetUniformLocation");
            // The shader loops this many times and divides the sum by it, so it must equal the
            // count of array entries uploaded below.
            GLES20.glUniform1i(sampleCountHandler, m_sampleCount);
            GLRendererThread.checkGlError("glUniform1i");

            int x_Scale_Handler = GLES20.glGetUniformLocation(mProgramObject, "u_X_Scale");
            GLRendererThread.checkGlError("glGetUniformLocation");
            // Only the first m_sampleCount entries are sent, so values left past that index from
            // earlier frames never reach the shader.
            GLES20.glUniform1fv(x_Scale_Handler, m_sampleCount, m_X_Scale, 0);
            GLRendererThread.checkGlError("glUniform1fv");

            int x_Skew_Handler = GLES20.glGetUniformLocation(mProgramObject, "u_X_Skew");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniform1fv(x_Skew_Handler, m_sampleCount, m_X_Skew, 0);
            GLRendererThread.checkGlError("glUniform1fv");

            int x_Translate_Handler = GLES20.glGetUniformLocation(mProgramObject, "u_X_Translate");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniform1fv(x_Translate_Handler, m_sampleCount, m_X_Translate, 0);
            GLRendererThread.checkGlError("glUniform1fv");

            int y_Skew_Handler = GLES20.glGetUniformLocation(mProgramObject, "u_Y_Skew");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniform1fv(y_Skew_Handler, m_sampleCount, m_Y_Skew, 0);
            GLRendererThread.checkGlError("glUniform1fv");

            int y_Scale_Handler = GLES20.glGetUniformLocation(mProgramObject, "u_Y_Scale");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniform1fv(y_Scale_Handler, m_sampleCount, m_Y_Scale, 0);
            GLRendererThread.checkGlError("glUniform1fv");

            int y_Translate_Handler = GLES20.glGetUniformLocation(mProgramObject, "u_Y_Translate");
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniform1fv(y_Translate_Handler, m_sampleCount, m_Y_Translate, 0);
            GLRendererThread.checkGlError("glUniform1fv");

            // Hook for extra subclass uniforms; it runs while the program is in use and before the
            // draw.
            updateUniforms();

            // Draw each plane.
            for (QuadRenderer shape : mGLShapeList)
            {
                shape.draw(mProgramObject, renderToFBO);
                GLRendererThread.checkGlError("draw shape:");
            }
        }
    }

    public int getMaxSampleCount(boolean isProduction) {
        return isProduction ? _MAX_SAMPLE_COUNT_FOR_PRODUCTION : _MAX_SAMPLE_COUNT_FOR_PREVIEW;
    }

    /**
     * mMaxSampleCount must already be set by prepare, because the result is scaled and clamped by
     * it.
     */
    public int getSampleCount(float progressStart, float progressEnd, float timeStepInProgress) {
        // Scale the sample count by the progress span relative to one frame step.
        int sampleCount = (int) (mMaxSampleCount * (progressEnd - progressStart) / timeStepInProgress + 0.5f);
        // Rounded to nearest by the +0.5 before truncation. Example with a cap of 10: a full frame
        // window (span equal to the step) gives 10.5, so 10. A window clipped to 0.4 of a step
        // gives 4.5, so 4.
        if (sampleCount > mMaxSampleCount) {
            sampleCount = mMaxSampleCount;
        }
        // A zero span, as before start or after end, gives (int)0.5 = 0 and is raised to 1, so the
        // shader samples at least once. A zero step makes the quotient infinite, and it falls to
        // the cap.
        if (sampleCount < 1) {
            sampleCount = 1;
        }
        return sampleCount;
    }

    public String getVertexShaderCode() {
        return COMMON_VERTEX;
    }

    /**
     * Runs from the base constructor; overriding classes also set their duration cap and ease
     * function here.
     */
    protected void init() {
        mTextureWrapMode = GLES20.GL_MIRRORED_REPEAT;
    }


    /**
     * Must return GLSL that declares the uniforms drawRenderObj uploads, with array sizes large
     * enough for the production sample cap.
     */
    protected abstract String getFragmentShaderCode();

    @Override
    public int loadFragmentShader(String tag, String shader) {
        // The define goes between the caller's prefix and the subclass shader, so shader text
        // after it sees the macro.
        if (mExternalOESTexure) {
            shader = shader + "#define INPUT_IS_OES_TEXTURE \n";
        }
        int compileStatus = loadShader(GLES20.GL_FRAGMENT_SHADER, shader + getFragmentShaderCode());
        // 0 signals a failed compile and is returned as 0.
        if (compileStatus == 0) {
            Log.e(TAG, "loadShaderAndLinkProgram: invalid fragmentShader");
            return 0;
        }
        return compileStatus;
    }

    @Override
    public int loadVertexShader(String tag, String shader) {
        int compileStatus = loadShader(GLES20.GL_VERTEX_SHADER, shader + getVertexShaderCode());
        if (compileStatus == 0) {
            debugError("loadShaderAndLinkProgram: invalid vertexShaders");
            return 0;
        }
        return compileStatus;
    }

    @Override
    public void prepare(Map<String, Object> param) {
        super.prepare(param);
        final long transitionStartTime = ValueDefaults.longOrDefault((Long) param.get("startTime"));
        final long transitionEndTime = ValueDefaults.longOrDefault((Long) param.get("endTime"));
        final long presentationTimeUs = ValueDefaults.longOrDefault((Long) param.get("timeUs"));
        final long frameDurationUs = ValueDefaults.longOrDefault((Long) param.get("frameDurationUs"));
        final float progressStart = ValueDefaults.floatOrDefault((Float) param.get("progressStart"));
        final float progressEnd = ValueDefaults.floatOrDefault((Float) param.get("progressEnd"));
        final boolean isProduction = ValueDefaults.booleanOrDefault((Boolean) param.get("isProduction"));
        // Set first, because updateMotionParameters, called at the end, reads it through
        // getSampleCount.
        mMaxSampleCount = getMaxSampleCount(isProduction);

        // The transition duration is derived from the "PERCENTAGE" parameter
        // when it is present.
        final FloatParam percentageParam = (FloatParam) mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
        long startTime = transitionStartTime;
        long endTime = transitionEndTime;
        float startProgress = progressStart;
        float endProgress = progressEnd;
        // When present, the percentage parameter replaces the passed progress window with
        // offset..offset+range.
        if (percentageParam != null) {
            final float percentageOffset = percentageParam.getOffset();
            final float percentageRange = percentageParam.getRange();
            startProgress = percentageOffset;
            endProgress = startProgress + percentageRange;
        }
        final long transitionDuration = endTime - startTime;
        final float progressSpan = endProgress - startProgress;
        // The given times cover only progress startProgress..endProgress, so they are extrapolated
        // linearly to 0..1. Example: 1,000,000..1,400,000 us for progress 0.2..0.6 is 1,000,000 us
        // per unit, so end moves to 1,800,000 and start to 800,000. The compound assignments
        // truncate to long. A span of 0 or less keeps the times as given.
        if (progressSpan > 0) {
            endTime += (1.0f - endProgress) * transitionDuration / progressSpan;
            startTime -= startProgress * transitionDuration / progressSpan;
        }
        long finalDuration = endTime - startTime;
        // Longer spans are trimmed evenly at both ends. The example's 1,000,000 us with a 400,000
        // cap moves start by 300,000 to 1,100,000 and end to 1,500,000. A cap of 0 or less turns
        // this off.
        if (m_lMaxTransitionDuration > 0 && finalDuration > m_lMaxTransitionDuration) {
            startTime += (finalDuration - m_lMaxTransitionDuration) / 2;
            endTime = startTime + m_lMaxTransitionDuration;
            finalDuration = endTime - startTime;
        }
        // Get number of time step for whole transition progress.
        float timeStepInProgress = frameDurationUs * 1.0f / finalDuration;

        // With a 33,333 us frame over 400,000 us, one step is about 0.083 of progress. Times
        // exactly at start or end fall into the last branch.
        if (presentationTimeUs < startTime) {
            m_fProgress = 0.0f;
            m_fStartProgress = 0.0f;

        } else if (presentationTimeUs > endTime) {
            m_fProgress = 1.0f;
            m_fStartProgress = 1.0f;

        } else {
            // Example: at 1,300,000 us in the trimmed window, progress is 0.5 and the window
            // starts one step earlier, at about 0.417, so the samples cover the last frame's
            // motion.
            m_fProgress = (presentationTimeUs - startTime) * 1.0f / finalDuration;
            m_fStartProgress = m_fProgress - timeStepInProgress;
            // Clamped, so the first frames after start get a shorter window and, through
            // getSampleCount, fewer samples.
            m_fStartProgress = (m_fStartProgress < 0) ? 0 : m_fStartProgress;
        }
        // Before start or after end both ends are equal, which yields a single sample.
        updateMotionParameters(m_fStartProgress, m_fProgress, timeStepInProgress);
    }

    /**
     * Empty in the base; subclasses override it to upload uniforms the base does not handle.
     */
    protected void updateUniforms() {
    }

    /**
     * Must set m_sampleCount and fill that many entries of each of the six arrays, since
     * drawRenderObj uploads exactly that many.
     */
    protected abstract void updateMotionParameters(float startProgress, float endProgress, float timeStepInProgress);
}
