/*
 * Models one timeline clip as a Gson-mapped record. It holds the source file and media metadata,
 * transitions on each side, a list of GL effects plus four single-effect slots, an optional color
 * pattern and ROI effect, and a list of time shifts that apply speed, reverse or repeated playback
 * to source ranges. getClipDuration, getCutPoints and the transition checks all measure the
 * shifted length instead of the raw span. getMarkerTimeWithTimeShifted maps a shifted-timeline
 * time back to an unshifted offset, and getSeekTimeAfterTimeShifted goes the other way. Both walk
 * mTimeShiftList in order and use getSeekInTimeShiftDuration for times inside a shift.
 */
package com.renvivel.ycvbeauty.movie.gson;

import app.layer.MediaClip;
import app.layer.MediaFileClip;
import app.layer.Transition;

import androidx.annotation.NonNull;

import cesar.params.Effect;

import com.google.gson.annotations.SerializedName;

import app.playback.VideoSizeInfo;

import java.util.ArrayList;
import java.util.List;

public class TimelineVideoClip extends TimelineClip implements MediaClip, MediaFileClip {

    @SerializedName("filePath")
    private String mFilePath;
    @SerializedName("height")
    private int mHeight;
    @SerializedName("width")
    private int mWidth;
    @SerializedName("orientation")
    private int mOrientation;
    @SerializedName("mime-type")
    private String mMimeType;
    @SerializedName("in-tx")
    private Transition mInTransition;
    @SerializedName("out-tx")
    private Transition mOutTransition;
    @SerializedName("inTransitionDuration")
    private Transition mInTransitionDuration;
    @SerializedName("OutTransitionDuration")
    private Transition mOutTransitionDuration;

    @SerializedName("fx")
    private ArrayList<VideoEffect> mEffectList;
    @SerializedName("timeShift")
    private ArrayList<TimeShift> mTimeShiftList;

    @SerializedName("ColorAdj")
    private VideoEffect mColorAdjEffect;
    @SerializedName("SkinSmooth")
    private VideoEffect mSkinSmoothEffect;
    @SerializedName("Hue")
    private VideoEffect mHueEffect;
    @SerializedName("Sharpness")
    private VideoEffect mSharpnessEffect;
    private String mClipProfileId;
    private VideoSizeInfo mVideoSizeInfo;
    @SerializedName("colorPattern")
    private ColorPatternEffect mColorPattern;

    @SerializedName("isUserAdded")
    private boolean mUserAdded;

    @SerializedName("isForSpecialTitleUnit")
    private boolean mForSpecialTitleUnit;

    @SerializedName("roi")
    private ROIEffect mROIEffect;
    private float mVolume = 1f;

    private float mSpeed;

    @SerializedName("maskSource")
    private String mMaskSource;

    /**
     * Starts with empty effect and time-shift lists, unit speed and volume, and null mask and
     * single-effect slots. Mime type stays null until setMimeType, so until then isImage and
     * isVideo both return false and getMediaType gives OTHER.
     */
    public TimelineVideoClip(String filePath) {
        setType(1);
        mEffectList = new ArrayList<>();
        mTimeShiftList = new ArrayList<>();
        mColorAdjEffect = null;
        mSkinSmoothEffect = null;

        mFilePath = filePath;
        mUserAdded = false;
        mForSpecialTitleUnit = false;
        mSpeed = 1f;
        mVolume = 1f;
        mMaskSource = null;
    }

    /**
     * Matches are gathered first and removed in a second pass, because removing from mEffectList
     * inside its for-each loop would throw ConcurrentModificationException.
     */
    private void clearEffectIf(@NonNull Condition condition) {
        ArrayList<VideoEffect> deprecated = new ArrayList<>();
        for (VideoEffect effect : mEffectList) {
            if (condition.accept(effect.glEffect)) {
                deprecated.add(effect);
            }
        }
        for (VideoEffect effect : deprecated) {
            mEffectList.remove(effect);
        }
    }

