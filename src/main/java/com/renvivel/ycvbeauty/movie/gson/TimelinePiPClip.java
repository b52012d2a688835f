/*
 * Holds the serializable data of a picture-in-picture clip, with Gson mapping fields to JSON keys:
 * source path and mime type, size, orientation, opacity, fade flags, an optional color pattern, a
 * frame-animation image list and a list of PiPEffect entries. Each constructor sets the clip type
 * to 8 and stores the defaults, then seeds the effect list last. The effect-list getter and
 * setters re-run that seeding, so callers always see at least one entry. The media type reported
 * to MediaClip and MediaFileClip callers comes from the mime type, the file path prefix and
 * whether a color pattern is set.
 */
package com.renvivel.ycvbeauty.movie.gson;

import app.layer.MediaClip;
import app.layer.MediaFileClip;

import com.google.gson.annotations.SerializedName;

import app.playback.VideoSizeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Serializable PiP clip data.
 */
public class TimelinePiPClip extends TimelineClip implements MediaClip, MediaFileClip {
    /**
     * File path.
     */
    @SerializedName("filePath")
    private String mFilePath;

    /**
     * Mime type.
     */
    @SerializedName("mime-type")
    private String mMimeType;

    /**
     * Mask source.
     */
    @SerializedName("maskSource")
    private String mMaskSource;

    /**
     * Adjust width.
     */
    @SerializedName("width")
    private int mWidth;

    /**
     * Adjust height.
     */
    @SerializedName("height")
    private int mHeight;

    /**
     * Orientation.
     */
    @SerializedName("orientation")
    private int mOrientation;

    /**
     * Opacity.
     */
    @SerializedName("opacity")
    private float mOpacity;

    /**
     * User define effect list.
     */
    @SerializedName("pip")
    private ArrayList<PiPEffect> mPiPEffectList;
    @SerializedName("needApplyFadeIn")
    private boolean mEnableFadeIn;
    @SerializedName("needApplyFadeOut")
    private boolean mEnableFadeOut;
    @SerializedName("colorPattern")
    private ColorPatternEffect mColorPattern;
    @SerializedName("animationImgList")
    private List<String> mAnimationImgList;
    @SerializedName("animationDurationMS")
    private long mAnimationDurationMS;

    private String mProfileId;

    @SerializedName("Hue")
    private VideoEffect mHueEffect;

    @SerializedName("Sharpness")
    private VideoEffect mSharpnessEffect;

    private boolean mFlipHorizontal;

    private VideoSizeInfo mVideoSizeInfo;

    /**
     * These defaults are 0.5 in the five-argument constructor. They are read when
     * guaranteePiPEffectList seeds a first effect and by getScaleWidth and getScaleHeight; later
     * edits to the effect do not change them.
     */
    private float mDefaultScaleX;
    private float mDefaultScaleY;
    private float mDefaultPositionX;
    private float mDefaultPositionY;

    /**
     * Construct a TimelinePiPClip object.
     *
     * @param filePath File path.
     * @param mimeType Mime type.
     * @param width Adjust width.
     * @param height Adjust height.
     * @param orientation Orientation.
     */
    public TimelinePiPClip(String filePath, String mimeType, int width, int height, int orientation) {
        // These fields must be set before guaranteePiPEffectList runs at the end, because the
        // seeded effect copies mOpacity and the default position and scale; seeding first would
        // copy zeros.
        mOpacity = 1.0F;
        mEnableFadeIn = true;
        mEnableFadeOut = true;
        mAnimationImgList = new ArrayList();
        mAnimationDurationMS = 0L;

        setType(8);
        mFilePath = filePath;
        mMimeType = mimeType;
        mWidth = width;
        mHeight = height;
        mOrientation = orientation;
        mDefaultScaleX = 0.5F;
        mDefaultScaleY = 0.5F;
        mDefaultPositionX = 0.5F;
        mDefaultPositionY = 0.5F;
        guaranteePiPEffectList();
    }

    /**
     * Passes a null path and mime type and a zero size, so the seeded effect gets position and
     * scale 0.5, and getMediaType returns OTHER until a path or mime type is set.
     */
    public TimelinePiPClip() {
        this(null, null, 0, 0, 0);
    }

