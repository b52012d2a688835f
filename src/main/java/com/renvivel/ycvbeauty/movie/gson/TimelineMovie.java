package com.renvivel.ycvbeauty.movie.gson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Serializable Movie data.
 */
public class TimelineMovie {

    /**
     * Project name.
     */
    @SerializedName("projectName")
    private String mProjectName;

    /**
     * Project version.
     */
    @SerializedName("version")
    private long mProjectVersion;

    /**
     * Aspect ratio. (deprecate)
     */
    @Deprecated
    @SerializedName("aspectRatio")
    private int mAspectRatio;

    /**
     * Canvas aspect ratio width.
     */
    @SerializedName("ratioWidth")
    private int mRatioWidth;

    /**
     * Canvas aspect ratio height.
     */
    @SerializedName("ratioHeight")
    private int mRatioHeight;

    /**
     * Create date.
     */
    @SerializedName("created")
    private long mCreateDate;

    /**
     * Use whole audio track or cut by movie duration.
     */
    @SerializedName("useWholeAudioTrack")
    private boolean mUseWholeAudioTrack;

    /**
     * Movie track list.
     */
    @SerializedName("tracks")
    private ArrayList<TimelineTrack> mTracks;

    /**
     * Construct a TimelineMovie object.
     *
     * @param trackSize Movie track size.
     */
    public TimelineMovie(int trackSize) {
        mProjectName = null;
        mAspectRatio = 4;
        mRatioWidth = 0;
        mRatioHeight = 0;
        // Stays -1 until setCreateDate is called or a value is deserialized.
        mCreateDate = -1;
        mUseWholeAudioTrack = true;
        // trackSize is only the initial capacity, and the list starts empty. A negative trackSize
        // makes ArrayList throw IllegalArgumentException.
        mTracks = new ArrayList<TimelineTrack>(trackSize);
    }

    /**
     * Append a new track.
     *
     * @param trackType Track type.
     */
    public void addTrack(int trackType) {
        mTracks.add(new TimelineTrack(trackType));
    }

    /**
     * Clear all track.
     */
    public void clearTracks() {
        // Leaves the list empty, so getTrack returns null for every index afterwards.
        mTracks.clear();
    }

    /**
     * Gets aspect ratio. This function is deprecated.
     *
     * @return The aspect ratio.
     */
    @Deprecated
    public int getAspectRatio() {
        return mAspectRatio;
    }

    /**
     * Gets create date.
     *
     * @return The create date.
     */
    public long getCreateDate() {
        return mCreateDate;
    }

    /**
     * Gets project name.
     *
     * @return The project name.
     */
    public String getProjectName() {
        return mProjectName;
    }

    /**
     * Gets aspect ratio height.
     *
     * @return The ratio height.
     */
    public int getRatioHeight() {
        return mRatioHeight;
    }

    /**
     * Gets aspect ratio width.
     *
     * @return The ratio width.
     */
    public int getRatioWidth() {
        return mRatioWidth;
    }

    /**
     * Gets track object of the specific index.
     *
     * @param trackIndex Specific track index.
     *
     * @return {@link TimelineTrack} object.
     */
    public TimelineTrack getTrack(int trackIndex) {
        // Returns null for an index outside 0..size-1 instead of throwing. A slot padded by
        // setTrack also reads back as null.
        return (trackIndex >= 0 && trackIndex < mTracks.size()) ? mTracks.get(trackIndex) : null;
    }

    /**
     * Gets track size.
     *
     * @return The track size.
     */
    public int getTrackCount() {
        return mTracks.size();
    }

    /**
     * Use whole audio track or cut by movie duration.
     *
     * @return Returns true if use whole audio track.
     */
    public boolean getUseWholeAudioTrack() {
        return mUseWholeAudioTrack;
    }

    /**
     * Gets version.
     *
     * @return The version.
     */
    public long getVersion() {
        return mProjectVersion;
    }

    /**
     * Move a track from give from index to give to index.
     *
     * @param fromIndex The from track index.
     * @param toIndex The to track index.
     *
     * @return Returns true if success else false
     */
    public boolean moveTrack(int fromIndex, int toIndex) {
        // A null result covers both an out-of-range fromIndex and a null padding slot, so neither
        // can be moved.
        TimelineTrack trackToBeExchange = getTrack(fromIndex);
        // toIndex is checked against the size before removal. After remove the list is one
        // shorter, so add(toIndex) still accepts any index up to size-1. Example: [A,B,C], move 0
        // to 2 gives [B,C] and then [B,C,A].
        if (trackToBeExchange != null && (toIndex >= 0 && toIndex < mTracks.size())) {
            mTracks.remove(fromIndex);
            mTracks.add(toIndex, trackToBeExchange);
            return true;
        }
        return false;
    }