    /*
     * [cutPoint0, cutPoint1, cutPoint2, ..., cutPointN-1]
     * cutPoint0 == 0
     * cutPointN-1 == videoDuration
     * */
    private long[] getCutPoints() {
        int timeShiftCount = mTimeShiftList.size();
        // Holds two slots per shift plus head and tail. An odd index holds where a shift starts on
        // the shifted timeline, and the next even index holds where it ends. Example: clip in 0,
        // one shift in 1 s and out 2 s, estimated 3 s, base duration 5 s gives [0, 1 s, 4 s, 7 s].
        long[] cutPoints = new long[2 * (timeShiftCount + 1)];
        // getClipDuration already counts shifted lengths, so the tail slot is the shifted end of
        // the clip.
        cutPoints[cutPoints.length - 1] = getClipDuration();
        long shiftedCutPoint = 0;
        long preOutTimeUs = getInTimeUs();
        for (int i = 0; i < timeShiftCount; i++) {

            TimeShift curTimeShift = mTimeShiftList.get(i);

            // Adds the unshifted gap since the previous shift's out time, or since the clip's in
            // time for the first shift.
            shiftedCutPoint += curTimeShift.getInTimeUs() - preOutTimeUs;

            cutPoints[2 * i + 1] = shiftedCutPoint;
            shiftedCutPoint += curTimeShift.getEstimatedTotalDurationUs();
            cutPoints[2 * i + 2] = shiftedCutPoint;

            preOutTimeUs = curTimeShift.getOutTimeUs();
        }
        return cutPoints;
    }

    /**
     * Maps seekTime, measured from the same origin as Unit, to a position inside the shift at
     * index, then adds Unit. For a single play, the fraction (seekTime − Unit) / (out − in) is
     * scaled by the speed-effect duration, and its complement is used when reversed. Example: Unit
     * 1 s, seekTime 1.25 s, span 1 s, speed duration 3 s gives 1.75 s forward and 3.25 s reversed.
     * The arithmetic runs in float, so results carry float rounding.
     */
    private long getSeekInTimeShiftDuration(int index, long seekTime, long Unit) {
        long duration = 0;

        if (mTimeShiftList.get(index).getPlayTimes() == 1) {
            if (mTimeShiftList.get(index).isReverse()) {
                duration = (long) ((1 - (seekTime - Unit) * 1.0f / (mTimeShiftList.get(index).getOutTimeUs() - mTimeShiftList.get(index).getInTimeUs())) * mTimeShiftList.get(index).getSpeedEffectDurationUs());
            } else {
                duration = (long) ((seekTime - Unit) * 1.0f / (mTimeShiftList.get(index).getOutTimeUs() - mTimeShiftList.get(index).getInTimeUs()) * mTimeShiftList.get(index).getSpeedEffectDurationUs());
            }
        } else {
            // For several plays, a seek time equal to the shift's out time returns seekTime −
            // 40000 at once, without adding Unit.
            if (seekTime == mTimeShiftList.get(index).getOutTimeUs()) {
                return seekTime - 40000L;
            } else {
                // The speed-effect duration is used only when speed applies to the first play;
                // otherwise the original duration scales the fraction.
                if (mTimeShiftList.get(index).hasSpeed() && !mTimeShiftList.get(index).isSpeedAtLast())
                    duration = (long) ((seekTime - Unit) * 1.0f / (mTimeShiftList.get(index).getOutTimeUs() - mTimeShiftList.get(index).getInTimeUs()) * mTimeShiftList.get(index).getSpeedEffectDurationUs());
                else
                    duration = (long) ((seekTime - Unit) * 1.0f / (mTimeShiftList.get(index).getOutTimeUs() - mTimeShiftList.get(index).getInTimeUs()) * mTimeShiftList.get(index).getOriginalDurationUs());
            }
        }

        duration += Unit;

        return duration;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the transitions, both lists, color pattern and
        // ROI effect are replaced with copies. The four single-effect slots and mVideoSizeInfo
        // still refer to the original's objects.
        TimelineVideoClip copy = (TimelineVideoClip) super.clone();
        if (mInTransition != null) {
            copy.mInTransition = mInTransition.copy();
        }
        if (mOutTransition != null) {
            copy.mOutTransition = mOutTransition.copy();
        }
        if (mInTransitionDuration != null) {
            copy.mInTransitionDuration = mInTransitionDuration.copy();
        }
        if (mOutTransitionDuration != null) {
            copy.mOutTransitionDuration = mOutTransitionDuration.copy();
        }
        if (mEffectList != null) {
            copy.mEffectList = new ArrayList<>(mEffectList.size());
            for (VideoEffect effect : mEffectList) {
                copy.mEffectList.add(effect.copy());
            }
        }
        if (mTimeShiftList != null) {
            copy.mTimeShiftList = new ArrayList<>(mTimeShiftList.size());
            for (TimeShift timeShift : mTimeShiftList) {
                copy.mTimeShiftList.add(timeShift.copy());
            }
        }
        if (mColorPattern != null) {
            copy.mColorPattern = mColorPattern.copy();
        }
        if (mROIEffect != null) {
            copy.mROIEffect = mROIEffect.copy();
        }
        return copy;
    }

