/*
 * Describes a region-of-interest animation as a type code with begin and end rectangles,
 * serialised by Gson. getRandomROIEffect asks RoiFactory to choose a region change for a media
 * file and wraps the result as a RANDOM effect. clone gives the copy its own ROI objects, and
 * equals compares the type and both rectangles with null-aware matching.
 */
package com.renvivel.ycvbeauty.movie.gson;

import android.graphics.RectF;

import com.google.gson.annotations.SerializedName;

import app.media.timeline.Cut;
import app.media4.RoiFactory;

public class ROIEffect
    implements Cloneable
{
    /**
     * The int codes double as indexes into names, which toString reads, so a type outside 0 to 2
     * makes toString throw.
     */
    public static class EffectType
    {
        public static final int NONE = 0;
        public static final int RANDOM = 1;
        public static final int CUSTOM = 2;

        private static final String[] names = { "NONE", "RANDOM", "CUSTOM" };
    }

    /**
     * One rectangle stored as left, top, right and bottom edges.
     */
    public static class ROI
        implements Cloneable
    {
        @SerializedName("left") private float left;
        @SerializedName("top") private float top;
        @SerializedName("right") private float right;
        @SerializedName("bottom") private float bottom;

        public ROI(float left, float top, float right, float bottom)
        {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        /**
         * The first four assignments are overwritten at once, so every edge ends up taken from
         * rectf.
         */
        public ROI(RectF rectf)
        {
            this.left = 0.0f;
            this.top = 0.0f;
            this.right = 1.0f;
            this.bottom = 1.0f;
            this.left = rectf.left;
            this.top = rectf.top;
            this.right = rectf.right;
            this.bottom = rectf.bottom;
        }

        public Object clone() throws CloneNotSupportedException
        {
            return super.clone();
        }

        public ROI copy()
        {
            try
            {
                return (ROI) this.clone();
            }
            catch (CloneNotSupportedException err)
            {
                // DO NOTHING
            }

            return null;
        }

        @Override
        public boolean equals(Object aObj)
        {
            if (!(aObj instanceof ROI))
                return false;
            ROI other = (ROI) aObj;
            // Edges are compared with float ==, so an ROI with a NaN edge never equals another
            // ROI, itself included.
            return left == other.left && top == other.top && right == other.right && bottom == other.bottom;
        }

        public float getBottom()
        {
            return bottom;
        }

        /**
         * Height is bottom minus top, e.g. top 0.25 and bottom 0.75 give 0.5; it is negative if
         * the edges are swapped.
         */
        public float getHeight()
        {
            return bottom - top;
        }

        public float getLeft()
        {
            return left;
        }

        public RectF getRect()
        {
            return new RectF(this.left, this.top, this.right, this.bottom);
        }

        public float getRight()
        {
            return right;
        }

        public float getTop()
        {
            return top;
        }

        /**
         * Width is right minus left, with the same sign rule as getHeight.
         */
        public float getWidth()
        {
            return right - left;
        }
    }

    @SerializedName("type") private int type;
    @SerializedName("beginROI") private ROI beginROI;
    @SerializedName("endROI") private ROI endROI;

    public ROIEffect(int aType, ROI aBeginROI, ROI aEndROI)
    {
        this.type = aType;
        this.beginROI = aBeginROI;
        this.endROI = aEndROI;
    }

    private static ROI asROI(Cut.RoiEffect.RoiRect roiRect)
    {
        // A missing rectangle gives a null ROI, so an effect built here can have a null begin or
        // end.
        return (roiRect != null) ? new ROI(roiRect.toRectF()) : null;
    }

    public static ROIEffect getRandomROIEffect(String mediaPath, float intensity)
    {
        // Returns null when the factory chooses no region.
        Cut.RoiEffect randomRoi =  RoiFactory.chooseRoi(mediaPath, intensity, false);
        if (null == randomRoi)
            return null;
        ROI begin = asROI(randomRoi.getBegin());
        ROI end = asROI(randomRoi.getEnd());
        return new ROIEffect(EffectType.RANDOM, begin, end);
    }

    public Object clone() throws CloneNotSupportedException
    {
        // Both ROIs are copied so that the clone does not share rectangle objects with the
        // original; a null ROI stays null.
        ROIEffect copy = (ROIEffect) super.clone();
        if (this.beginROI != null)
            copy.beginROI = this.beginROI.copy();
        if (this.endROI != null)
            copy.endROI = this.endROI.copy();
        return copy;
    }

    public ROIEffect copy()
    {
        try
        {
            return (ROIEffect) this.clone();
        }
        catch (CloneNotSupportedException err)
        {
            // DO NOTHING
        }

        return null;
    }

    @Override
    public boolean equals(Object aObj)
    {
        if (!(aObj instanceof ROIEffect))
            return false;
        ROIEffect other = (ROIEffect) aObj;
        if (type != other.type)
            return false;
        // A null begin or end ROI matches only another null, and the same rule applies to endROI
        // below.
        if (beginROI != null) {
            if (!beginROI.equals(other.beginROI))
                return false;
        } else if (other.beginROI != null)
            return false;
        if (endROI != null) {
            if (!endROI.equals(other.endROI))
                return false;
        } else if (other.endROI != null)
            return false;
        return true;
    }

    public ROI getBeginROI()
    {
        return beginROI;
    }

    public ROI getEndROI()
    {
        return endROI;
    }

    public int getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        // Calls getRect on both ROIs, so it throws NullPointerException when either is null.
        return "(movie.ROIEffect [type = " + EffectType.names[type]
            + ", beginROI = " + beginROI.getRect()
            + ", endROI = " + endROI.getRect()
            + "])";
    }
}
