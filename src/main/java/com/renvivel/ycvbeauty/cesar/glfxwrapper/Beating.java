/*
 * Draws the effect's input on one plane, cropped and rotated by the effect parameters, and makes
 * its size pulse over time. On each frame, prepare turns the frequency and strength parameters
 * into a uniform scale and writes it into the plane's model transform.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.Matrix;

import cesar.params.IntParam;
import cesar.params.Param;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.Plane;

import java.util.Map;

public class Beating extends GLRenderHandler {

    /**
     * Share of each period spent growing toward the peak scale; the remaining 0.8 of the period
     * shrinks back to 1.
     */
    private static final float BEATING_PEAK = 0.2f;   //  fraction of total period
    protected float[] mModelMatrix = new float[16];
            
    public Beating(Map<String, Object> effectParams) {
        super(effectParams);

        // Set up the shapes to render
        mGLShapeList.add(
            new Plane.ShapeBuilder()
            .setCrop(
                (Param)mGLFX.getParameter("cropLeft"),
                (Param)mGLFX.getParameter("cropTop"),
                (Param)mGLFX.getParameter("cropWidth"),
                (Param)mGLFX.getParameter("cropHeight")
            )
            .setRotation(
                (Param)mGLFX.getParameter("rotateAngleX"),
                (Param)mGLFX.getParameter("rotateAngleY"),
                (Param)mGLFX.getParameter("rotateAngleZ")
            )
            .build());
    }
    
    @Override
    public void prepare(Map<String, Object> stateParams) {
    	super.prepare(stateParams);    	

        long startTime = (Long)stateParams.get("startTime");
        long videoPosInUs = (Long)stateParams.get("timeUs");
        // The period in microseconds is 10,000,000 divided by the frequency value, so 10 gives
        // 1,000,000. A value of 0 throws ArithmeticException from the long division.
        long beatingIntervalInUs = 10000000L/((IntParam)mGLFX.getParameter("IDS_Vi_Param_Frequency_Name")).getValue();
        float fBeatingIntensity = ((IntParam)mGLFX.getParameter("IDS_Vi_Param_Strength_Name")).getValue()/100.0f;


        float scale = 1.0f;
        // Phase within the current period, from 0 up to just below 1.
        float t = (float)((videoPosInUs-startTime)%beatingIntervalInUs)/(float)beatingIntervalInUs;
        // With strength 150 the intensity is 1.5. At t = 0.1 the scale is 1 + 0.5 * 0.1 / 0.2 =
        // 1.25, at t = 0.2 it peaks at 1.5, and at t = 0.6 it is 1 + 0.5 * 0.4 / 0.8 = 1.25.
        if (t < BEATING_PEAK) {
            scale += (fBeatingIntensity-1.0f)*t/BEATING_PEAK;
        } else {
            scale += (fBeatingIntensity-1.0f)*(1.0f-t)/(1.0f-BEATING_PEAK);
        }

        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.scaleM(mModelMatrix, 0, scale, scale, 1.0f);
        mGLShapeList.get(0).applyTransform(mModelMatrix);

    }
}