    /**
     * Remove a track.
     *
     * @param timelineTrack The track object to be removed.
     *
     * @return Returns true if the track is removed.
     */
    public boolean removeTrack(TimelineTrack timelineTrack) {
        // Removes the first entry equal to timelineTrack and returns false if none matches.
        return mTracks.remove(timelineTrack);
    }

    /**
     * Sets aspect ratio. (deprecate)
     *
     * @param aspectRatio The aspect ratio.
     */
    @Deprecated
    public void setAspectRatio(int aspectRatio) {
        this.mAspectRatio = aspectRatio;
    }

    /**
     * Sets create date.
     *
     * @param createDate The create date.
     */
    public void setCreateDate(long createDate) {
        this.mCreateDate = createDate;
    }

    /**
     * Sets project name.
     *
     * @param projectName The project name.
     */
    public void setProjectName(String projectName) {
        this.mProjectName = projectName;
    }

    /**
     * Sets aspect ratio height.
     *
     * @param ratioHeight The aspect ratio height.
     */
    public void setRatioHeight(int ratioHeight) {
        this.mRatioHeight = ratioHeight;
    }

    /**
     * Sets aspect ratio width.
     *
     * @param ratioWidth The aspect ratio width.
     */
    public void setRatioWidth(int ratioWidth) {
        this.mRatioWidth = ratioWidth;
    }

    /**
     * Sets a track, padding the list with null entries up to the track index.
     *
     * @param trackIndex The track index.
     * @param timelineTrack {@link TimelineTrack} object.
     */
    public void setTrack(int trackIndex, TimelineTrack timelineTrack) {
        // Pads with null entries until trackIndex is a valid slot. Example: size 2, index 4 adds
        // nulls at 2, 3 and 4, then slot 4 is set. A negative index skips the loop and set throws
        // IndexOutOfBoundsException.
        for (int size = mTracks.size(); size <= trackIndex; size++) {
            mTracks.add(null);
        }
        mTracks.set(trackIndex, timelineTrack);
    }

    /**
     * Use whole audio track or cut by movie duration.
     *
     * @param useWholeAudioTrack Is use whole audio track.
     */
    public void setUseWholeAudioTrack(boolean useWholeAudioTrack) {
        this.mUseWholeAudioTrack = useWholeAudioTrack;
    }

    /**
     * Sets version.
     *
     * @param version The version.
     */
    public void setVersion(long version) {
        this.mProjectVersion = version;
    }

    /**
     * Append a new track with data.
     *
     * @param type Track type.
     * @param version Track version.
     * @param name Track name.
     */
    public void addTrack(String type, int version, String name) {
        mTracks.add(new TimelineTrack(type, version, name));
    }

    /**
     * Remove a track with track index.
     *
     * @param trackIndex Track index.
     *
     * @return Returns true if the track is removed.
     */
    public boolean removeTrack(int trackIndex) {
        // Null padding slots and out-of-range indexes return false without touching the list.
        TimelineTrack trackToBeRemove = getTrack(trackIndex);
        // Removal goes by equals on the object, so the first track in the list equal to the one at
        // trackIndex is the one taken out.
        return ((trackToBeRemove != null) && (mTracks.remove(trackToBeRemove)));
    }

    /**
     * Append a new track with data.
     *
     * @param type Track type.
     * @param version Track version.
     * @param name Track name.
     */
    public void addTrack(String type, int version, String name, boolean visibility, boolean mute, boolean movable, boolean soloable, boolean resizable, boolean singleMediaClip) {
        mTracks.add(new TimelineTrack(type, version, name, visibility, mute, movable, soloable, resizable, singleMediaClip));
    }

    /**
     * Insert a new track into the specific track index.
     *
     * @param trackIndex Track index.
     * @param type Track type.
     * @param version Track version.
     * @param name Track name.
     */
    public void addTrack(int trackIndex, String type, int version, String name) {
        // Clamps the index into 0..size so the insert never throws. Example: size 3, index 7
        // appends at 3, and index -2 inserts at 0.
        trackIndex = Math.max(0, Math.min(trackIndex, mTracks.size()));
        mTracks.add(trackIndex, new TimelineTrack(type, version, name));
    }

    /**
     * Insert a new track with data into the specific track index.
     *
     * @param trackIndex Track index.
     * @param type Track type.
     * @param version Track version.
     * @param name Track name.
     */
    public void addTrack(int trackIndex, String type, int version, String name, boolean visibility, boolean mute, boolean movable, boolean soloable, boolean resizable, boolean singleMediaClip) {
        // Same clamping as the four-argument insert: out-of-range indexes become an append or an
        // insert at the front.
        trackIndex = Math.max(0, Math.min(trackIndex, mTracks.size()));
        mTracks.add(trackIndex, new TimelineTrack(type, version, name, visibility, mute, movable, soloable, resizable, singleMediaClip));
    }
}
