/*
 * Scales one cropped, rotated plane by factors derived from two ratio parameters. The constructor
 * builds the plane from the crop and rotation parameters, and prepare recomputes the model matrix
 * and applies it to that plane.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.Matrix;

import cesar.params.FloatParam;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.Plane;
import com.torletro.cesar.glrenderer.QuadRenderer;

import java.util.Map;

public class ZoomIn extends GLRenderHandler
{
    float mfRatioW;
    float mfRatioH;
    /**
     * The matrix is reset to identity on every prepare, so repeated calls do not compound the
     * scale.
     */
    protected float [] mModelMatrix = new float[16];
    
    /**
     * Constructor
     */    
    public ZoomIn(Map<String, Object> rendererParams) {
        super(rendererParams);
        
        QuadRenderer planeShape = new Plane.ShapeBuilder()
        .setCrop(mGLFX.getParameter("cropLeft"),
                 mGLFX.getParameter("cropTop"),
                 mGLFX.getParameter("cropWidth"), 
                 mGLFX.getParameter("cropHeight"))
        .setRotation(mGLFX.getParameter("rotateAngleX"),			
        		mGLFX.getParameter("rotateAngleY"),			
        		mGLFX.getParameter("rotateAngleZ"))
        .build();    	
        
        mGLShapeList.add(planeShape);
    }
    
    @Override
    public void prepare(Map<String, Object> rendererParams) {
    	super.prepare(rendererParams);
                
        mfRatioW = ((FloatParam)mGLFX.getParameter("IDS_Vi_Param_RatioW_Name")).getValue();
        mfRatioH = ((FloatParam)mGLFX.getParameter("IDS_Vi_Param_RatioH_Name")).getValue();
        
        // turn the ratio parameters into scale factors for the model matrix
        mfRatioW = 1f / (-0.4375f * mfRatioW + 1f);
        // A ratio of 0 leaves the scale at 1, and a ratio of 1 gives 1/0.5625, about 1.78.
        mfRatioH = 1f / (-0.4375f * mfRatioH + 1f);
        
		Matrix.setIdentityM(mModelMatrix, 0);        
		Matrix.scaleM(mModelMatrix, 0, mfRatioW, mfRatioH, 1.0f);
		// The scale goes to the first shape in the list, after both ratios have been converted.
		mGLShapeList.get(0).applyTransform(mModelMatrix);
    }
}
