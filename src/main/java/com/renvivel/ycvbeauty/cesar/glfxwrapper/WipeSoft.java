/*
 * Builds a renderer holding one quad cropped by the effect's crop parameters; with no overrides,
 * all drawing comes from the GLRenderHandler base.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.util.Map;

public class WipeSoft extends GLRenderHandler
{
	/**
	 * Constructor
	 */    
	public WipeSoft(Map<String, Object> rendererParams) {
    	super(rendererParams);

    	// The plane is built once, in the constructor, and added to the shape list.
    	QuadRenderer planeShape = new Plane.ShapeBuilder()
		.setCrop(mGLFX.getParameter("cropLeft"),
				 mGLFX.getParameter("cropTop"),
				 mGLFX.getParameter("cropWidth"), 
				 mGLFX.getParameter("cropHeight"))
		.build();	
    	
    	mGLShapeList.add(planeShape);    	
    }
}
