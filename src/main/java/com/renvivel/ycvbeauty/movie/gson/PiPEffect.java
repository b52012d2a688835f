/*
 * Describes one keyframe of a picture-in-picture transform: a progress value plus optional
 * position, scale, rotation and opacity. A null field means that property is not set. The isValid
 * checks let callers use only the properties that are present and finite. Setters return the same
 * object so calls can be chained. equals compares every field with null-aware matching.
 */
package com.renvivel.ycvbeauty.movie.gson;

import com.google.gson.annotations.SerializedName;

public class PiPEffect
    implements Cloneable
{
    private static final String TAG = "PiPEffect";
    private static final boolean DEBUG = false;

    /**
     * Gson maps these fields to the single-letter keys given here, so renaming the annotations
     * changes the stored format.
     */
    @SerializedName("p")
    private float mKeyFrameProgress;

    @SerializedName("x")
    private Float mPositionX = null;
    @SerializedName("y")
    private Float mPositionY = null;

    @SerializedName("w")
    private Float mScaleWidth = null;
    @SerializedName("h")
    private Float mScaleHeight = null;

    @SerializedName("r")
    private Integer mRotate = null;

    @SerializedName("o")
    private Float mOpacity = null;


    /**
     * Only the progress is set here; every optional property stays null, so each isValid method
     * returns false until a setter fills it.
     */
    public PiPEffect(float keyframeProgress)
    {
        this.mKeyFrameProgress = keyframeProgress;
    }


    public PiPEffect(float keyframeProgress, float positionX, float positionY, float scaleWidth, float scaleHeight,
        int rotate, float opacity)
    {
        this.mKeyFrameProgress = keyframeProgress;
        this.mPositionX = positionX;
        this.mPositionY = positionY;
        this.mScaleWidth = scaleWidth;
        this.mScaleHeight = scaleHeight;
        this.mRotate = rotate;
        this.mOpacity = opacity;
    }


    /**
     * Returns the primitive progress boxed, so the result is never null.
     */
    public Float getKeyFrameProgress()
    {
        return mKeyFrameProgress;
    }


    public Float getPositionX()
    {
        return mPositionX;
    }


    public Float getPositionY()
    {
        return mPositionY;
    }


    public Float getScaleWidth()
    {
        return mScaleWidth;
    }


    public Float getScaleHeight()
    {
        return mScaleHeight;
    }


    public Integer getRotate()
    {
        return mRotate;
    }


    public Float getOpacity()
    {
        return mOpacity;
    }


    /**
     * Rejects null, NaN and infinite opacity.
     */
    public boolean isValidOpacity()
    {
        return null != mOpacity && !mOpacity.isNaN() && !mOpacity.isInfinite();
    }


    /**
     * Both coordinates must be present and finite; a single missing or NaN coordinate makes the
     * whole position invalid.
     */
    public boolean isValidPosition()
    {
        return null != mPositionX && !mPositionX.isNaN() && !mPositionX.isInfinite() && null != mPositionY
            && !mPositionY.isNaN() && !mPositionY.isInfinite();
    }


    /**
     * Only null is checked because an Integer cannot be NaN or infinite.
     */
    public boolean isValidRotate()
    {
        return null != mRotate;
    }


    /**
     * Like position, both width and height must be non-null and finite.
     */
    public boolean isValidScale()
    {
        return null != mScaleWidth && !mScaleWidth.isNaN() && !mScaleWidth.isInfinite() && null != mScaleHeight
            && !mScaleHeight.isNaN() && !mScaleHeight.isInfinite();
    }


    /**
     * Returns this for chaining, e.g. new PiPEffect(0.5f).setPosition(x, y).setOpacity(1f).
     */
    public PiPEffect setOpacity(Float opacity)
    {
        this.mOpacity = opacity;
        return this;
    }


    public PiPEffect setPosition(Float xPosition, Float yPosition)
    {
        this.mPositionX = xPosition;
        this.mPositionY = yPosition;
        return this;
    }


    public PiPEffect setRotate(Integer rotate)
    {
        this.mRotate = rotate;
        return this;
    }


    public PiPEffect setScale(Float width, Float height)
    {
        this.mScaleWidth = width;
        this.mScaleHeight = height;
        return this;
    }

    /**
     * Uses Number.equals, so boxed Floats compare by bit pattern: NaN equals NaN, and 0.0f differs
     * from -0.0f.
     */
    private static boolean equals(Number a, Number b)
    {
        return (a == null && b == null) || (a != null && a.equals(b)) || (b != null && b.equals(a));
    }


    @Override
    public boolean equals(Object aObj)
    {
        if (!(aObj instanceof PiPEffect))
            return false;
        PiPEffect other = (PiPEffect) aObj;
        // Progress is compared with ==, so NaN progress never matches, even against the same
        // object.
        return this.mKeyFrameProgress == other.mKeyFrameProgress
            && equals(this.mPositionX, other.mPositionX)
            && equals(this.mPositionY, other.mPositionY)
            && equals(this.mScaleWidth, other.mScaleWidth)
            && equals(this.mScaleHeight, other.mScaleHeight)
            && equals(this.mRotate, other.mRotate)
            && equals(this.mOpacity, other.mOpacity);
    }


    /**
     * Shallow copy; the boxed fields are shared with the original.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }


    public PiPEffect copy()
    {
        try
        {
            return (PiPEffect) this.clone();
        }
        catch (CloneNotSupportedException err)
        {
            // DO NOTHING
        }

        return null;
    }

}
