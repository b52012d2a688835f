/*
 * Builds a renderer holding one quad cropped by the effect's four crop parameters; it overrides
 * nothing, so the GLRenderHandler base does the drawing.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.util.Map;

public class XRayTransition extends GLRenderHandler
{
	/**
	 * Constructor
	 */    
	public XRayTransition(Map<String, Object> rendererParams) {
    	super(rendererParams);    	

    	// The crop values are passed to the builder exactly as the effect returns them.
    	QuadRenderer planeShape = new Plane.ShapeBuilder()
		.setCrop(mGLFX.getParameter("cropLeft"),
				 mGLFX.getParameter("cropTop"),
				 mGLFX.getParameter("cropWidth"), 
				 mGLFX.getParameter("cropHeight"))
		.build();	
    	
    	mGLShapeList.add(planeShape);    	
    }
  
}
