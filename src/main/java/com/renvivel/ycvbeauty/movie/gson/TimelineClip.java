/*
 * Serves as the base for timeline clips and holds the fields Gson serialises for all of them.
 * These are the in and out times in microseconds, a type code and the original media duration.
 * getClipDuration works from the in and out times alone. Subclasses implement copying through this
 * class's clone.
 */
package com.renvivel.ycvbeauty.movie.gson;

import com.google.gson.annotations.SerializedName;

public abstract class TimelineClip
    implements Cloneable
{
    @SerializedName("inTimeUs")
    private long mInTimeUs;
    @SerializedName("outTimeUs")
    private long mOutTimeUs;
    @SerializedName("type")
    private int mType;
    @SerializedName("originalDurationUs")
    private long mOriginalDurationUs;


    public long getInTimeUs()
    {
        return mInTimeUs;
    }

    public long getOutTimeUs()
    {
        return mOutTimeUs;
    }

    public void setOutTimeUs(long usOutTimeUs)
    {
        mOutTimeUs = usOutTimeUs;
    }


    public void setInTimeUs(long usInTimeUs)
    {
        mInTimeUs = usInTimeUs;
    }

    public int getType()
    {
        return mType;
    }

    public void setType(int type)
    {
        this.mType = type;
    }

    public long getOriginalDurationUs()
    {
        return mOriginalDurationUs;
    }

    public void setOriginalDurationUs(long usOriginalDuration)
    {
        mOriginalDurationUs = usOriginalDuration;
    }

    /**
     * Derived from in and out only and independent of the original duration, e.g. in 1,000,000 and
     * out 3,500,000 give 2,500,000.
     */
    public long getClipDuration()
    {
        return mOutTimeUs - mInTimeUs;
    }

    /**
     * Shallow field-by-field copy; because this class implements Cloneable, the super.clone calls
     * in subclasses succeed.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