    /**
     * Works like the five-argument constructor, except that the seeded first effect takes the
     * given position and scale instead of 0.5.
     */
    public TimelinePiPClip(String filePath, String mimeType, int width, int height, int orientation, float positionX, float positionY, float scaleX, float scaleY) {
        mOpacity = 1.0F;
        mEnableFadeIn = true;
        mEnableFadeOut = true;
        mAnimationImgList = new ArrayList();
        mAnimationDurationMS = 0L;

        setType(8);
        mFilePath = filePath;
        mMimeType = mimeType;
        mWidth = width;
        mHeight = height;
        mOrientation = orientation;
        mDefaultScaleX = scaleX;
        mDefaultScaleY = scaleY;
        mDefaultPositionX = positionX;
        mDefaultPositionY = positionY;
        guaranteePiPEffectList();
    }

    /**
     * Called from the constructors and from the effect-list getter and setters, so a list left
     * null or empty, for example by deserialization, is repaired on the next access. A null list
     * becomes empty, and an empty list gets one PiPEffect built with 0.0, placed and scaled from
     * the defaults and given the current opacity. A non-empty list is left as it is, so setOpacity
     * does not reach an existing first effect.
     */
    private void guaranteePiPEffectList() {
        if (mPiPEffectList == null) {
            mPiPEffectList = new ArrayList();
        }

        if (mPiPEffectList.isEmpty()) {
            PiPEffect pipEffect = new PiPEffect(0.0F);
            pipEffect.setPosition(mDefaultPositionX, mDefaultPositionY);
            pipEffect.setScale(mDefaultScaleX, mDefaultScaleY);
            pipEffect.setOpacity(mOpacity);
            mPiPEffectList.add(pipEffect);
        }

    }

    public void addAnimationImageFileName(String fileName) {
        mAnimationImgList.add(fileName);
    }

