/*
 * Holds speed, easing, reverse and repeat settings for a time range in microseconds, serialised by
 * Gson. Duration methods pass these settings to TimeWarp. The estimated total adds each extra play
 * of the unwarped range to the warped first play. equals compares only speed, easing, play count
 * and reverse, so two objects with different ranges or reverse paths can still be equal.
 */
package com.renvivel.ycvbeauty.movie.gson;

import com.google.gson.annotations.SerializedName;

import app.media4.TimeWarp;

public class TimeShift
    implements Cloneable
{
    private static final String TAG = "TimeShift";
    private static final boolean DEBUG = false;
    /**
     * The float literal 1.0F widens exactly to the double 1.0, which hasSpeed compares against.
     */
    private static final double DEFAULT_SPEED = 1.0F;
    private static final boolean DEFAULT_EASE_IN = false;
    private static final boolean DEFAULT_EASE_OUT = false;
    private static final boolean DEFAULT_SPEED_AT_LAST = true;
    private static final boolean DEFAULT_REVERSE = false;
    private static final int DEFAULT_PLAY_TIME = 1;
    private static final boolean DEFAULT_REPLAY_WITH_REVERSE = false;

    /**
     * Path to a reversed copy of the media; it is not part of equals.
     */
    @SerializedName("reverseVideoPath") private String mReverseVideoPath;
    @SerializedName("inTimeUs") private long inTimeUs;
    @SerializedName("outTimeUs") private long outTimeUs;
    @SerializedName("speed") private double speedFactor = DEFAULT_SPEED;
    @SerializedName("easeIn") private boolean easeIn = DEFAULT_EASE_IN;
    @SerializedName("easeOut") private boolean easeOut = DEFAULT_EASE_OUT;
    @SerializedName("speedAtLast") private boolean speedAtLast = DEFAULT_SPEED_AT_LAST;
    @SerializedName("reverse") private boolean reverse = DEFAULT_REVERSE;
    @SerializedName("plays") private int playTimes = DEFAULT_PLAY_TIME;
    @SerializedName("replayWithReverse") private boolean replayWithReverse = DEFAULT_REPLAY_WITH_REVERSE;

    public long getInTimeUs()
    {
        return inTimeUs;
    }

    public long getOutTimeUs()
    {
        return outTimeUs;
    }

    public double getSpeedFactor()
    {
        return speedFactor;
    }

    public boolean isEaseIn()
    {
        return easeIn;
    }

    public boolean isEaseOut()
    {
        return easeOut;
    }

    public boolean isSpeedAtLast()
    {
        return speedAtLast;
    }

    public boolean isReverse()
    {
        return reverse;
    }

    /**
     * Plain out minus in, so it is negative if out is before in.
     */
    public long getOriginalDurationUs()
    {
        return (outTimeUs - inTimeUs);
    }

    /**
     * Uses the trim bounds passed in, not the stored in/out times, and builds a new TimeWarp on
     * each call with the current speed and easing.
     */
    public long getMediaTimeUs(long aTrimInUs, long aTrimOutUs, long aTimelineStartUs)
    {
        TimeWarp timeWrap = new TimeWarp(aTrimInUs, aTrimOutUs, easeIn, easeOut);
        timeWrap.setSpeed(speedFactor);
        return timeWrap.getMediaTime(aTimelineStartUs);
    }

    /**
     * Uses the stored in/out times with the current easing and speed.
     */
    public long getSpeedEffectDurationUs()
    {
        return TimeWarp.computeTimeWarpDuration(inTimeUs, outTimeUs, easeIn, easeOut, speedFactor);
    }

    /**
     * Example: warped duration 2,000,000, original 4,000,000, playTimes 3 and replayWithReverse on
     * give 2,000,000 + 4,000,000 × (2 × 2) = 18,000,000; playTimes of 1 or less adds nothing
     * because of Math.max.
     */
    public long getEstimatedTotalDurationUs()
    {
        return this.getSpeedEffectDurationUs()
               + (this.getOriginalDurationUs() * (Math.max(playTimes - 1, 0) * (this.isReplayWithReverse() ? 2 : 1)));
    }

    /**
     * The test is exact, so a speed of 0.9999 counts as having speed.
     */
    public boolean hasSpeed()
    {
        return (speedFactor != DEFAULT_SPEED);
    }

    public int getPlayTimes()
    {
        return this.playTimes;
    }

    public boolean isReplayWithReverse()
    {
        return replayWithReverse;
    }

    public void setEaseIn(boolean aEaseIn)
    {
        this.easeIn = aEaseIn;
    }

    public void setEaseOut(boolean aEaseOut)
    {
        this.easeOut = aEaseOut;
    }

    public void setInTimeUs(long aInTimeUs)
    {
        this.inTimeUs = aInTimeUs;
    }

    public void setOutTimeUs(long aOutTimeUs)
    {
        this.outTimeUs = aOutTimeUs;
    }

    public void setPlayTimes(int times)
    {
        this.playTimes = times;
    }

    public void setReplayWithReverse(boolean replayWithReverse)
    {
        this.replayWithReverse = replayWithReverse;
    }

    public void setReverse(boolean aReverse)
    {
        this.reverse = aReverse;
    }

    public void setSpeedAtLast(boolean aSpeedAtLast)
    {
        this.speedAtLast = aSpeedAtLast;
    }

    public void setSpeedFactor(double aSpeedFactor)
    {
        this.speedFactor = aSpeedFactor;
    }

    public String getReverseFilePath()
    {
        return mReverseVideoPath;
    }

    public void setReverseFilePath(String reverseFilePath)
    {
        mReverseVideoPath = reverseFilePath;
    }

    public static boolean equals(TimeShift a, TimeShift b)
    {
        // Null-aware comparison: true when both are null, or when either non-null side reports
        // itself equal to the other.
        return (a == null && b == null) || (a != null && a.equals(b)) || (b != null && b.equals(a));
    }

    @Override
    public boolean equals(Object aObj)
    {
        if (!(aObj instanceof TimeShift))
            return false;
        TimeShift other = (TimeShift) aObj;
        // The in/out times, reverse path, speedAtLast and replayWithReverse are not compared.
        return this.speedFactor == other.speedFactor
            && this.easeIn == other.easeIn
            && this.easeOut == other.easeOut
            && this.playTimes == other.playTimes
            && this.reverse == other.reverse;
    }

    /**
     * Shallow copy of every field, including the reverse path reference.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public TimeShift copy()
    {
        try
        {
            return (TimeShift) this.clone();
        }
        catch (CloneNotSupportedException err)
        {
            // DO NOTHING
        }

        return null;
    }
}
