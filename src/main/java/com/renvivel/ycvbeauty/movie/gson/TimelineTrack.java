/*
 * Models one Gson-serialized track of the timeline: an ordered list of TimelineUnit clips together
 * with a type, identity, capability flags and volume. The type-only constructors derive the
 * capability flags from the type and set the starting volume. ensureIdentity and
 * ensureLegacyCapabilities fill in values that older JSON may lack, and they only add information.
 * The clip list supports index-based insertion, lookup and removal, and the last clip in the list
 * determines the track duration.
 */
package com.renvivel.ycvbeauty.movie.gson;

import app.media2.MathUtils;

import androidx.annotation.IntDef;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TimelineTrack {
    public static final int TYPE_MASTER = 1;
    public static final int TYPE_PIP = 2;
    public static final int TYPE_AUDIO = 4;
    /**
     * These codes are compared for equality only, never combined as bits.
     */
    public static final int TYPE_OVERLAY = 0xFF;

    @SerializedName("type") @TrackType private final int mType;

    @SerializedName("uuid") private String mUuid;
    @SerializedName("role") private String mRole;
    @SerializedName("hasVideo") private boolean mHasVideo;
    @SerializedName("hasAudio") private boolean mHasAudio;
    @SerializedName("isPip") private boolean mIsPip;
    @SerializedName("supportsTransition") private boolean mSupportsTransition;
    @SerializedName("needsMaskSource") private boolean mNeedsMaskSource;
    @SerializedName("needsShiftSource") private boolean mNeedsShiftSource;
    @SerializedName("volume") private float mVolume;
    /**
     * The list is final and owned by the track, so callers change it only through the clip methods
     * below.
     */
    @SerializedName("timelineUnit") private final ArrayList<TimelineUnit> mTLUList;

    public TimelineTrack(@TrackType int type) {
        this(null, type, null);
    }

    public TimelineTrack(String uuid, @TrackType int type, String role) {
        // Derived flags per type: master has video, audio and transitions; PiP has video, audio
        // and the PiP flag; audio has audio only; overlay has video and the PiP flag but no audio.
        // No type needs a mask or shift source.
        this(uuid, type, role,
                type == TYPE_MASTER || type == TYPE_PIP || type == TYPE_OVERLAY,
                type != TYPE_OVERLAY,
                type == TYPE_PIP || type == TYPE_OVERLAY,
                type == TYPE_MASTER,
                false,
                false);
    }

    public TimelineTrack(String uuid, @TrackType int type, String role, boolean hasVideo, boolean hasAudio, boolean isPip, boolean supportsTransition, boolean needsMaskSource, boolean needsShiftSource) {
        mType = type;
        mUuid = uuid;
        mRole = role;
        mHasVideo = hasVideo;
        mHasAudio = hasAudio;
        mIsPip = isPip;
        mSupportsTransition = supportsTransition;
        mNeedsMaskSource = needsMaskSource;
        mNeedsShiftSource = needsShiftSource;
        // PiP tracks start at half volume; every other type starts at full volume.
        mVolume = mType == TYPE_PIP ? .5f : 1;
        mTLUList = new ArrayList<>();
    }

    public void addClip(TimelineUnit unit, int index) {
        // The index is passed through MathUtils.clampInt with bounds 0 and the current size, so an
        // index such as -3 or 99 is adjusted before the ArrayList insert, which would otherwise
        // reject it.
        index = MathUtils.clampInt(index, 0, mTLUList.size());
        mTLUList.add(index, unit);
    }

    /**
     * Removes all clips in this track
     */
    public void clear() {
        mTLUList.clear();
    }

    public boolean contains(TimelineUnit unit) {
        // A null unit returns false without searching; otherwise ArrayList.contains compares the
        // clips with equals.
        return unit != null && mTLUList.contains(unit);
    }

    public void ensureIdentity(String uuid, String role) {
        // Only a null or empty uuid or role is replaced, so values already read from JSON are
        // never overwritten.
        if (mUuid == null || mUuid.isEmpty()) mUuid = uuid;
        if (mRole == null || mRole.isEmpty()) mRole = role;
    }

    public void ensureLegacyCapabilities() {
        // Only sets flags to true and never clears them, so a flag already set in the JSON
        // survives; an unrecognised type changes nothing.
        if (mType == TimelineTrack.TYPE_MASTER) {
            mHasVideo = true;
            mHasAudio = true;
            mSupportsTransition = true;
        } else if (mType == TimelineTrack.TYPE_PIP) {
            mHasVideo = true;
            mHasAudio = true;
            mIsPip = true;
        } else if (mType == TimelineTrack.TYPE_AUDIO) {
            mHasAudio = true;
        } else if (mType == TimelineTrack.TYPE_OVERLAY) {
            mHasVideo = true;
            mIsPip = true;
        }
    }

    public TimelineUnit getClip(int index) {
        if (index < 0 || index >= mTLUList.size()) return null;
        return mTLUList.get(index);
    }

    public int getClipCount() {
        return mTLUList.size();
    }

    public int getClipIndex(TimelineUnit unit) {
        return mTLUList.indexOf(unit);
    }

    public String getRole() {
        return mRole;
    }

    public long getTrackDuration() {
        // Returns the end of the last clip in list order, which includes that clip's speed
        // scaling; this matches the whole track only when the clips are ordered by time. An empty
        // track returns 0.
        long e = mTLUList.isEmpty() ? 0 : mTLUList.get(mTLUList.size() - 1).getEndUs();
        return e;
    }

    public int getType() {
        return mType;
    }

    public String getUuid() {
        return mUuid;
    }

    public float getVolume() {
        return mVolume;
    }

    public boolean hasAudio() {
        return mHasAudio;
    }

    public boolean hasVideo() {
        return mHasVideo;
    }

    public boolean isAudio() {
        return isOfType(TYPE_AUDIO);
    }

    public boolean isMaster() {
        return isOfType(TYPE_MASTER);
    }

    public boolean isOfType(int type) {
        return getType() == type;
    }

    public boolean isPiP() {
        return mIsPip;
    }

    public boolean needsMaskSource() {
        return mNeedsMaskSource;
    }

    public boolean needsShiftSource() {
        return mNeedsShiftSource;
    }

    /**
     * Removes the clip that was located at the specified index
     *
     * @param index the index of the element to remove
     * @return the clip removed or null if the index was invalid
     */
    public TimelineUnit removeClip(int index) {
        // Out-of-range indexes return null instead of throwing, the same as getClip.
        if (index < 0 || index >= mTLUList.size()) return null;
        return mTLUList.remove(index);
    }

    /**
     * Removes the specified clip
     *
     * @param unit The clip to remove
     * @return true if the clip was removed or false if it was not in this track
     */
    public boolean removeClip(TimelineUnit unit) {
        // Uses ArrayList.remove(Object), which removes only the first clip equal to the given one.
        return mTLUList.remove(unit);
    }

    public void setVolume(float volume) {
        // Unlike the constructor, this passes the value through MathUtils.clampFloat with bounds 0
        // and 1.
        mVolume = MathUtils.clampFloat(volume, 0, 1);
    }

    public boolean supportsTransition() {
        return mSupportsTransition;
    }

    @IntDef(value = {TYPE_MASTER, TYPE_PIP, TYPE_AUDIO, TYPE_OVERLAY})
    public @interface TrackType {
    }
}
