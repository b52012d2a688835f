/*
 * Renders a transition that cuts the frame into SPIN_COUNT (8) vertical strips, each a two-sided
 * card that turns 180 degrees about its own vertical axis, with the strips starting one after
 * another to swap the frame from one texture to another. init builds the camera matrices, the
 * strip quad in two windings, per-strip texture coordinates and the index list, reads the
 * direction, and places the strips. prepare turns the current time into each strip's angle and
 * shading. drawRenderObj binds the textures and draws every strip twice with back-face culling, so
 * only the side facing the camera shows. mSpinInfo is filled by init, updated by prepare and read
 * by drawRenderObj, so init must run first.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import app.log.ValueDefaults;

import android.opengl.GLES20;
import android.opengl.Matrix;

import cesar.params.FloatParam;
import cesar.params.SelectionParam;
import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Iterator;
import java.util.Map;

public class SlideSpin extends GLRenderHandler
{
	/**
	 * Per-strip state: rotate is the turn in degrees about Y, offset is the x of the strip centre
	 * in world units, and light is the shading term prepare derives from rotate.
	 */
	public class SpinInfo {
		float  rotate = 0f;
		float  offset = 0f;
		float  light  = 1.0f;
	};
	
	private static final int SPIN_COUNT = 8;
	private static final float SPIN_DURATION = 0.45f;
	/**
	 * Each strip turns over SPIN_DURATION of the percentage range, and each start is delayed by
	 * one more interval; 7 * 0.07857143 + 0.45 = 1.0, so the last strip finishes exactly at
	 * percentage 1.0.
	 */
	private static final float mSpinInterval = 0.07857143f;
	private SpinInfo[] mSpinInfo = new SpinInfo[SPIN_COUNT];
	
	private FloatBuffer mPositionBuffer;
	private FloatBuffer mPositionBuffer2;
	private FloatBuffer mTxCoordBuffer;
	private ShortBuffer mIndicesBuffer;
	
	private float[] mLocalProjectionMatrix = new float[16];
	protected float[] localViewMatrix = new float[16];
	private float mRatio;
	private float mHalfWidth;
	private int mDirection;
	
	public SlideSpin(Map<String, Object> config) {
		super(config);
		// Adds two Plane shapes, both cropped by the same four crop parameters.
		mGLShapeList.add(
				new Plane.ShapeBuilder()
	  				.setCrop(mGLFX.getParameter("cropLeft"), 
	  						mGLFX.getParameter("cropTop"),
	  						mGLFX.getParameter("cropWidth"),
	  						mGLFX.getParameter("cropHeight")
	  						)
	  				.build()
				);
		mGLShapeList.add(
				new Plane.ShapeBuilder()
	  				.setCrop(mGLFX.getParameter("cropLeft"), 
	  						mGLFX.getParameter("cropTop"),
	  						mGLFX.getParameter("cropWidth"),
	  						mGLFX.getParameter("cropHeight")
	  						)
	  				.build()
				);
	}
	
	@Override
	public void init(Map<String, Object> config) {
		super.init(config);
		
        float ratio = (float) mViewWidth / mViewHeight;
        mRatio = ratio;
        // this projection matrix is applied to object coordinates
        // in the drawRenderObj() method
        Matrix.frustumM(mLocalProjectionMatrix, 0, -ratio * 0.8f, ratio * 0.8f, -0.8f, 0.8f, 4.0f, 6.0f);
        // Camera at z=5 looking at the origin; the near plane at 4 has half extents ratio*0.8 and
        // 0.8, which scale by 5/4 at z=0 to ratio and 1, so the z=0 plane fills the view exactly
        // as the strip layout below assumes.
        Matrix.setLookAtM(localViewMatrix, 0, 
        		0.0f, 0.0f, 5.0f, 
        		0.0f, 0.0f, 0.0f,
        		0.0f, 1.0f, 0.0f);
		
        // Drops buffers from an earlier init so a re-init with a new view size rebuilds them.
        if (mPositionBuffer != null) 
        {
            mPositionBuffer = null;
        }
        if (mPositionBuffer2 != null) 
        {
            mPositionBuffer2 = null;
        }

        // Eight strips of width ratio/4 cover the full width 2*ratio; for ratio 1.5, mHalfWidth is
        // 0.1875.
        mHalfWidth = mRatio / 8.0f;
        // setup PositionBuffer.
		float[] vertices = {
				-mHalfWidth,  1.0f,  0.0f, // Left top
				-mHalfWidth, -1.0f,  0.0f, // Left Bottom
				 mHalfWidth, -1.0f,  0.0f, // Right bottom
				 mHalfWidth,  1.0f,  0.0f, // Right top 
		};

        // 12 floats at 4 bytes each gives 48 bytes.
        int bytes = vertices.length * Float.SIZE / 8;
        // Corners in order left-top, left-bottom, right-bottom make the triangles
        // counter-clockwise, so this quad is front-facing at rotate 0.
        mPositionBuffer = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mPositionBuffer).position(0);
        mPositionBuffer.put(vertices, 0, vertices.length);

        // setup PositionBuffer2.
		vertices = new float[] {
				 mHalfWidth,  1.0f,  0.0f, // Right top 
				 mHalfWidth, -1.0f,  0.0f, // Right bottom
				-mHalfWidth, -1.0f,  0.0f, // Left Bottom
				-mHalfWidth,  1.0f,  0.0f, // Left Top
		};
        // The same corners mirrored in x reverse the winding, so culling hides this quad until the
        // strip turns past 90 degrees; the mirroring also keeps its texture the right way round
        // when seen from behind.
        bytes = vertices.length * Float.SIZE / 8;
        mPositionBuffer2 = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mPositionBuffer2).position(0);
        mPositionBuffer2.put(vertices, 0, vertices.length);

        if (mTxCoordBuffer != null) 
        {
            mTxCoordBuffer = null;
        }
		// Eight floats per strip, in the corner order of mPositionBuffer; strip i samples u from
		// i/8 to (i+1)/8, so strip 2 covers 0.25 to 0.375.
		float[] coord = new float[SPIN_COUNT * 8];
		float step = 1.0f / SPIN_COUNT;
		for (int i = 0, j = 0; i < SPIN_COUNT; ++i, j += 8) {
			coord[j  ] = step * i;
			coord[j+1] = 0.0f;
			coord[j+2] = step * i;
			coord[j+3] = 1.0f;
			coord[j+4] = step * (i+1);
			coord[j+5] = 1.0f;
			coord[j+6] = step * (i+1);
			coord[j+7] = 0.0f;
		}
        bytes = coord.length * Float.SIZE / 8;
        mTxCoordBuffer = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mTxCoordBuffer).position(0);
        mTxCoordBuffer.put(coord, 0, coord.length);

        if (mIndicesBuffer != null) 
        {
            mIndicesBuffer = null;
        }
        // Two triangles, 0-1-2 and 2-3-0, shared by both position buffers; 6 shorts make 12 bytes.
        bytes = 6 * Short.SIZE / 8;
        mIndicesBuffer = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder()).asShortBuffer();
        ((Buffer) mIndicesBuffer).position(0);
        mIndicesBuffer.put(new short[] { 0, 1, 2, 2, 3, 0 }, 0, 6);
        
        SelectionParam paramDirection = (SelectionParam) mGLFX.getParameter("IDS_Tr_Param_Direction_Name;Left;Right");
        // Index 0 turns the strips from the right end first, and any other index turns them from
        // the left end first.
        mDirection = paramDirection.getIndex();
        
        for (int i = 0; i < SPIN_COUNT; ++i) {
        	mSpinInfo[i] = new SpinInfo();
        	// Centres each strip in its slot; for ratio 1.5, strip 0 sits at -1.3125 and strip 7
        	// at 1.3125.
        	mSpinInfo[i].offset = -mRatio + mHalfWidth + mHalfWidth * 2.0f * i;
        }
	}
	
	@Override
	public void prepare(Map<String, Object> config) {
		super.prepare(config);
		
		long startTime = ValueDefaults.longOrDefault((Long) config.get("startTime"));
		long endTime   = ValueDefaults.longOrDefault((Long) config.get("endTime"));
		long timeUs    = ValueDefaults.longOrDefault((Long) config.get("timeUs"));
		float progressStart = ValueDefaults.floatOrDefault((Float) config.get("progressStart"));
		float progressEnd   = ValueDefaults.floatOrDefault((Float) config.get("progressEnd"  ));
		// Maps timeUs linearly from the start..end window onto progressStart..progressEnd; with
		// start 0, end 1,000,000, time 250,000 and progress 0..1 the result is 0.25.
		float progress =
				(float) (timeUs - startTime) / (endTime - startTime) * (progressEnd - progressStart)
				+ progressStart;
		
        FloatParam paramPercentage = (FloatParam) mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
		// Without this parameter the strips keep the angles and shading from the previous call, or
		// from init.
		if (paramPercentage != null) {
			float percentage = progress * paramPercentage.getRange() + paramPercentage.getOffset();
			
			for (int i = 0; i < SPIN_COUNT; ++i) {
				float perc;
				// Strip 7 has no delay here; at percentage 0.3 it gives perc 1 - 0.3/0.45 = 0.333
				// (60 degrees), while strip 3 gets f = -0.014, clamped to 0, so perc 1 (still 180
				// degrees).
				if (mDirection == 0) {
					float f = percentage - (SPIN_COUNT - 1 - i) * mSpinInterval;
					perc 	= 1.0f - Math.min(1.0f, Math.max(0.0f, f / SPIN_DURATION));
				} else {
					// Strip 0 starts first and rotate goes from 0 to 180; both branches show
					// texture 0 at the start and texture 1 at the end.
					float f	= percentage - i * mSpinInterval;
					perc = Math.min(1.0f, Math.max(0.0f, f / SPIN_DURATION)); 
				}

				mSpinInfo[i].rotate = perc * 180.0f;
				// Degrees are converted to radians, so light is 0 when the strip is flat (0 or 180
				// degrees) and peaks at 0.47 when it is edge-on at 90.
				mSpinInfo[i].light  = 0.47f * (float) Math.sin(mSpinInfo[i].rotate * 0.0174533f);
			}
		}
	}
	
	@Override
	public void drawRenderObj(Map<String, Object> config) {
		boolean isRenderToFBO = ValueDefaults.booleanOrDefault((Boolean)config.get("renderToFBO"));
		String[] oesTexNameList = (String[]) config.get("oesNameList");
		int[]    oesTexIDList   = (int[])    config.get("oesTexIDList");
		String[] fboTexNameList = (String[]) config.get("fboNameList");
		int[]    fboTexIDList   = (int[])    config.get("fboTexIDList"); 
		String renderMode 	    = (String)   config.get("renderMode");
		
		// Returns before any GL state is touched when no program is available.
		if (mProgramObject == -1) 
			return;
		
		// Each target is cleared to opaque black because strips turning edge-on leave gaps.
		if (GLRenderObj.RenderTarget.RENDER_TO_FBO.toString().equals(renderMode)) {
			bindFrameBuffer(mOutFBObj, mOutFBTexID);
			GLES20.glClearColor(0f, 0f, 0f, 1f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			
		} else if (GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString().equals(renderMode)) {
			bindPrimaryFramebuffer();
			GLRendererThread.checkGlError("glBindFramebuffer:0");
			GLES20.glClearColor(0f, 0f, 0f, 1f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		}

		GLRendererThread.setRenderState(0);
		
        GLES20.glUseProgram(mProgramObject);
        GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=" + mProgramObject);

        // apply binding
        for (Iterator<TextureBase> iter = mHandlerMap.keySet().iterator(); iter.hasNext();)
        {
          // Binds every texture parameter registered in mHandlerMap to the program.
          TextureBase tex = iter.next();
          tex.bind(mProgramObject);
          GLRendererThread.checkGlError("Handler doWork");
        }

        // Names and IDs are paired by index, stopping at the shorter list.
        if (oesTexNameList != null && oesTexIDList != null) {
	        for (int iolist = 0; iolist < oesTexNameList.length; ++iolist) {
	        	if (iolist >= oesTexIDList.length)
	        		break;
	        	attachOESTex(mProgramObject, oesTexNameList[iolist], oesTexIDList[iolist]);
	        }
        }
        
        if (fboTexNameList != null && fboTexIDList != null) {
        	for (int iolist = 0; iolist < fboTexNameList.length; ++iolist) {
        		if (iolist >= fboTexIDList.length)
        			break;
        		attach2DTex(mProgramObject, fboTexNameList[iolist], fboTexIDList[iolist]);
        	}
        }
 
        int pMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(pMatrixHandle, 1, false, mLocalProjectionMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        int vMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        GLRendererThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(vMatrixHandle, 1, false, localViewMatrix, 0);
        GLRendererThread.checkGlError("glUniformMatrix4fv");

        // Handles are looked up once and reused for every strip.
        int posHandle = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");
        int positionHandle = GLES20.glGetAttribLocation(mProgramObject, "a_position");
        int textureCoordHandle = GLES20.glGetAttribLocation(mProgramObject, "a_texCoords");
		int mMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_MMatrix");
        int lightenHandle = GLES20.glGetUniformLocation(mProgramObject, "u_Lighten");
        
        // Culling keeps only the counter-clockwise side, which is what picks the visible one of
        // the two quads drawn per strip.
        GLES20.glEnable( GLES20.GL_CULL_FACE );
        GLES20.glCullFace( GLES20.GL_BACK );
        GLES20.glFrontFace( GLES20.GL_CCW );
        
        // Translate, then rotate, so each strip turns about its own centre rather than the world
        // origin.
        float[] mMMatrix = new float[16];
        for (int i = 0; i < SPIN_COUNT; ++i) {
	        Matrix.setIdentityM(mMMatrix, 0);
			Matrix.translateM(mMMatrix, 0, mSpinInfo[i].offset, 0.0f, 0.0f);
			Matrix.rotateM(mMMatrix, 0, mSpinInfo[i].rotate, 0.0f, 1.0f, 0.0f);
    		GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, mMMatrix, 0);
			
	        // set texture coords
            ((Buffer) mTxCoordBuffer).position(i * 8);
	        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
	        GLES20.glEnableVertexAttribArray(textureCoordHandle);
	        
	        // flip
	        int flipHandle = GLES20.glGetUniformLocation(mProgramObject, "u_Flip");
	        // Rendering into the FBO passes -1 and rendering elsewhere passes 1.
	        if( isRenderToFBO ){
	        	GLES20.glUniform1f(flipHandle, -1);
	        }
	        else{
	        	GLES20.glUniform1f(flipHandle, 1);
	        }
	        
	        // draw two layers
	        if (mDirection == 0) {
	            // texture index 0
                GLES20.glUniform1f(lightenHandle, 1.0f - mSpinInfo[i].light);
                // Texture 0 goes on the mirrored quad, which faces the camera at 180 degrees, the
                // angle this direction starts from; the mPositionBuffer quad always gets 1 + light
                // and the mirrored one 1 - light.
                GLES20.glUniform1i(posHandle, 0);
                ((Buffer) mPositionBuffer2).position(0);
                GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer2);
                GLES20.glEnableVertexAttribArray(positionHandle);
                
                ((Buffer) mIndicesBuffer).position(0);
                GLES20.glDrawElements(
                        GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT,
                        mIndicesBuffer);

    	        // texture index 1
                GLES20.glUniform1f(lightenHandle, 1.0f + mSpinInfo[i].light);
                GLES20.glUniform1i(posHandle, 1);
                ((Buffer) mPositionBuffer).position(0);
    	        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
    	        GLES20.glEnableVertexAttribArray(positionHandle);
                
                ((Buffer) mIndicesBuffer).position(0);
                GLES20.glDrawElements(
                        GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT,
                        mIndicesBuffer);
	        } else {	        	
                // Here rotate starts at 0, so texture 0 goes on the front-facing mPositionBuffer
                // quad and texture 1 on the mirrored one.
                GLES20.glUniform1f(lightenHandle, 1.0f + mSpinInfo[i].light);
                GLES20.glUniform1i(posHandle, 0);
                ((Buffer) mPositionBuffer).position(0);
                GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
                GLES20.glEnableVertexAttribArray(positionHandle);
                
                ((Buffer) mIndicesBuffer).position(0);
                GLES20.glDrawElements(
                        GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT,
                        mIndicesBuffer);

    	        // texture index 1
                GLES20.glUniform1f(lightenHandle, 1.0f - mSpinInfo[i].light);
                GLES20.glUniform1i(posHandle, 1);
                ((Buffer) mPositionBuffer2).position(0);
    	        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer2);
    	        GLES20.glEnableVertexAttribArray(positionHandle);
                
                ((Buffer) mIndicesBuffer).position(0);
                GLES20.glDrawElements(
                        GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT,
                        mIndicesBuffer);
	        }
        }
        // Turns culling back off so later draws on this context are not culled.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
	}
}
