/*
 * Holds one Gson-serialized timeline entry: a begin and end time in microseconds, the TimelineClip
 * played in that span, and playback settings such as speed, volume, mute, fades and rotation.
 * getEndUs scales the stored span by speed to give the end time, while getTLDurationUs returns the
 * unscaled span. clone() also clones the clip, so a copy can be edited on its own.
 */
package com.renvivel.ycvbeauty.movie.gson;

import app.media2.TimeFormatter;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class TimelineUnit implements Cloneable, TimeFormatter {
    @SuppressWarnings("unused") private static final boolean DEBUG = false;
    private static final String TAG = "TimelineUnit";

    /**
     * Type codes are distinct single bits (1, 2, 4, 8, 16).
     */
    public static final int TYPE_VIDEO = 1;     // 0x01
    public static final int TYPE_TITLE = 1 << 1; // 0x02
    public static final int TYPE_AUDIO = 1 << 2; //  0x04
    public static final int TYPE_PIP = 1 << 3; //0x08
    public static final int TYPE_PARTICLE = 1 << 4; // 0x10

    @SerializedName("beginUs") private long mBeginUs;
    @SerializedName("endUs") private long mEndUs;
    @SerializedName("timelineClip") private TimelineClip mTimelineClip;
    @SerializedName("volume") private float mVolume = 1f;
    @SerializedName("speed") private float mSpeed = 1f;
    @SerializedName("isMute") private boolean mIsMute = false;

    @SerializedName("fadeInDurationUs") private long mFadeInDurationUs = 0L;

    @SerializedName("fadeOutDurationUs") private long mFadeOutDurationUs = 0L;

    @SerializedName("UserRotate") private int mUserRotate = 0;

    /**
     * Creates a copy, may return null.
     *
     * @return a copy or null
     */
    public TimelineUnit copy() {
        try {
            // A CloneNotSupportedException is printed and turned into a null result, so callers
            // must check for null.
            return (TimelineUnit) clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Copies this unit together with its timeline clip.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        TimelineUnit that = (TimelineUnit) super.clone();

        if (mTimelineClip != null) {
            // The clip's own clone override runs here, so a title clip gets its own copies of its
            // Effect and coordinates.
            that.mTimelineClip = (TimelineClip) mTimelineClip.clone();
        }

        return that;
    }

    public long getBeginUs() {
        return mBeginUs;
    }

    public long getEndUs() {
        // For example, begin 1,000,000, end 5,000,000 and speed 2 give (4,000,000 / 2) + 1,000,000
        // = 3,000,000. Speed 1 returns the stored end unchanged.
        return (long) ((mEndUs - mBeginUs) / mSpeed + mBeginUs);
    }

    public long getFadeInDurationUs() {
        return mFadeInDurationUs;
    }

    public long getFadeOutDurationUs() {
        return mFadeOutDurationUs;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public long getTLDurationUs() {
        // Unlike getEndUs, this ignores speed, so the example above gives 4,000,000.
        return mEndUs - mBeginUs;
    }

    public TimelineClip getTimelineClip() {
        return mTimelineClip;
    }

    public int getUserRotate() {
        return mUserRotate;
    }

    public float getVolume() {
        return mVolume;
    }

    public boolean isMute() {
        return mIsMute;
    }

    public void setBeginUs(long beginUs) {
        this.mBeginUs = beginUs;
    }

    public void setEndUs(long endUs) {
        this.mEndUs = endUs;
    }

    public void setFadeInDurationUs(long u) {
        this.mFadeInDurationUs = u;
    }

    public void setFadeOutDurationUs(long u) {
        this.mFadeOutDurationUs = u;
    }

    /**
     * User mute this TLU
     */
    public void setMute(boolean isMute) {
        this.mIsMute = isMute;
    }

    public void setSpeed(float speed) {
        this.mSpeed = speed;
    }

    public void setTimelineClip(TimelineClip timelineClip) {
        this.mTimelineClip = timelineClip;
    }

    public void setUserRotate(int d) {
        // Only the remainder is kept, so 450 becomes 90 and 360 becomes 0, while Java's % keeps
        // the sign, so -90 stays -90.
        this.mUserRotate = d % 360;
    }

    public void setVolume(float volume) { this.mVolume = volume; }

    @Override
    @NonNull public String toString() {
        // Prints the stored end, not the speed-scaled end that getEndUs returns.
        return MMSSFFF(mBeginUs) + " ~ " + MMSSFFF(mEndUs);
    }
}
