/*
 * Renders a wipe on one cropped plane. The constructor builds the plane. Each drawRenderObj call
 * binds the target framebuffer from the render mode, switches to the program, and binds the
 * parameter textures and the named external and FBO textures. It then uploads the projection and
 * view matrices and the aspect ratio, and draws the plane. No radius uniform is sent, only u_Ratio
 * alongside the matrices.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import app.log.ValueDefaults;

import android.opengl.GLES20;

import cesar.params.TextureBase;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.util.Iterator;
import java.util.Map;

public class WipeClock extends GLRenderHandler
{
	/**
	 * Constructor
	 */    
	public WipeClock(Map<String, Object> rendererParams) {
    	super(rendererParams);  
    	
    	QuadRenderer planeShape = new Plane.ShapeBuilder()
		.setCrop(mGLFX.getParameter("cropLeft"),
				 mGLFX.getParameter("cropTop"),
				 mGLFX.getParameter("cropWidth"), 
				 mGLFX.getParameter("cropHeight"))
		.build();	
    	
    	mGLShapeList.add(planeShape);    	
    }
    
	/**
	 * Draw this renderer's object.
	 * @param objMap A map message contains information(Matrix, FBO, etc) about this renderer's object
	 */
    @Override
    public void drawRenderObj(Map<String, Object> objMap) {
    	boolean renderToFBO = ValueDefaults.booleanOrDefault((Boolean)objMap.get("renderToFBO"));
    	
    	String [] oesNameList = (String[])objMap.get("oesNameList");
    	int [] oesTexIDList = (int[])objMap.get("oesTexIDList");
    	String [] fboNameList = (String[])objMap.get("fboNameList");
    	int [] fboTexIDList = (int[])objMap.get("fboTexIDList");
        float [] aProjMatrix = (float[])objMap.get("projectionMatrix");
		float [] aViewMatrix = (float[])objMap.get("viewMatrix");
		String renderMode = (String)objMap.get("renderMode");

        /** STEP.0 Initialize OpenGL ES Environment */
		if (mProgramObject != -1) {
			// Nothing is drawn, bound or cleared while the program handle is -1. A mode matching
			// neither enum name leaves the current framebuffer bound, and only the FBO path clears
			// to opaque black before drawing.
			if ( GLRenderObj.RenderTarget.RENDER_TO_FBO.toString().equals(renderMode) ) {
				bindFrameBuffer(mOutFBObj, mOutFBTexID);
				
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			} else if ( GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString().equals(renderMode) ) {
				bindPrimaryFramebuffer();
				GLRendererThread.checkGlError("glBindFramebuffer:0");
			}
			
	        /** STEP.1 Switch to renderer's OpenGL ES program */ 
			GLRendererThread.setRenderState(0);
	    	GLES20.glUseProgram(mProgramObject);
	    	GLRendererThread.checkGlError("glUseProgram: obj.getProgramObject=" + mProgramObject);
	    	
	        /** STEP.2 Bind common shader parameter and textures */
	    	for (Iterator<TextureBase> iterator = mHandlerMap.keySet().iterator(); iterator.hasNext();) {
	        	// Every key of mHandlerMap binds itself to this program, followed by an error
	        	// check, before the named textures attach.
	        	TextureBase paramObj = iterator.next(); 
	        	paramObj.bind(mProgramObject);   	        	
	        	GLRendererThread.checkGlError("Handler doWork");
	    	}
	    	// Textures attach only when both the name and ID arrays are present, pairing them by
	    	// index up to the shorter length; three names with two IDs attach two textures.
	    	if ((oesNameList != null) && (oesTexIDList != null)) {
				for (int i=0; (i<oesNameList.length) && (i<oesTexIDList.length); i++)
					attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
			}
			if ((fboNameList != null) && (fboTexIDList != null)) {
				for (int i=0; (i<fboNameList.length) && (i<fboTexIDList.length); i++)
					attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
			}
	    	
			// Locations are looked up by name on every draw. An absent uniform yields -1, which
			// glUniformMatrix4fv ignores.
			int dwPMatrixLoc = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
			GLRendererThread.checkGlError("glGetUniformLocation");
			GLES20.glUniformMatrix4fv(dwPMatrixLoc, 1, false, aProjMatrix, 0);
			GLRendererThread.checkGlError("glUniformMatrix4fv");

			int dwVMatrixLoc = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
			GLRendererThread.checkGlError("glGetUniformLocation");
			GLES20.glUniformMatrix4fv(dwVMatrixLoc, 1, false, aViewMatrix, 0);
			GLRendererThread.checkGlError("glUniformMatrix4fv");

			// Casting the width makes this float division; a 1080x1920 portrait view gives 0.5625.
			float ratio = (float)mViewWidth/mViewHeight;
			GLES20.glUniform1f(
					GLES20.glGetUniformLocation(mProgramObject, "u_Ratio"),
					ratio
			);

			/** STEP.4 Draw the model */
			for (Iterator<QuadRenderer> iterator = mGLShapeList.iterator(); iterator.hasNext();){
				// Every shape draws with the same program and receives the renderToFBO flag read
				// at the start.
				QuadRenderer shape = iterator.next();
				shape.draw(mProgramObject, renderToFBO);
				GLRendererThread.checkGlError("draw shape:");
	    	}
		}
    }
}
