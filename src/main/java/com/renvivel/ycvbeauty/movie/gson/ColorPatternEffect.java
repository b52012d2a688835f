/*
 * Holds colour-pattern settings that Gson serialises: an ARGB background colour and an aspect
 * ratio that defaults to 16:9. Equality looks only at the background colour, and copy returns a
 * field-by-field clone.
 */
package com.renvivel.ycvbeauty.movie.gson;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

public class ColorPatternEffect
    implements Cloneable
{
    private static final int ASPECT_RATIO_WIDTH = 16;
    private static final int ASPECT_RATIO_HEIGHT = 9;

    @SerializedName("aspectRatioWidth") private int aspectRatioWidth = ASPECT_RATIO_WIDTH;
    @SerializedName("aspectRatioHeight") private int aspectRatioHeight = ASPECT_RATIO_HEIGHT;
    @SerializedName("backgroundColor") private int backgroundColor;

    public ColorPatternEffect()
    {
        // The no-argument constructor uses opaque black as the background.
        this(Color.BLACK);
    }

    public ColorPatternEffect(int aARGBColor)
    {
        this.backgroundColor = aARGBColor;
    }

    public int getAspectRatioHeight()
    {
        return aspectRatioHeight;
    }

    public int getAspectRatioWidth()
    {
        return aspectRatioWidth;
    }

    public int getBackgroundColor()
    {
        return backgroundColor;
    }

    public void setAspectRatioHeight(int aAspectRatioHeight)
    {
        this.aspectRatioHeight = aAspectRatioHeight;
    }

    public void setAspectRatioWidth(int aAspectRatioWidth)
    {
        this.aspectRatioWidth = aAspectRatioWidth;
    }

    public void setBackgroundColor(int aBackgroundColor)
    {
        this.backgroundColor = aBackgroundColor;
    }

    /**
     * Null-aware comparison: true when both are null, or when either non-null side reports itself
     * equal to the other.
     */
    public static boolean equals(ColorPatternEffect a, ColorPatternEffect b)
    {
        return (a == null && b == null) || (a != null && a.equals(b)) || (b != null && b.equals(a));
    }

    @Override
    public boolean equals(Object aObj)
    {
        if (!(aObj instanceof ColorPatternEffect))
            return false;
        ColorPatternEffect other = (ColorPatternEffect) aObj;
        // Aspect ratio is not compared, so two effects that differ only in aspect ratio count as
        // equal.
        return this.backgroundColor == other.backgroundColor;
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public ColorPatternEffect copy()
    {
        try
        {
            return (ColorPatternEffect) this.clone();
        }
        catch (CloneNotSupportedException err)
        {
            // DO NOTHING
        }

        // Reached only when clone throws, in which case copy returns null.
        return null;
    }
}
