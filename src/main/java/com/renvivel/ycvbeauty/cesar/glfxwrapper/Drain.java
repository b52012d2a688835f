/*
 * Applies a swirl distortion around a chosen centre. prepare reads the inverse flag, degree, size
 * and position parameters. It recomputes the centre's scale and offset uniforms when the position
 * changes, and it rebuilds a square distortion mask on the CPU when the inverse flag, curvature or
 * size changes. Each mask texel stores, as two 16-bit values centred on 32768, the displacement
 * from that pixel to its point turned about the centre. initAllFBO sizes and creates the mask
 * texture and releaseAllFBO frees it. drawRenderObj binds the mask with the input textures, sets
 * the uniforms and draws the cropped, rotated plane. initAllFBO must come before prepare, and
 * prepare before drawRenderObj, which unboxes the scale and offset fields that prepare fills.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.util.Log;

import cesar.params.BooleanParameter;
import cesar.params.FloatParam;
import cesar.params.PositionParam;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.nio.ByteBuffer;
import java.util.Map;

public class Drain extends GLRenderHandler {
    //应用gl的handler
    private static final boolean ENABLE_DEBUG_LOG = false;
    private static final String DEBUG_TAG = "Drain";

    /**
     * Side of the square mask in texels, set in initAllFBO.
     */
    int			mnMaskSize;
    Boolean		mbInverse;		// 是否逆极座标
    /**
     * The curvature, size and centre fields start at -1 in the constructor, so the first prepare
     * sees a change and computes the uniforms and the mask, unless a parameter is itself -1.
     */
    Float       mfCurvature;
    Float       mfSize;
    Float		mfCenterX;
    Float		mfCenterY;
    /**
     * Scale and offset stay null until prepare computes them, and drawRenderObj unboxes them as
     * uniforms.
     */
    Float       mfScaleX;
    Float       mfScaleY;
    Float       mfOffsetX;
    Float       mfOffsetY;
    /**
     * Does nothing while ENABLE_DEBUG_LOG is false. A call with no extra arguments passes an empty
     * array rather than null, so String.format still runs.
     */
    public static void debugLog(String s, Object... args) {
        if (!ENABLE_DEBUG_LOG) return;
        if (args != null)
            s = String.format(s, args);
        Log.d(DEBUG_TAG, s);
    }

    public Drain(Map<String, Object> params) {
        super(params);

        // A single plane that applies the crop and rotation parameters. drawRenderObj draws it
        // last.
        mGLShapeList.add(new Plane.ShapeBuilder()
                .setCropParams(mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight"))
                .setRotateParams(mGLFX.getParameter("rotateAngleX"),
                        mGLFX.getParameter("rotateAngleY"),
                        mGLFX.getParameter("rotateAngleZ"))
                .build());

        mbInverse   = java.lang.Boolean.FALSE;
        mfCurvature = -1.0f;
        mfSize      = -1.0f;
        mfCenterX   = -1.0f;
        mfCenterY   = -1.0f;
    }

    // 绘制程式的进入点
    @Override
    public void drawRenderObj(Map<String, Object> params) {
        //Get information from GLRender Thread
        boolean isRenderToFBO = (Boolean) params.get("renderToFBO");
        String[] oesNameList = (String[]) params.get("oesNameList");
        int[] oesTexIDList = (int[]) params.get("oesTexIDList");
        String[] fboNameList = (String[]) params.get("fboNameList");
        int[] fboTexIDList = (int[]) params.get("fboTexIDList");
        float[] projMatrix = (float[]) params.get("projectionMatrix");
        float[] vMatrix = (float[]) params.get("viewMatrix");
        String renderMode = (String) params.get("renderMode");

        if (mProgramObject == -1) {
            return;
        }
        // renderMode must be non-null here. Only the FBO target is cleared; the screen target
        // keeps its contents.
        if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
            GLRendererThread.checkGlError("glBindFramebuffer:0");
        }

        GLRendererThread.setRenderState(0);

        GLES20.glUseProgram(mProgramObject);
        GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

        // The mask built in updateDistortionmask is bound before the input textures.
        attach2DTex(mProgramObject, "u_distortionMask", mDistortionFBTexID[0]);

        // Unlike the projection and view lookups, these loops need both lists to be non-null. Each
        // pair is bound up to the shorter length.
        for( int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++ ) {
            attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
        }
        for( int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++ ) {
            attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
        }

        int hnd;
        hnd = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(hnd, 1, false, projMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        hnd = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(hnd, 1, false, vMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        // Offset and scale are the values prepare derived from the centre position and view shape.
        hnd = GLES20.glGetUniformLocation(mProgramObject, "u_OffsetX");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1f(hnd, mfOffsetX);
        GLRendererThread.checkGlError("glUniform1f");
        hnd = GLES20.glGetUniformLocation(mProgramObject, "u_OffsetY");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1f(hnd, mfOffsetY);
        GLRendererThread.checkGlError("glUniform1f");
        hnd = GLES20.glGetUniformLocation(mProgramObject, "u_ScaleX");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1f(hnd, mfScaleX);
        GLRendererThread.checkGlError("glUniform1f");
        hnd = GLES20.glGetUniformLocation(mProgramObject, "u_ScaleY");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1f(hnd, mfScaleY);
        GLRendererThread.checkGlError("glUniform1f");

        // Each shape is drawn with the flip flag for the current target.
        for (QuadRenderer shape : mGLShapeList) {
            shape.draw(mProgramObject, isRenderToFBO);
            GLRendererThread.checkGlError("draw shape:");
        }
    }

    /* (non-Javadoc)
     * // 应用gl的初始化，创建自行保存m_fbo资源
     * @see com.torletro.cesar.glrenderer.GLRenderHandler#initAllFBO()
     */
    @Override
    public void initAllFBO()
    {
        super.initAllFBO() ;

        // Half the smaller view side, rounded down to an even number. A 1350×2400 view gives 675,
        // which becomes 674.
        mnMaskSize		= ((mViewWidth < mViewHeight ? mViewWidth / 2 : mViewHeight / 2) >> 1) << 1;
        initFBO(mDistortionFBObj, mDistortionFBTexID, mnMaskSize, mnMaskSize); // drain_factor_fbo
    }

    // 将 mfCurvature, mfSize, mbInverse 映射为扭曲遮罩纹理
    private void updateDistortionmask()
    {
        // The loop walks rows y and columns x from -mid to mid - 1, writing 4 bytes per texel in
        // row order.
        int index = 0;
        int sizeCur = mnMaskSize;
        byte[] byteDelta = new byte[sizeCur*sizeCur*4];

        int mid = mnMaskSize / 2;
        // Radius of the twist area in texels. With a 540 mask and size 0.5 the radius is 135, so
        // range2 is 18225. A size of 1 reaches the mask's inscribed circle.
        float range 	= mfSize * sizeCur / 2.0f;
        float range2	= range * range;
        float param1 	= 1.0f / mfCurvature;
        float param2 	= 2 * param1;
        float param3 	= range * param2;
        float param4 	= range * param1;
        int mid_mid		= mid*mid;
        // 2·mid² equals x² + y² at the corner (-mid, -mid). Adding 2x + 1 per column and 2y + 1
        // per row keeps xtmp equal to x² + y² without multiplying; with mid = 2, 8 becomes 5 after
        // one step.
        float ytmp		= mid_mid+mid_mid;
        int xUber 	= -mid;;
        int yUber 	= xUber;
        float fr=0;		    // temporaries
        float angle=0;
        double theta = 0;
        float xtmp		= 0;
        float rtmp		= 0;
        int deltaUa	= 0;
        int deltaVa	= 0;

        for ( int y=xUber; y<mid; y++ )
        {
            xtmp = ytmp;
            int xCur = xUber;
            for ( int x=xUber; x<mid; x++ )
            {
                // Texels outside the radius, and the centre where atan2 and division by r fail,
                // get 32768 in both channels, meaning zero displacement.
                if (xtmp>range2 || (x==0&&y==0))
                {
                    deltaUa = 32768;
                    deltaVa = 32768;
                }
                else
                {
                    angle = (float) Math.atan2(y, x);
                    rtmp = (float) Math.sqrt(xtmp);
                    // A finite param1 > 0.02 means curvature below 50 and positive. Anything else gives no
                    // twist. Both branches reach zero twist at r = range. Non-inverse gives (2 /
                    // c) * (range / r - 1), which grows toward the centre.
                    theta = angle + ((param1> 0.02 && !Float.isInfinite(param1))?(mbInverse?(param1-param4/rtmp):(param3/rtmp-param2)):0);
                    fr = rtmp * (float) Math.cos(theta);
                    // The displacement in texels is scaled so that side / 2 texels equals an
                    // offset of 32768. With a 540 mask, 27 texels gives 3276.8, which is stored as
                    // 36044.
                    deltaUa = (int) (32768.0f*2.0f*(fr-x)/sizeCur + 32768.0f);
                    fr = rtmp * (float) Math.sin(theta);
                    deltaVa = (int) (32768.0f*2.0f*(fr-y)/sizeCur + 32768.0f);
                }
                // Each channel is written as a high byte then a low byte. The byte cast wraps
                // values from 128 up, but the two bytes still rebuild any value from 0 to 65535.
                byteDelta[index++] = (byte) (deltaUa/256);
                byteDelta[index++] = (byte) (deltaUa%256);
                byteDelta[index++] = (byte) (deltaVa/256);
                byteDelta[index++] = (byte) (deltaVa%256);

                // (x+1)^2 = x^2 + 2x + 1
                xtmp += (float)(xCur*2 + 1);
                xCur++;
            }
            // Same incremental square as the columns use, but for y.
            ytmp += (float)(yUber*2 + 1);
            yUber++;
        }

        // Binds the mask texture and replaces its contents with the new mnMaskSize × mnMaskSize
        // RGBA data; row 0 is y = -mid.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mDistortionFBTexID[0]);
        GLES20.glTexImage2D (GLES20.GL_TEXTURE_2D, 0,
                GLES20.GL_RGBA, mnMaskSize,
                mnMaskSize, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(byteDelta));
    }

    @Override
    public void prepare(Map<String, Object> params) {
        super.prepare(params);

        Boolean		bInverse	= ((BooleanParameter) mGLFX.getParameter("IDS_Vi_Param_Inverse_Name")).getValue();
        FloatParam	degreeControler = (FloatParam)(mGLFX.getParameter("IDS_Vi_Param_Degree_Name"));
        // Worked as offset + range - value + offset, so a larger degree value gives a smaller
        // curvature and a stronger twist. With offset 0 and range 100, a value of 80 gives 20
        // (param1 0.05, twist active), while 40 gives 60 (param1 ≈ 0.017, no twist).
        Float       fCurvature  = degreeControler.getOffset()+degreeControler.getRange()-degreeControler.getValue() + degreeControler.getOffset();
        Float       fSize  		= ((FloatParam)(mGLFX.getParameter("IDS_Vi_Param_Size_Name"))).getValue();
        PositionParam		positionCrtl= (PositionParam)mGLFX.getParameter("IDS_Vi_Param_Position_Name") ;
        Float		fCenterX 	= positionCrtl.getX();
        Float		fCenterY 	=  positionCrtl.getY();

        // Float.equals compares values, so the uniforms are recomputed only when the centre moves.
        if (!mfCenterX.equals(fCenterX) || !mfCenterY.equals(fCenterY)) {
            mfCenterX = fCenterX;
            mfCenterY = fCenterY;

            // Worked for 1920×1080 with centre x 0.5: scale x is ≈ 1.778 and offset x is 0.5 - 0.5
            // - 840/3840 = -0.21875. Portrait views do the same along y.
            if (mViewWidth > mViewHeight) {
                // 将x+/-的区间投影到 -h~h,  宽v,h
                mfScaleX = (float) mViewWidth / mViewHeight;
                mfScaleY = 1.0f;
                mfOffsetX = 0.5f - mfCenterX - (float)(mViewWidth - mViewHeight) / (mViewWidth * 2);
                mfOffsetY = 0.5f - mfCenterY;
            } else {
                mfScaleX = 1.0f;
                mfScaleY = (float) mViewHeight / mViewWidth;
                mfOffsetX = 0.5f - mfCenterX;
                mfOffsetY = 0.5f - mfCenterY - (float)(mViewHeight - mViewWidth) / (mViewHeight * 2);
            }
        }

        // The rebuild visits every texel, so it runs only when one of these three inputs differs
        // from the stored value.
        if ((!mbInverse.equals(bInverse)) || ((!mfCurvature.equals(fCurvature)))
                || ((!mfSize.equals(fSize)))) {
            mbInverse = bInverse;
            mfCurvature = fCurvature;
            mfSize = fSize;
            updateDistortionmask();
        }
    }

    /* (non-Javadoc)
     * // 应用gl的初始化，释放自行保存初始化的m_fbo资源
     * @see com.torletro.cesar.glrenderer.GLRenderHandler#releaseAllFBO()
     */
    @Override
    public void releaseAllFBO() {
        // Frees the mask framebuffer and texture along with the base class's resources.
        super.releaseAllFBO();
        releaseFBOBuffer(mDistortionFBObj, mDistortionFBTexID);
    }

    // 应用gl的初始化，输出fbo资源
    private final int[] mDistortionFBTexID    = { -1 };
    /**
     * One-element arrays holding the mask's texture and framebuffer ids, which start at -1. They
     * are passed to initFBO, releaseFBOBuffer, attach2DTex and glBindTexture.
     */
    private final int[] mDistortionFBObj      = { -1 };
}
