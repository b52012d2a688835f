/*
 * Animates a pan and zoom between a begin rectangle and an end rectangle by transforming one
 * plane. The constructor turns each rectangle into a uniform scale and an x/y offset. prepare
 * interpolates between them by the current time, builds a model matrix and applies it to the first
 * shape in mGLShapeList.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

import app.log.ValueDefaults;

import android.opengl.Matrix;

import cesar.params.FloatParam;

import com.torletro.cesar.glrenderer.GLRenderHandler;
import com.torletro.cesar.glrenderer.Plane;

import java.util.Map;

public class KenBurnsNew extends GLRenderHandler {

    /**
     * Rebuilt from identity on every prepare, so no transform carries over between frames.
     */
    protected float[] mModelMatrix = new float[16];

    float mfBeginScale;
    float mfEndScale;
    float mfBeginOffsetX;
    float mfBeginOffsetY;
    float mfEndOffsetX;
    float mfEndOffsetY;

    public KenBurnsNew(final Map<String, Object> args) {
        super(args);

        // Begin position (scale only)
        mfBeginScale = ((FloatParam)mGLFX.getParameter("beginRight")).getValue()
                - ((FloatParam)mGLFX.getParameter("beginLeft")).getValue();
        // The larger side decides the scale so the whole rectangle fits: width 0.5 and height 0.4
        // give 0.5, and so a scale of 2. A rectangle of size zero gives 1/0, which is Infinity.
        mfBeginScale = Math.max(mfBeginScale,
                ((FloatParam)mGLFX.getParameter("beginBottom")).getValue()
                        - ((FloatParam)mGLFX.getParameter("beginTop")).getValue());
        mfBeginScale = 1.0f / mfBeginScale;

        // End position (scale only)
        mfEndScale = ((FloatParam)mGLFX.getParameter("endRight")).getValue()
                - ((FloatParam)mGLFX.getParameter("endLeft")).getValue();
        mfEndScale = Math.max(mfEndScale,
                ((FloatParam)mGLFX.getParameter("endBottom")).getValue()
                        - ((FloatParam)mGLFX.getParameter("endTop")).getValue());
        mfEndScale = 1.0f / mfEndScale;

        // Begin position (offset only)
        mfBeginOffsetX = ((FloatParam)mGLFX.getParameter("beginLeft")).getValue() +
                ((FloatParam)mGLFX.getParameter("beginRight")).getValue();
        // The offset is the distance from the rectangle's center to 0.5, times twice the scale.
        // For left 0, right 0.5, top 0 and bottom 0.5 (scale 2), X is 0.5 - 0.25 = 0.25, which
        // times 4 gives 1. Y is negated to -0.25, which times 4 gives -1. A centered rectangle
        // gives 0.
        mfBeginOffsetX = 0.5f - mfBeginOffsetX / 2.0f;
        mfBeginOffsetX *= mfBeginScale * 2.0f;
        mfBeginOffsetY = ((FloatParam)mGLFX.getParameter("beginTop")).getValue() +
                ((FloatParam)mGLFX.getParameter("beginBottom")).getValue();
        mfBeginOffsetY = 0.5f - mfBeginOffsetY / 2.0f;
        mfBeginOffsetY = -mfBeginOffsetY;
        mfBeginOffsetY *= mfBeginScale * 2.0f;

        // End position (offset only)
        mfEndOffsetX = ((FloatParam)mGLFX.getParameter("endLeft")).getValue() +
                ((FloatParam)mGLFX.getParameter("endRight")).getValue();
        mfEndOffsetX = 0.5f - mfEndOffsetX / 2.0f;
        mfEndOffsetX *= mfEndScale * 2.0f;
        mfEndOffsetY = ((FloatParam)mGLFX.getParameter("endTop")).getValue() +
                ((FloatParam)mGLFX.getParameter("endBottom")).getValue();
        mfEndOffsetY = 0.5f - mfEndOffsetY / 2.0f;
        mfEndOffsetY = -mfEndOffsetY;
        mfEndOffsetY *= mfEndScale * 2.0f;

        mGLShapeList.add(new Plane.ShapeBuilder()
                .setCrop(
                        mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight"))
                .setRotation(
                        mGLFX.getParameter("rotateAngleX"),
                        mGLFX.getParameter("rotateAngleY"),
                        mGLFX.getParameter("rotateAngleZ"))
                .build());
    }

    @Override
    public void prepare(final Map<String, Object> args) {
        super.prepare(args);

        // Calculate interpolation scale and offset
        long beginTime = ValueDefaults.longOrDefault((Long)args.get("startTime"));
        long endTime = ValueDefaults.longOrDefault((Long)args.get("endTime"));
        long timePos = ValueDefaults.longOrDefault((Long)args.get("timeUs"));
        // t is not clamped, so times outside start..end extrapolate. Equal start and end times
        // divide by zero and give Infinity or NaN.
        float t = ((float)(timePos-beginTime)) / (endTime-beginTime);
        float fScale = mfBeginScale + (mfEndScale - mfBeginScale) * t;
        float fOffsetX = mfBeginOffsetX + (mfEndOffsetX - mfBeginOffsetX) * t;
        float fOffsetY = mfBeginOffsetY + (mfEndOffsetY - mfBeginOffsetY) * t;

        Matrix.setIdentityM(mModelMatrix, 0);
        // Android's Matrix multiplies on the right, so vertices are scaled first and translated
        // after, which is why the offsets were already multiplied by the scale. Halfway between
        // scale 1, offset 0 and scale 2, offset (1, -1), this gives scale 1.5 and translation
        // (0.5, -0.5).
        Matrix.translateM(mModelMatrix, 0, fOffsetX, fOffsetY, 0.0f);
        Matrix.scaleM(mModelMatrix, 0, fScale, fScale, 1.0f);

        mGLShapeList.get(0).applyTransform(mModelMatrix);
    }
}