    /**
     * Returns null if clone throws CloneNotSupportedException, since the exception is swallowed.
     */
    public TimelineVideoClip copy() {
        TimelineVideoClip copy = null;
        try {
            copy = (TimelineVideoClip) clone();
        } catch (CloneNotSupportedException e) {
        }
        return copy;
    }

    @Override
    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public Transition getPostTransition() {
        return mOutTransition;
    }

    public void setPostTransition(Transition transition) {
        mOutTransition = transition;
    }

    public Transition getPreTransition() {
        return mInTransition;
    }

    public void setPreTransition(Transition transition) {
        mInTransition = transition;
    }

    public void clearTransitions() {
        setPreTransition(null);
        setPostTransition(null);
    }

    public void addEffect(VideoEffect effect) {
        mEffectList.add(effect);
    }

    /**
     * Always returns a new list, which is empty for a null category. Matching uses equals on
     * glEffect.getCategory(), so an effect with a null category never matches.
     */
    public List<VideoEffect> getEffectOf(String category) {
        List<VideoEffect> effects = new ArrayList<>();
        if (category != null) {
            for (VideoEffect effect : mEffectList) {
                if (category.equals(effect.glEffect.getCategory())) {
                    effects.add(effect);
                }
            }
        }
        return effects;
    }

    public void clearEffects() {
        mEffectList.clear();
    }

    /**
     * Refuses only a shift whose in and out both lie within an existing shift's range, ends
     * included, so an identical range throws IllegalArgumentException. A partial overlap passes.
     * New shifts are appended unsorted, so the caller adds them in time order.
     */
    public void addTimeShift(TimeShift timeShift) {
        for (TimeShift existed : mTimeShiftList) {
            if (timeShift.getInTimeUs() >= existed.getInTimeUs()
                    && timeShift.getOutTimeUs() <= existed.getOutTimeUs()) {
                throw new IllegalArgumentException("Illegal TimeShift in/out time. Cannot add");
            }
        }
        mTimeShiftList.add(timeShift);
    }

    /**
     * remove(int) throws IndexOutOfBoundsException for an index outside the list.
     */
    public void clearTimeShift(int index) {
        mTimeShiftList.remove(index);
    }

    public void clearAllTimeShift() {
        mTimeShiftList.clear();
    }

    public void setColorAdjEffect(VideoEffect effect) {
        mColorAdjEffect = effect;
    }

    public void setSkinSmoothEffect(VideoEffect effect) {
        mSkinSmoothEffect = effect;
    }

    public void setHueEffect(VideoEffect effect) {
        mHueEffect = effect;
    }

    public void setSharpnessEffect(VideoEffect effect) {
        mSharpnessEffect = effect;
    }

    public VideoEffect getColorAdjEffect() {
        return mColorAdjEffect;
    }

    public VideoEffect getSkinSmoothEffect() {
        return mSkinSmoothEffect;
    }

    public VideoEffect getHueEffect() {
        return mHueEffect;
    }

    public VideoEffect getSharpnessEffect() {
        return mSharpnessEffect;
    }

    public void setClipProfileId(String clipProfileId) {
        mClipProfileId = clipProfileId;
    }

    public String getClipProfileId() {
        return mClipProfileId;
    }

    public void setColorPattern(ColorPatternEffect colorPattern) {
        mColorPattern = colorPattern;
    }

    public ColorPatternEffect getColorPattern() {
        return mColorPattern;
    }

    /**
     * These clear methods remove list entries by category (Fx, VideoFx, Face) or, for color
     * adjustment, by the effect name ColorAdj. The mColorAdjEffect slot is left as it is.
     */
    public void clearFxEffects() {
        clearEffectIf(fxCond);
    }

