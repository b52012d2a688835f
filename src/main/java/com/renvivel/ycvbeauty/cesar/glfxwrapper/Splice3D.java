/*
 * Splits the view into 18 vertical strips and animates two sets of them, each strip folding about
 * the x axis around one of its horizontal edges. init must run first: it builds a perspective
 * projection and a view matrix, one shared quad, per-strip texture coordinates and each strip's x
 * offset, and fills the SpinInfo arrays. prepare turns the playback time into a progress value and
 * sets each strip's rotate angle, staggered by strip index. drawRenderObj binds the target and
 * textures, then draws the 18 outgoing strips with u_TxIndex 0 and the 18 incoming strips with
 * u_TxIndex 1, each placed by its own model matrix.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import app.log.ValueDefaults;

import android.opengl.GLES20;
import android.opengl.Matrix;

import cesar.params.FloatParam;
import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Map;
import java.util.Set;

public class Splice3D extends GLRenderHandler {

    /**
     * Per-strip animation state: rotate is the angle in degrees about the x axis used in the model
     * matrix, and offset is the x position of the strip's center in view units.
     */
    public class SpinInfo {
        float rotate = 0.0f;
        float offset = 0.0f;
    }

    /**
     * Number of strips; it also sets their width (2*mRatio/18) and their texture span (1/18 of the
     * texture width each).
     */
    private static final int SPIN_COUNT = 18;
    /**
     * Outgoing strip i turns from 0 to -110 degrees while progress runs from i*mSpinInterval_Out
     * to that plus this span; with 18 strips the last one starts at about 0.1667 and finishes at
     * about 0.25.
     */
    private static final float SPIN_DURATION_OUT = 0.08333f;
    /**
     * Incoming strip i plays its whole swing while progress runs from 0.02 + i*mSpinInterval_In to
     * that plus this span; for strip 17 that is about 0.383 to 1.0, so the last strip settles
     * right at the end.
     */
    private static final float SPIN_DURATION_IN = 0.617f;
    private static final float mSpinInterval_Out = 0.0098041175f;
    private static final float mSpinInterval_In = 0.021352943f;

    /**
     * Width over height of the view; with the projection built in init, the visible plane at z=0
     * spans x from -mRatio to mRatio.
     */
    private float mRatio;
    /**
     * Half of one strip's width, mRatio/18.
     */
    private float mHalfWidth;


    /**
     * Camera set in init at z=5, looking at the origin with y up.
     */
    protected float[] localViewMatrix = new float[16];
    private float[] mLocalProjectionMatrix = new float[16];
    /**
     * Four corners of one strip centered on x=0 and spanning y from -1 to 1, shared by every
     * strip; only the model matrix moves it into its column.
     */
    private FloatBuffer mPositionBuffer;
    private ShortBuffer mIndicesBuffer;
    /**
     * 8 floats (four u,v pairs) per strip, with strip i starting at float i*8.
     */
    private FloatBuffer mTxCoordBuffer;

    /**
     * Registers two planes cropped by the same crop parameters; the strips themselves are drawn
     * from this class's own buffers.
     */
    public Splice3D(Map<String, Object> initParams){
        super(initParams);
        QuadRenderer gobj = new Plane.ShapeBuilder()
                    .crop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"),
                       mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                    .build();
        mGLShapeList.add(gobj);

        QuadRenderer gobj2 = new Plane.ShapeBuilder()
                    .crop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"),
                    mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                    .build();
        mGLShapeList.add(gobj2);
    }

    /**
     * Entries stay null until init creates them, so prepare and drawRenderObj must not run before
     * init.
     */
    private SpinInfo mSpinInfoOut[] = new SpinInfo[SPIN_COUNT];
    private SpinInfo mSpinInfoIn[] = new SpinInfo[SPIN_COUNT];

    @Override
    public void drawRenderObj(Map<String, Object> renderParams) {
        boolean bRenderToFBO = ValueDefaults.booleanOrDefault((Boolean) renderParams.get("renderToFBO"));
        String[] oesNameList = (String[]) renderParams.get("oesNameList");
        int[] oesIDList = (int[]) renderParams.get("oesTexIDList");
        String[] fboNameList = (String[]) renderParams.get("fboNameList");
        int[] fborderIDList = (int[]) renderParams.get("fboTexIDList");
        String state = (String) renderParams.get("renderMode");

        // With mProgramObject at -1 the whole draw is skipped.
        if(mProgramObject != -1){
            // renderMode is compared with the enum names, so a null or unknown value binds no
            // framebuffer and clears nothing, and drawing goes to whatever is already bound.
            if(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString().equals(state)){
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else if (GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString().equals(state)) {
                bindPrimaryFramebuffer();
                GLRendererThread.checkGlError("glBindFramebuffer:0");
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
            GLRendererThread.setRenderState(0);
            GLES20.glUseProgram(mProgramObject);
            GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

            // Each texture handler key binds itself to the program before the per-name textures
            // are attached.
            Set<TextureBase> textureSet = mHandlerMap.keySet();
            for(TextureBase handler : textureSet){
                handler.bind(mProgramObject);
                GLRendererThread.checkGlError("Handler doWork");
            }

            // Names and IDs are paired by index; extra entries in the longer list are ignored, and
            // a null list skips that kind of texture.
            if(oesNameList != null && oesIDList != null){
                for(int i = 0; i < oesNameList.length && i < oesIDList.length; ++i){
                    attachOESTex(mProgramObject, oesNameList[i], oesIDList[i]);
                }
            }
            if(fboNameList != null && fborderIDList != null){
                for(int i = 0; i < fboNameList.length && i < fborderIDList.length; ++i){
                    attach2DTex(mProgramObject, fboNameList[i], fborderIDList[i]);
                }
            }

            // Uniform and attribute locations are looked up again on every frame rather than
            // cached.
            int  pmatLoc = GLES20.glGetUniformLocation( mProgramObject, "u_PMatrix" );
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv (pmatLoc, 1, false, mLocalProjectionMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

            int  ViewMatLoc = GLES20.glGetUniformLocation( mProgramObject, "u_VMatrix" );
            GLRendererThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv (ViewMatLoc, 1, false, localViewMatrix, 0);
            GLRendererThread.checkGlError("glUniformMatrix4fv");

           int txIndexLocation = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");
            int   posLoc = GLES20.glGetAttribLocation ( mProgramObject, "a_position" );
            int   positionUvLoc = GLES20.glGetAttribLocation ( mProgramObject, "a_texCoords" );
            int MMatLoc = GLES20.glGetUniformLocation( mProgramObject, "u_MMatrix" );

            // The index order 0,1,2 / 2,3,0 is counter-clockwise, so back-face culling hides a
            // strip whenever its rotation turns its back toward the camera, as for an outgoing
            // strip at -110 degrees or an incoming strip at 105 degrees before its swing starts.
            GLES20.glEnable ( GLES20.GL_CULL_FACE );
            GLES20.glCullFace(GLES20.GL_BACK);
            GLES20.glFrontFace(GLES20.GL_CCW);

            int u_flip_location = GLES20.glGetUniformLocation(mProgramObject, "u_Flip");
            // u_Flip is -1 when rendering to an FBO and 1 otherwise.
            if( bRenderToFBO == true ) {
                GLES20.glUniform1f(u_flip_location, -1.0f);
            } else {
                GLES20.glUniform1f(u_flip_location, 1.0f);
            }

            // Reused for every strip and reset to identity at the start of each iteration.
            float[] modelMatrix = new float[16];

            GLES20.glUniform1i(txIndexLocation, 0);
            for(int i = 0; i< SPIN_COUNT; i++) {
                // Moving up by 1, rotating, then moving down by 1 plus the x offset makes the
                // bottom edge (y=-1) the pivot: the bottom stays fixed while the top swings.
                Matrix.setIdentityM(modelMatrix, 0);
                Matrix.translateM(modelMatrix, 0, mSpinInfoOut[i].offset, -1.0f, 0.0f);
                Matrix.rotateM(modelMatrix, 0, mSpinInfoOut[i].rotate, 1.0f, 0.0f, 0.0f);
                Matrix.translateM(modelMatrix, 0, 0, 1.0f, 0);

                GLES20.glUniformMatrix4fv(MMatLoc, 1, false, modelMatrix, 0);

                // Selects strip i's texture coordinates; strip 1, for example, reads u from 1/18
                // to 2/18.
                mTxCoordBuffer.position(i*8);
                GLES20.glVertexAttribPointer ( positionUvLoc, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer );
                GLES20.glEnableVertexAttribArray ( positionUvLoc );

                // Client-side arrays are read from the buffer's current position, so the shared
                // position and index buffers are rewound before each strip.
                mPositionBuffer.position(0);
                GLES20.glVertexAttribPointer ( posLoc, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer );
                GLES20.glEnableVertexAttribArray ( posLoc );

                mIndicesBuffer.position(0);
                GLES20.glDrawElements ( GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
            }


            // Second pass with u_TxIndex 1 for the incoming set, drawn after all outgoing strips.
            GLES20.glUniform1i(txIndexLocation, 1);
            for(int i = 0; i< SPIN_COUNT; i++) {
                // Mirrored construction: the top edge (y=1) is the pivot, so the bottom swings
                // while the top stays fixed.
                Matrix.setIdentityM(modelMatrix, 0);
                Matrix.translateM(modelMatrix, 0, mSpinInfoIn[i].offset, 1.0f, 0.0f);
                Matrix.rotateM(modelMatrix, 0, mSpinInfoIn[i].rotate, 1.0f, 0.0f, 0.0f);
                Matrix.translateM(modelMatrix, 0, 0, -1.0f, 0);


                GLES20.glUniformMatrix4fv(MMatLoc, 1, false, modelMatrix, 0);

                mTxCoordBuffer.position(i*8);
                GLES20.glVertexAttribPointer ( positionUvLoc, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer );
                GLES20.glEnableVertexAttribArray ( positionUvLoc );

                mPositionBuffer.position(0);
                GLES20.glVertexAttribPointer ( posLoc, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer );
                GLES20.glEnableVertexAttribArray ( posLoc );

                mIndicesBuffer.position(0);
                GLES20.glDrawElements ( GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
            }

            // Culling is switched off again so it does not carry over into later draws on the same
            // context.
            GLES20.glDisable ( GLES20.GL_CULL_FACE );
        }
    }

    @Override
    public void init(Map<String, Object> configs) {
        super.init(configs);

        // lets setup the projection matrix
        float ratio;
        ratio = ((float) mViewWidth) / ((float) mViewHeight);

        mRatio = ratio;
        float ratioScale = 0.8f;
        // Near plane 4 with half-extent 0.8 gives, at z=0 (distance 5 from the camera), a
        // half-height of 0.8*5/4 = 1 and a half-width of mRatio, so a quad spanning
        // -mRatio..mRatio by -1..1 fills the view; 1920x1080 gives mRatio of about 1.778.
        Matrix.frustumM(mLocalProjectionMatrix, 0, -ratio*ratioScale, ratio*ratioScale, -1.0f*ratioScale, 1.0f*ratioScale, 4.0f, 8.0f);
        Matrix.setLookAtM(localViewMatrix, 0, 0.0f, 0.0f, 5.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);

        float uLeft, uRight, vTop, vBottom;

        uLeft = 0; vTop = 1;
        uRight = 1; vBottom = 0;


        // Re-running init replaces the buffers built by an earlier call.
        if( mPositionBuffer != null)  mPositionBuffer = null;
        // With mRatio 1.778 this is about 0.0988, so each strip is about 0.1975 wide.
        mHalfWidth = mRatio/SPIN_COUNT;
        final float[] vertices = {
                -mHalfWidth, 1.0f, 0f,
                -mHalfWidth, -1.0f, 0f,
                mHalfWidth, -1.0f, 0f,
                mHalfWidth, 1.0f, 0f
        };
        // Direct buffers in native byte order, as GLES20 requires for client-side vertex arrays.
        mPositionBuffer = ByteBuffer
                .allocateDirect(vertices.length * 4)
                .order(ByteOrder.nativeOrder()).
                asFloatBuffer();

        mPositionBuffer.position( 0 );
        mPositionBuffer.put( vertices, 0, vertices.length );

        if( mTxCoordBuffer != null) mTxCoordBuffer = null;
        float texCoordinates[] = new float[8*SPIN_COUNT];
        int index=0;
        // Strip x covers u from x/18 to (x+1)/18, in the same corner order as the position buffer
        // (top-left, bottom-left, bottom-right, top-right); the top corners get v=0 and the bottom
        // corners v=1.
        for( int x = 0; x < SPIN_COUNT; x++ )
        {
            // set  the texture coordinates
            texCoordinates[index++] = uLeft + ((uRight-uLeft)/SPIN_COUNT) * x;
            texCoordinates[index++] = vBottom;
            texCoordinates[index++] = uLeft + ((uRight-uLeft)/SPIN_COUNT) * x;
            texCoordinates[index++] = vTop;
            texCoordinates[index++] = uLeft + ((uRight-uLeft)/SPIN_COUNT) * (x+1);
            texCoordinates[index++] = vTop;
            texCoordinates[index++] = uLeft + ((uRight-uLeft)/SPIN_COUNT) * (x+1);
            texCoordinates[index++] = vBottom;
        }

        mTxCoordBuffer = ByteBuffer
                .allocateDirect(texCoordinates.length * 4)
                .order(ByteOrder.nativeOrder()).
                asFloatBuffer();

        mTxCoordBuffer.position( 0 );
        mTxCoordBuffer.put( texCoordinates, 0, texCoordinates.length);

        if( mIndicesBuffer != null) mIndicesBuffer = null;

        // Two counter-clockwise triangles covering the quad.
        final short[] indices = { 0, 1, 2, 2, 3, 0 };
                mIndicesBuffer = ByteBuffer.allocateDirect(
                indices.length * 2 )
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        mIndicesBuffer.position( 0 );
        mIndicesBuffer.put( indices, 0, indices.length );


        // Strip centers step by one strip width from -mRatio+mHalfWidth; with mRatio 1.778 strip 0
        // sits at about -1.679 and strip 17 at about 1.679, and both sets share the same columns,
        // starting with rotate 0.
        for(int i=0; i<SPIN_COUNT; i++){
            mSpinInfoOut[i] = new SpinInfo();
            mSpinInfoOut[i].offset = -mRatio +mHalfWidth+ mHalfWidth*2.f*(float)(i);
            mSpinInfoIn[i] = new SpinInfo();
            mSpinInfoIn[i].offset = -mRatio +mHalfWidth+ mHalfWidth*2.f*(float)i;
        }
    }

    @Override
    public void prepare(Map<String, Object> renderParams) {
        super.prepare(renderParams);

        long st = ValueDefaults.longOrDefault((Long)renderParams.get("startTime"));
        long et = ValueDefaults.longOrDefault((Long)renderParams.get("endTime"));
        long pts= ValueDefaults.longOrDefault((Long) renderParams.get("timeUs"));
        float progress_start = ValueDefaults.floatOrDefault((Float)renderParams.get("progressStart"));
        float progress_end = ValueDefaults.floatOrDefault((Float)renderParams.get("progressEnd"));

        // Linear position of timeUs between startTime and endTime, remapped into
        // progressStart..progressEnd; halfway through with a 0.2..0.6 window gives 0.4.
        float progress= (float) (pts - st) / (float)(et - st );
        progress = (progress_start + progress*(progress_end-progress_start));

        // Without this parameter no angle is updated, so the strips keep their last values (0
        // right after init).
        FloatParam param = (FloatParam)mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");

        if (param != null) {
            // The parameter's offset and range rescale progress once more before the strip timings
            // apply.
            progress = param.getOffset() + progress * param.getRange();

            float outTime = 0;
            float inTime = 0;

            for (int i=0; i<SPIN_COUNT; i++) {
                // Clamped local time of strip i; at progress 0.1 strip 0 gives 1.2, clamped to 1
                // (-110 degrees), while strip 5 gives (0.1-0.049)/0.0833, about 0.61, or about -67
                // degrees.
                outTime = (progress - i * mSpinInterval_Out) / SPIN_DURATION_OUT;
                outTime = Math.min(1.f, Math.max(0,outTime));
                mSpinInfoOut[i].rotate = -110.f * outTime;


                // Incoming strips start 0.02 later and are staggered by the larger interval.
                inTime = (progress - 0.02f - i * mSpinInterval_In) / SPIN_DURATION_IN;
                inTime = Math.min(1.f, Math.max(0,inTime));
                // Pieces meet end to end: 105 degrees easing down to -30 at 0.5, up to 20 at 0.75,
                // down to -10 at 0.865, up to 5 at 0.946 and to 0 at 1, so a strip not yet started
                // sits at 105 and a finished one lies flat.
                if( inTime < 0.5f){
                    mSpinInfoIn[i].rotate = 135.f * ((1 - inTime/0.5f) * (1 - inTime/0.5f)) - 30.f;
                }else if( inTime < 0.75f ){
                    mSpinInfoIn[i].rotate = 50.f * (inTime - 0.5f)/0.25f - 30.f;
                }else if( inTime < 0.865f ){
                    mSpinInfoIn[i].rotate = 30.f * (1-(inTime - 0.75f)/0.115f) - 10.f;
                }else if( inTime < 0.946f ){
                    mSpinInfoIn[i].rotate = 15.f * ((inTime - 0.865f)/0.081f) - 10.f;
                }else{
                    mSpinInfoIn[i].rotate = 5.f * (1 - (inTime - 0.946f)/0.054f);
                }
            }
        }
    }

}