    /**
     * Beyond the shallow super.clone, each PiPEffect is replaced by its copy(), so the two clips'
     * effects can be edited separately; the animation list is a new list holding the same name
     * strings.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Only the color pattern, the animation image list and the PiP effects are copied here.
        // The hue and sharpness effects and size info are not copied in this method.
        TimelinePiPClip clip = (TimelinePiPClip)super.clone();
        if (mColorPattern != null) {
            clip.mColorPattern = (ColorPatternEffect)mColorPattern.clone();
        }

        if (mAnimationImgList != null) {
            clip.mAnimationImgList = new ArrayList(mAnimationImgList);
        }

        if (mPiPEffectList != null) {
            clip.mPiPEffectList = new ArrayList(mPiPEffectList.size());
            Iterator iterator = mPiPEffectList.iterator();

            while(iterator.hasNext()) {
                PiPEffect pip = (PiPEffect)iterator.next();
                clip.mPiPEffectList.add(pip.copy());
            }
        }

        return clip;
    }

    public long getAnimationDurationMS() {
        return mAnimationDurationMS;
    }

    public int getAnimationImageCount() {
        return mAnimationImgList.size();
    }

    /**
     * Reads straight from the list, so an index outside 0 to count minus 1 throws
     * IndexOutOfBoundsException.
     */
    public String getAnimationImageFileName(int index) {
        return (String)mAnimationImgList.get(index);
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller also change this
     * clip.
     */
    public List<String> getAnimationImageFileNames() {
        return mAnimationImgList;
    }

    public ColorPatternEffect getColorPattern() {
        return mColorPattern;
    }

    @Override
    public String getFilePath() {
        return mFilePath;
    }

    public boolean getFlipHorizontal() {
        return mFlipHorizontal;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    public VideoEffect getHueEffect() {
        return mHueEffect;
    }

    public String getMaskSource() {
        return mMaskSource;
    }

    /**
     * Sticker is tested before picture because a mime type such as image/sticker also starts with
     * image/. Any color pattern makes the sticker, video and picture tests false. Example: path
     * flutter_assets/a.png with mime image/png fails isImage and isDrawable and yields ASSETS.
     */
    @Override
    public MediaType getMediaType() {
        if (isSticker()) {
            return MediaType.STICKER;
        } else if (isVideo()) {
            return MediaType.VIDEO;
        } else if (isImage()) {
            return MediaType.PICTURE;
        } else if (isDrawable()) {
            return MediaType.DRAWABLE;
        } else {
            return isAsset() ? MediaType.ASSETS : MediaType.OTHER;
        }
    }

    public String getMimeType() {
        return mMimeType;
    }

    public float getOpacity() {
        return mOpacity;
    }

    public int getOrientation() {
        return mOrientation;
    }

    /**
     * Cannot fail on an empty list, because getPiPEffectList seeds a first entry before index 0 is
     * read.
     */
    public PiPEffect getPiPEffect() {
        return (PiPEffect)getPiPEffectList().get(0);
    }

    /**
     * Returns a read-only view; changes go through setPiPEffect or setPiPEffects.
     */
    public List<PiPEffect> getPiPEffectList() {
        guaranteePiPEffectList();
        return Collections.unmodifiableList(mPiPEffectList);
    }

    public String getProfileId() {
        return mProfileId;
    }

    /**
     * Returns the default scale given at construction, not the scale of the current first effect.
     */
    public float getScaleHeight() {
        return mDefaultScaleY;
    }

    public float getScaleWidth() {
        return mDefaultScaleX;
    }

    public VideoEffect getSharpnessEffect() {
        return mSharpnessEffect;
    }

    public VideoSizeInfo getVideoSizeInfo() {
        return mVideoSizeInfo;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    public boolean isAsset() {
        return mFilePath != null && mFilePath.startsWith("flutter_assets");
    }

    /**
     * True only when a color pattern is set and the mime type is null or starts with image/; a
     * video mime type with a pattern gives false.
     */
    @Override
    public boolean isColorPattern() {
        return mColorPattern != null && (mMimeType == null || mMimeType.startsWith("image/"));
    }

    public boolean isDrawable() {
        return mMimeType == null && mFilePath != null && mFilePath.startsWith("drawable://");
    }

    public boolean isEnableFadeIn() {
        return mEnableFadeIn;
    }

    public boolean isEnableFadeOut() {
        return mEnableFadeOut;
    }

    public boolean isImage() {
        return mMimeType != null && mMimeType.startsWith("image/") && mColorPattern == null && !isAsset();
    }

    public boolean isSticker() {
        return mMimeType != null && mMimeType.startsWith("image/sticker") && mColorPattern == null;
    }

    public boolean isVideo() {
        return mMimeType != null && mMimeType.startsWith("video/") && mColorPattern == null;
    }

    public void setAnimationDurationMS(long animationDurationMS) {
        mAnimationDurationMS = animationDurationMS;
    }

    /**
     * Stores the given list itself; after a null is passed, the count, add and get calls throw
     * NullPointerException.
     */
    public void setAnimationImageFileNames(List<String> animationImageFileNames) {
        mAnimationImgList = animationImageFileNames;
    }

    public void setColorPattern(ColorPatternEffect colorPattern) {
        mColorPattern = colorPattern;
    }

    public void setEnableFadeIn(boolean enableFadeIn) {
        mEnableFadeIn = enableFadeIn;
    }

    public void setEnableFadeOut(boolean enableFadeOut) {
        mEnableFadeOut = enableFadeOut;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public void setFlipHorizontal(boolean flip) {
        mFlipHorizontal = flip;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setHueEffect(VideoEffect hue) {
        mHueEffect = hue;
    }

    public void setMaskSource(String maskSource) {
        mMaskSource = maskSource;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public void setOpacity(float opacity) {
        mOpacity = opacity;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    /**
     * Replaces only the first entry; the guarantee call first makes index 0 exist even when the
     * list was null or empty.
     */
    public void setPiPEffect(PiPEffect pip) {
        guaranteePiPEffectList();
        mPiPEffectList.set(0, pip);
    }

    /**
     * Copies the given list, so later edits by the caller do not reach this clip; a null or empty
     * input ends with one seeded default effect.
     */
    public void setPiPEffects(List<PiPEffect> pipList) {
        mPiPEffectList = pipList == null ? new ArrayList() : new ArrayList(pipList);
        guaranteePiPEffectList();
    }

    public void setProfileId(String profileId) {
        mProfileId = profileId;
    }

    public void setSharpnessEffect(VideoEffect sharpness) {
        mSharpnessEffect = sharpness;
    }

    public void setVideoSizeInfo(VideoSizeInfo info) {
        mVideoSizeInfo = info;
    }

    public void setWidth(int width) {
        mWidth = width;
    }
}