    public void clearVideoFxEffects() {
        clearEffectIf(videoFxCond);
    }

    public void clearFaceEffects() {
        clearEffectIf(faceCond);
    }

    public void clearColorAdjEffects() {
        clearEffectIf(colorAdjCond);
    }

    public void setVideoSizeInfo(VideoSizeInfo videoSizeInfo) {
        mVideoSizeInfo = videoSizeInfo;
    }

    public VideoSizeInfo getVideoSizeInfo() {
        return mVideoSizeInfo;
    }

    /**
     * Without time shifts, returns the clip duration minus half of the transition already on the
     * requested side. With time shifts, returns the unshifted head (pre side) or tail (post side)
     * from getCutPoints. With [0, 1 s, 4 s, 7 s], pre gets 1 s and post gets 7 − 4 = 3 s.
     */
    public long getAvailableTimeForTransition(boolean isForPostTransition) {
        if (!hasTimeShift()) {
            long clipDuration = getClipDuration();

            Transition postTransition = isForPostTransition ? getPostTransition() : getPreTransition();
            long usedDuration = postTransition != null ? postTransition.getDurationUs() / 2 : 0;

            return clipDuration - usedDuration;
        }

        long[] cutPoints = getCutPoints();
        int cutCount = cutPoints.length;

        // A zero cutPoints[1] means the first shift starts the clip, so the head is that shift's
        // own length, cutPoints[2].
        long sidePhase = cutPoints[1] == 0L ? cutPoints[2] : cutPoints[1];
        // maxLength first holds an index: the last cut point, or the one before it when the last
        // shift ends the clip. It is then replaced by the length of the segment ending there.
        long maxLength = cutPoints[cutCount - 1] == cutPoints[cutCount - 2] ? cutCount - 2 : (cutCount - 1);

        maxLength = cutPoints[(int) maxLength] - cutPoints[(int) maxLength - 1];

        return isForPostTransition ? maxLength : sidePhase;
    }

    /**
     * Predicate over the GL effect inside a VideoEffect. Each of the four implementations below
     * rejects null.
     */
    public static interface Condition {
        public boolean accept(Effect effect);
    }

    private static final Condition colorAdjCond = new Condition() {
        @Override
        public boolean accept(Effect effect) {
            return effect != null && "ColorAdj".equals(effect.getName());
        }
    };

    private static final Condition fxCond = new Condition() {
        @Override
        public boolean accept(Effect effect) {
            return effect != null && "Fx".equals(effect.getCategory());
        }
    };
    private static final Condition videoFxCond = new Condition() {
        @Override
        public boolean accept(Effect effect) {
            return effect != null && "VideoFx".equals(effect.getCategory());
        }
    };
    private static final Condition faceCond = new Condition() {
        @Override
        public boolean accept(Effect effect) {
            return effect != null && "Face".equals(effect.getCategory());
        }
    };


    /**
     * Swaps each shift's original duration for its estimated total. Example: base 5 s with one
     * shift of original 1 s and estimated 3 s gives 5 − 1 + 3 = 7 s.
     */
    @Override
    public long getClipDuration() {
        if (!hasTimeShift()) {
            return super.getClipDuration();
        }

        long originDuration = 0;
        long estimatedTotalDuration = 0;
        for (TimeShift timeShift : mTimeShiftList) {
            originDuration += timeShift.getOriginalDurationUs();
            estimatedTotalDuration += timeShift.getEstimatedTotalDurationUs();
        }

        long temp = super.getClipDuration() - originDuration;

        return estimatedTotalDuration + temp;
    }

