/*
 * Pulses the cropped, rotated input plane by scaling it up and back down once per beat, anchoring
 * each beat to a different corner in turn. prepare, called each frame, derives the beat length
 * from the frequency parameter and the peak scale from the strength parameter. It then finds how
 * far the current time is into the beat and advances the anchor corner when that fraction wraps
 * around. Finally it stores a scale-about-corner matrix as the first shape's transform; drawing is
 * left to the superclass.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import android.opengl.Matrix;

import cesar.params.IntParam;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.Plane;

import java.util.Map;

public class Rocking extends GLRenderHandler {

    /**
     * The fraction of a beat at which the scale peaks.
     */
    private static final float ROCKING_BOUNDARY = 0.4f;

    protected float[] mModelMatrix = new float[16];
    float mfStrength;
    long mlBeatingDuration;
    /**
     * Starts at -1 so the first frame never counts as a wrap.
     */
    float mfOldProgress = -1;
    /**
     * Index of the anchor corner, cycling through 0 to 3.
     */
    int mDirection = 0;

    public Rocking(Map<String, Object> params) {
        super(params);

        mGLShapeList.add(new Plane.ShapeBuilder().setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight")).setRotation(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"), mGLFX.getParameter("rotateAngleZ")).build());
    }

    @Override public void prepare(Map<String, Object> params) {
        super.prepare(params);
        long startTime = (long) params.get("startTime");
        long timeUs = (long) params.get("timeUs");

        // Beat length in timeUs units, with frequency as beats per 10,000,000 units: 5 gives
        // 2,000,000. Integer division truncates, so 3 gives 3,333,333.
        mlBeatingDuration = 10000000 / ((IntParam) mGLFX.getParameter("IDS_Vi_Param_Frequency_Name")).getValue();
        // Strength is a percentage, so 150 means a peak scale of 1.5.
        mfStrength = ((IntParam) mGLFX.getParameter("IDS_Vi_Param_Strength_Name")).getValue() / 100f;
        float fProgress = (float) ((timeUs - startTime) % mlBeatingDuration) / mlBeatingDuration;

        // Progress only drops when a new beat begins, so each wrap moves the anchor to the next
        // corner.
        if (fProgress < mfOldProgress) {
            mDirection = (mDirection + 1) % 4;
        }
        mfOldProgress = fProgress;
        float scale = 0;

        // A quadratic ease from 1 up to the strength at the boundary and back to 1 at the end of
        // the beat. With strength 1.5, progress 0.2 gives 0.5×0.04/0.16+1 = 1.125, 0.4 gives 1.5,
        // and 0.7 (p = 0.3) gives 0.5×0.09/0.36+1 = 1.125.
        if (fProgress < ROCKING_BOUNDARY) {
            scale = (mfStrength - 1f) * fProgress * fProgress / ROCKING_BOUNDARY / ROCKING_BOUNDARY + 1;
        } else {
            float p = 1 - fProgress;
            scale = (mfStrength - 1f) * p * p / (1 - ROCKING_BOUNDARY) / (1 - ROCKING_BOUNDARY) + 1f;
        }
        float scaleOffsetX = 0;
        float scaleOffsetY = 0;
        // Corners are visited in the order (1,-1), (-1,-1), (-1,1), (1,1). The default shares case
        // 1, although the modulo keeps the index within 0–3.
        switch (mDirection) {
            case 0:
                scaleOffsetX = 1;
                scaleOffsetY = -1;
                break;
            case 1:
            default:
                scaleOffsetX = -1;
                scaleOffsetY = -1;
                break;
            case 2:
                scaleOffsetX = -1;
                scaleOffsetY = 1;
                break;
            case 3:
                scaleOffsetX = 1;
                scaleOffsetY = 1;
                break;
        }
        // translateM and scaleM post-multiply, so the matrix is T(corner)·S·T(-corner): the plane
        // scales about the chosen corner, which stays fixed.
        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.translateM(mModelMatrix, 0, scaleOffsetX, scaleOffsetY, 0f);
        Matrix.scaleM(mModelMatrix, 0, scale, scale, 1f);
        Matrix.translateM(mModelMatrix, 0, -scaleOffsetX, -scaleOffsetY, 0f);
        mGLShapeList.get(0).applyTransform(mModelMatrix);
    }
}