    /**
     * Without shifts, the whole clip duration is compared. A transition whose half exceeds it is
     * refused, and one longer than the clip fits only on a side with no transition yet, so a 2 s
     * clip takes a 3 s transition only on an empty side. With shifts, the head or tail segment
     * must be strictly longer than half the transition.
     */
    public boolean canAddTransition(@NonNull Transition transition, boolean isPost) {
        boolean hasTimeShift = hasTimeShift();
        long availableDuration;
        long incomeDuration = transition.getDurationUs();
        if (!hasTimeShift) {
            availableDuration = getClipDuration();

            if (availableDuration < incomeDuration / 2) {
                return false;
            }

            if (availableDuration < incomeDuration) {
                Transition existed;
                if (isPost) {
                    existed = getPostTransition();
                } else {
                    existed = getPreTransition();
                }
                return existed == null;
            }
        } else {
            long timelineDuration;
            availableDuration = getAvailableTimeForTransition(isPost);
            timelineDuration = incomeDuration / 2;

            return availableDuration > timelineDuration;
        }
        return true;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public void setVolume(float volume) {
        mVolume = volume;
    }

    public float getVolume() {
        return mVolume;
    }

    public void createRandomROIEffect(float strength) {
        mROIEffect = ROIEffect.getRandomROIEffect(getFilePath(), strength);
    }

    /**
     * Returns the stored instance, while setROIEffect stores a copy of its argument.
     * createRandomROIEffect replaces any current ROI effect.
     */
    public final ROIEffect getROIEffect() {
        return mROIEffect;
    }

    public boolean hasROIEffect() {
        return (mROIEffect != null);
    }

    public void setROIEffect(ROIEffect roiEffect) {
        mROIEffect = (roiEffect != null) ? roiEffect.copy() : null;
    }

    /**
     * Converts a time on the shifted timeline to an unshifted offset from the clip's in time.
     * Example with one shift in 1 s, out 2 s, original 1 s, estimated 3 s: 2.5 s maps to 1 s +
     * 1.5/3 × 1 s = 1.5 s, and 5 s maps to 2 s + (5 − 4) s = 3 s.
     */
    public long getMarkerTimeWithTimeShifted(long presentationTimeUs) {
        long markerTime = presentationTimeUs;

        if (hasTimeShift()) {
            int idx = 0;
            long estimatedStartTime = 0;
            long recordStartTime = 0;
            long estimatedEndTime = 0;
            long recordEndTimeForVideoTimeline = 0;
            for (TimeShift timeShift : mTimeShiftList) {
                // The shift's start on the shifted timeline is the previous shifted end plus the
                // unshifted gap before this shift.
                long estimatedOriginStartTime = (idx == 0) ? (estimatedStartTime + (timeShift.getInTimeUs() - getInTimeUs())) : (estimatedStartTime + (timeShift.getInTimeUs() - mTimeShiftList.get(idx - 1).getOutTimeUs()));
                long originInTime = (idx == 0) ? (timeShift.getInTimeUs() - getInTimeUs()) : (timeShift.getInTimeUs() - mTimeShiftList.get(idx - 1).getOutTimeUs());
                // Adding the same gap on the original timeline gives the shift's recorded start.
                long recordOriginStartTime = recordStartTime + originInTime;

                // end of this time shift on the shifted and on the original timeline
                estimatedEndTime = estimatedOriginStartTime + timeShift.getEstimatedTotalDurationUs();
                recordEndTimeForVideoTimeline = recordOriginStartTime + timeShift.getOriginalDurationUs();

                if (presentationTimeUs >= estimatedOriginStartTime && presentationTimeUs <= estimatedEndTime) {
                    long estimatedDurationWithUs = estimatedEndTime - estimatedOriginStartTime;
                    long recordDurationForVideoTimeline = recordEndTimeForVideoTimeline - recordOriginStartTime;
                    if (timeShift.getPlayTimes() == 1) {
                        if (timeShift.isReverse()) {
                            // A reversed single play counts the proportional offset back from the
                            // recorded end.
                            markerTime = (long) ((presentationTimeUs - estimatedOriginStartTime) * 1.0f / estimatedDurationWithUs * recordDurationForVideoTimeline);
                            markerTime = recordEndTimeForVideoTimeline - markerTime;
                        } else {
                            markerTime = (long) ((presentationTimeUs - estimatedOriginStartTime) * 1.0f / estimatedDurationWithUs * recordDurationForVideoTimeline);
                            markerTime = recordOriginStartTime + markerTime;
                        }
                    } else {
                        // Walks the plays in turn. Each forward pass lasts the speed-effect
                        // duration when speed applies to that play, and the original duration
                        // otherwise. When replay with reverse is set, a reversed pass of the
                        // original duration follows, mapped back from the recorded end. Example:
                        // original 1 s, two plays, no speed, reverse replay, starting at 1 s on
                        // both timelines. Then 2.4 s misses [1 s, 2 s], falls in the reversed pass
                        // ending at 3 s, and maps to 2 s − 0.4 s = 1.6 s.
                        long startTime = estimatedOriginStartTime;
                        for (int j = 0; j < timeShift.getPlayTimes(); j++) {
                            // the speed effect applies to the first play, or to the last one when set at last
                            boolean speedApplied = (timeShift.hasSpeed() && !timeShift.isSpeedAtLast() && j == 0)
                                    || (timeShift.hasSpeed() && timeShift.isSpeedAtLast() && (j + 1) == timeShift.getPlayTimes());
                            long playDuration = speedApplied ? timeShift.getSpeedEffectDurationUs() : timeShift.getOriginalDurationUs();

                            if (presentationTimeUs >= startTime && presentationTimeUs <= startTime + playDuration) {
                                markerTime = (long) (speedApplied ? ((presentationTimeUs - startTime) * 1.0f / timeShift.getSpeedEffectDurationUs() * timeShift.getOriginalDurationUs()) : ((presentationTimeUs - startTime) * 1.0f));

                                markerTime = recordOriginStartTime + markerTime;
                                return markerTime;
                            }
                            if (timeShift.isReplayWithReverse()) {
                                playDuration += timeShift.getOriginalDurationUs();
                            }
                            if (presentationTimeUs >= startTime && presentationTimeUs <= startTime + playDuration) {
                                markerTime = (long) ((presentationTimeUs - (startTime + (playDuration - timeShift.getOriginalDurationUs()))) * 1.0f);
                                markerTime = recordEndTimeForVideoTimeline - markerTime;
                                return markerTime;
                            }
                            startTime += playDuration;
                        }
                        // Reached only when the time lies inside the estimated range but past
                        // every play; 0 is returned then.
                        return 0;
                    }
                    break;
                } else if (presentationTimeUs < estimatedOriginStartTime && idx != 0) {
                    markerTime = recordOriginStartTime - (estimatedOriginStartTime - presentationTimeUs);
                    break;
                } else if (presentationTimeUs < estimatedOriginStartTime && idx == 0) {
                    break;
                } else {
                    int size = mTimeShiftList.size();
                    // A time past this shift is settled here only for the last shift; otherwise
                    // the next shift is tried.
                    if (idx == size - 1) {
                        markerTime = recordEndTimeForVideoTimeline + (presentationTimeUs - estimatedEndTime);
                        break;
                    }
                }
                idx++;
                estimatedStartTime = estimatedEndTime;
                recordStartTime = recordEndTimeForVideoTimeline;
            }
        }
        return markerTime;
    }

    /**
     * Inverse of getMarkerTimeWithTimeShifted. curPointer counts leading shifts whose out time,
     * relative to the clip's in time, lies before markerTime. With the single shift above, marker
     * 3 s passes it, giving shifted 4 s, unshifted 2 s and a result of 4 + (3 − 2) = 5 s. Marker
     * 1.5 s, for a single forward play with a 3 s speed duration, gives 2.5 s.
     */
    public long getSeekTimeAfterTimeShifted(long markerTime) {
        if (hasTimeShift()) {
            long seekedTime = 0;

            int curPointer = 0;

            long shiftedDuration = 0;
            long unShiftedDuration = 0;


            for (TimeShift timeShift : mTimeShiftList) {
                if (markerTime > (timeShift.getOutTimeUs() - getInTimeUs())) {
                    curPointer++;
                } else {
                    break;
                }
            }
            if (curPointer == 0) {
                if (markerTime < (mTimeShiftList.get(0).getInTimeUs() - getInTimeUs())) {
                    seekedTime = markerTime;
                } else {
                    seekedTime = getSeekInTimeShiftDuration(0, markerTime, mTimeShiftList.get(0).getInTimeUs() - getInTimeUs());
                }
            } else if (curPointer > 0) {
                // Adds, for each passed shift, its preceding gap plus its estimated length on the
                // shifted side and the same gap plus its original length on the unshifted side.
                for (int i = 0; i < curPointer; i++) {
                    if (i == 0) {
                        shiftedDuration = shiftedDuration + (mTimeShiftList.get(i).getInTimeUs() - getInTimeUs()) + mTimeShiftList.get(i).getEstimatedTotalDurationUs();
                        unShiftedDuration = unShiftedDuration + (mTimeShiftList.get(i).getInTimeUs() - getInTimeUs()) + mTimeShiftList.get(i).getOriginalDurationUs();
                    } else {
                        shiftedDuration = shiftedDuration + (mTimeShiftList.get(i).getInTimeUs() - mTimeShiftList.get(i - 1).getOutTimeUs()) + mTimeShiftList.get(i).getEstimatedTotalDurationUs();
                        unShiftedDuration = unShiftedDuration + (mTimeShiftList.get(i).getInTimeUs() - mTimeShiftList.get(i - 1).getOutTimeUs()) + mTimeShiftList.get(i).getOriginalDurationUs();
                    }
                }
                // With a later shift, a marker beyond shiftedDuration plus the gap to it is
                // treated as inside that shift. Otherwise, and after the last shift, the marker
                // keeps its distance past the last passed shift.
                if (mTimeShiftList.size() > curPointer) {
                    if (markerTime > (mTimeShiftList.get(curPointer).getInTimeUs() - mTimeShiftList.get(curPointer - 1).getOutTimeUs()) + shiftedDuration) {
                        seekedTime = getSeekInTimeShiftDuration(curPointer, markerTime, shiftedDuration + (mTimeShiftList.get(curPointer).getInTimeUs()
                                - mTimeShiftList.get(curPointer - 1).getOutTimeUs()));
                    } else {
                        seekedTime = shiftedDuration + (markerTime - unShiftedDuration);
                    }
                } else {
                    seekedTime = shiftedDuration + (markerTime - unShiftedDuration);
                }
            }
            return seekedTime;
        }
        return markerTime;
    }

    public boolean isImage() {
        return mMimeType != null
                && mMimeType.startsWith("image/")
                && mColorPattern == null; // not color pattern Clip
    }

    public boolean isVideo() {
        return mMimeType != null
                && mMimeType.startsWith("video/");
    }

    public boolean hasTimeShift() {
        // An empty list sends every time-aware method to the plain duration or unchanged times.
        return mTimeShiftList.size() > 0;
    }

    public void setIsUserAdded(boolean isUserAdded) {
        mUserAdded = isUserAdded;
    }

    public boolean getIsUserAdded() {
        return mUserAdded;
    }

    public void setIsForSpecialTitleUnit(boolean isForSpecialTitleUnit) {
        mForSpecialTitleUnit = isForSpecialTitleUnit;
    }

    public boolean getIsForSpecialTitleUnit() {
        return mForSpecialTitleUnit;
    }

    /**
     * True only for pattern clips that are neither user added nor for the special title unit.
     */
    public boolean isColorPatternForTransition() {
        return isColorPattern() && (!getIsUserAdded()) && (!getIsForSpecialTitleUnit());
    }

    public String getMimeType() {
        return mMimeType;
    }

    public int getOrientation() {
        return mOrientation;
    }

    @Override
    public boolean isColorPattern() {
        return mColorPattern != null && (mMimeType == null || mMimeType.startsWith("image/"));
    }

    @Override
    public MediaFileClip.MediaType getMediaType() {
        // Video is tested first. An image mime type with a color pattern fails isImage and yields
        // OTHER.
        final MediaType ret;
        if (this.isVideo()) {
            ret = MediaFileClip.MediaType.VIDEO;
        } else if (this.isImage()) {
            ret = MediaFileClip.MediaType.PICTURE;
        } else {
            ret = MediaFileClip.MediaType.OTHER;
        }
        return ret;
    }

    @NonNull
    public TimeShift[] getTimeShifts() {
        // toArray fills this exactly sized new array, so callers get a fresh array that shares the
        // TimeShift elements.
        TimeShift[] timeShifts = new TimeShift[mTimeShiftList.size()];
        return mTimeShiftList.toArray(timeShifts);
    }

    @NonNull
    public VideoEffect[] getEffects() {
        VideoEffect[] array = new VideoEffect[mEffectList.size()];
        return mEffectList.toArray(array);
    }

    public void setMaskSource(String path) {
        mMaskSource = path;
    }

    public String getMaskSource() {
        return mMaskSource;
    }

    @Override
    @NonNull
    public String toString() {
        // String concatenation turns a null path into "null".
        return "" + mFilePath;
    }
}
