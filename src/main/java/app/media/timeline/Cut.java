/*
 * Models one clip placed on a timeline: a timeline range, the range of the source MediaAsset it
 * plays, display flags, rotation, effects, an ROI crop, stabilizer and HDR colour data. Cuts link
 * to each other through parentCut, nextCut and a list of child cuts. clone copies the effect list
 * and ROI effect into new objects but keeps the same media, links, child list and timing cache as
 * the original. The timing object from getTimingCache is built once from the current ranges and
 * flags, so set the ranges before its first call.
 */
package app.media.timeline;

import android.graphics.RectF;
import android.media.MediaFormat;
import android.util.Log;

import com.torletro.stabilizer.StabilizerGLFX;

import app.media4.TimeWarp;
import app.playback.VideoSizeInfo;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Cut
    implements Cloneable
{
    public static final String TAG = "b";

    public Cut parentCut;
    public Cut nextCut;
    public String label;
    public long timelineStart;
    public long timelineEnd;
    /**
     * Both media bounds start at -1 until a setter or caller assigns them.
     */
    public long mediaStart = -1L;
    public long mediaEnd = -1L;
    public boolean hidden = false;
    public boolean locked = false;
    public boolean mirrored = false;
    public boolean looped;
    /**
     * Kept within 0 to 9 by setKenBurnsOption; direct field writes bypass that check.
     */
    public int kenBurnsOption = 0;
    public VideoSizeInfo filter;
    public boolean hasStabilizer = false;
    /**
     * Only handed out by getStabilizer while hasStabilizer is true.
     */
    public StabilizerGLFX stabilizer = null;
    public List effectList;
    /**
     * Final list: addChildCut appends to it, getChildCuts returns this same live list, and a clone
     * shares it with the original.
     */
    public final List subCuts = new ArrayList();
    /**
     * Built lazily by getTimingCache and then reused; null means not built yet.
     */
    public TimeWarp timingCache = null;
    public RoiEffect roiEffect;

    public MediaAsset media;

    public boolean hdr = false;
    /**
     * Match the Android MediaFormat values for the BT.2020 colour standard and the ST 2084 and HLG
     * transfers that parseHdrFormat compares against.
     */
    public final int colorStandardBt2020 = 6;
    public final int colorTransferSt2084 = 6;
    public final int colorTransferHlg = 7;
    /**
     * Starts at the ST 2084 value even for non-HDR cuts, and only parseHdrFormat changes it.
     */
    public int colorTransfer = 6;

    public String path = null;
    public RotationType rotation = RotationType.USER_ROTATION_0;

    // No-op debug logging hook.
    public static void logDebug(String formatOrMessage, Object... args)
    {
    }

    public RotationType getRotation()
    {
        return rotation;
    }

    public VideoSizeInfo getFilter()
    {
        return filter;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public boolean isMirrored()
    {
        return mirrored;
    }

    public boolean isLooped()
    {
        return looped;
    }

    public boolean hasStabilizer()
    {
        return hasStabilizer;
    }

    /**
     * Passes release on to the media asset when one is set; the base MediaAsset.release does
     * nothing.
     */
    public void release()
    {
        if (media != null) {
            media.release();
        }
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public void setEffects(List effectList)
    {
        this.effectList = effectList;
    }

    public void setTimelineEnd(long timelineEnd)
    {
        this.timelineEnd = timelineEnd;
    }

    public void setMirrored(boolean mirrored)
    {
        this.mirrored = mirrored;
    }

    public void setKenBurnsOption(int kenBurnsOption)
    {
        // Accepts 0 through 9 inclusive; for example 10 or -1 leaves the current option unchanged,
        // and the log call is a no-op.
        if (kenBurnsOption <= 9 && kenBurnsOption >= 0) {
            this.kenBurnsOption = kenBurnsOption;
        } else {
            logDebug("Wrong ken burns option");
        }
    }

    public void setLooped(boolean looped)
    {
        this.looped = looped;
    }

    public void setMediaStart(long mediaStart)
    {
        this.mediaStart = mediaStart;
    }

    public void setMediaEnd(long mediaEnd)
    {
        this.mediaEnd = mediaEnd;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void setMedia(MediaAsset media)
    {
        this.media = media;
    }

    public void setParentCut(Cut parentCut)
    {
        this.parentCut = parentCut;
    }

    /**
     * Stores a clone, whose rectangles are also cloned, so later edits to the caller's object do
     * not reach this cut; null clears the effect. If cloning throws, the previous effect stays and
     * the error is logged.
     */
    public void setRoiEffect(RoiEffect roiEffect)
    {
        RoiEffect tmpEffect;
        try {
            if (roiEffect != null) {
                tmpEffect = (RoiEffect)roiEffect.clone();
            } else {
                tmpEffect = null;
            }
            this.roiEffect = tmpEffect;
            logDebug("Set ROIEffect %s", this.roiEffect);
        } catch (CloneNotSupportedException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    public void setNextCut(Cut nextCut)
    {
        this.nextCut = nextCut;
    }

    public void setTimelineStart(long timelineStart)
    {
        // Negative starts are clamped, so -500 is stored as 0.
        this.timelineStart = Math.max(timelineStart, 0L);
    }

    public void setRotation(RotationType rotation)
    {
        this.rotation = rotation;
    }

    public void setFilter(VideoSizeInfo filter)
    {
        this.filter = filter;
    }

    public void addChildCut(Cut cut)
    {
        subCuts.add(cut);
    }

    /**
     * Sets hdr and colorTransfer from decoder format keys; a null format, or one with neither
     * usable key set, leaves both fields as they were.
     */
    public void parseHdrFormat(MediaFormat format)
    {
        if (format == null) {
            return;
        }
        int colorStandard;
        int transfer;

        if (format.containsKey("hdr-static-info")) {
            Buffer hdrInfo = format.getByteBuffer("hdr-static-info");
            // An empty static-info buffer falls through to the colour-standard check below instead
            // of marking the cut HDR.
            if (hdrInfo != null && hdrInfo.remaining() > 0) {
                // Static HDR metadata alone is enough here; the colour standard is not consulted
                // on this path.
                hdr = true;
                if (format.containsKey("color-transfer")) {
                    colorTransfer = format.getInteger("color-transfer");
                }
                return;
            }
        }
        if (format.containsKey("color-standard") && format.containsKey("color-transfer")) {
            colorStandard = format.getInteger("color-standard");
            transfer = format.getInteger("color-transfer");
            // For example standard 6 with transfer 7 gives true, while standard 1 with transfer 3
            // gives false, but the transfer is stored either way.
            hdr = (colorStandard == this.colorStandardBt2020) && (transfer == this.colorTransferSt2084 || transfer == this.colorTransferHlg);
            this.colorTransfer = transfer;
            return;
        }
    }

    /**
     * Each encoded value keeps its flip type in the last digit and its rotation in the rest, for
     * example 92 means a flip type of 2 with a 90 degree rotation.
     */
    public enum RotationType
    {
        USER_ROTATION_0(0),
        USER_ROTATION_90(90),
        USER_ROTATION_180(180),
        USER_ROTATION_270(270),
        USER_ROTATION_H_FLIP_0(2),
        USER_ROTATION_H_FLIP_90(92),
        USER_ROTATION_H_FLIP_180(182),
        USER_ROTATION_H_FLIP_270(272);

        public final int encodedDegree;
        public final int flipType;
        public final int degree;

        RotationType(int degreeEncoded)
        {
            encodedDegree = degreeEncoded;
            // For 182: 182 % 10 = 2 gives the flip type, and 182 - 2 = 180 gives the degree.
            flipType = degreeEncoded % 10;
            degree = degreeEncoded - flipType;
        }

        public static RotationType fromEncoded(int degreeEncoded)
        {
            // Any value not listed, such as 45, maps to USER_ROTATION_0 through the default label
            // that shares case 0.
            switch (degreeEncoded) {
                case 0:
                default:
                    return USER_ROTATION_0;
                case 90:
                    return USER_ROTATION_90;
                case 180:
                    return USER_ROTATION_180;
                case 270:
                    return USER_ROTATION_270;
                case 2:
                    return USER_ROTATION_H_FLIP_0;
                case 92:
                    return USER_ROTATION_H_FLIP_90;
                case 182:
                    return USER_ROTATION_H_FLIP_180;
                case 272:
                    // 272 breaks out of the switch to reach the final return below.
                    break;
            }
            return USER_ROTATION_H_FLIP_270;
        }

        public int getDegree()
        {
            return degree;
        }

        public int getFlipType()
        {
            return flipType;
        }

        public String toString()
        {
            return "{degreeEncoded:" + encodedDegree + ",degree:" + degree + ",flipType:" + flipType + "}";
        }
    }

    /**
     * Pairs a begin and an end rectangle for the region of interest; either may be null.
     */
    public static class RoiEffect
        implements Cloneable
    {
        public RoiRect begin;
        public RoiRect end;

        public RoiEffect(RoiRect begin, RoiRect end)
        {
            this.begin = begin;
            this.end = end;
        }

        public RoiRect getBegin()
        {
            return begin;
        }

        public RoiRect getEnd()
        {
            return end;
        }

        /**
         * Four float edges of a rectangle; the RectF constructor copies edges in, and toRectF
         * builds a new RectF each call.
         */
        public static class RoiRect
            implements Cloneable
        {
            public float left = 0f;
            public float top = 0f;
            public float right = 1f;
            public float bottom = 1f;

            public RoiRect(float left, float top, float right, float bottom)
            {
                this.left = left;
                this.top = top;
                this.right = right;
                this.bottom = bottom;
            }

            public RoiRect(RectF rect)
            {
                left = rect.left;
                top = rect.top;
                right = rect.right;
                bottom = rect.bottom;
            }

            public float getBottom()
            {
                return bottom;
            }

            public float getLeft()
            {
                return left;
            }

            public Object clone()
                throws CloneNotSupportedException
            {
                // All fields are primitives, so the shallow copy is already independent of the
                // source.
                return super.clone();
            }

            public RectF toRectF()
            {
                return new RectF(left, top, right, bottom);
            }

            public float getRight()
            {
                return right;
            }

            public float getTop()
            {
                return top;
            }

            public String toString()
            {
                return "[ROI " + hashCode() + ", (" + left + ", " + top + ") (" + right + ", " + bottom + ")]";
            }
        }

        public Object clone()
            throws CloneNotSupportedException
        {
            RoiEffect cloned = null;
            cloned = (RoiEffect)super.clone();
            // Each non-null rectangle is cloned so the copy shares no RoiRect with the original.
            cloned.begin = begin != null ? (RoiRect)begin.clone() : null;
            cloned.end = end != null ? (RoiRect)end.clone() : null;
            return cloned;
        }

        public String toString()
        {
            return "[ROIEffect " + hashCode() + ", begin: " + begin + ", end: " + end + "]";
        }
    }

    public Object clone()
        throws CloneNotSupportedException
    {
        // Shallow copy first: media, parent and next links, the child list, filter, stabilizer and
        // timing cache still point to the same objects as this cut.
        Cut copy = (Cut)super.clone();

        if (effectList != null) {
            copy.effectList = new ArrayList(effectList.size());
            Iterator effectIter = effectList.iterator();
            while (effectIter.hasNext()) {
                // Each effect is replaced by its own copy, so editing the clone's effects leaves
                // the original's untouched.
                Effect effect = ((Effect)effectIter.next()).copy();
                copy.effectList.add(effect);
            }
        }

        if (roiEffect != null) {
            copy.roiEffect = (RoiEffect)roiEffect.clone();
        }

        return copy;
    }

    public List getChildCuts()
    {
        return subCuts;
    }

    public String getLabel()
    {
        return label;
    }

    public int getColorTransfer()
    {
        return colorTransfer;
    }

    public List getEffects()
    {
        return effectList;
    }

    public long getTimelineEnd()
    {
        return timelineEnd;
    }

    public boolean isHdr()
    {
        return hdr;
    }

    public int getKenBurnsOption()
    {
        return kenBurnsOption;
    }

    /**
     * Returns the parent only when it exists and holds the very same MediaAsset instance
     * (reference comparison); a parent with other media, or no parent, yields this cut.
     */
    public Cut resolveParent()
    {
        Cut root = getParentCut();
        return root == null || getMedia() != root.getMedia() ? this : root;
    }

    public long getMediaStart()
    {
        return mediaStart;
    }

    public long getMediaEnd()
    {
        return mediaEnd;
    }

    public String getPath()
    {
        return path;
    }

    public MediaAsset getMedia()
    {
        return media;
    }

    public Cut getParentCut()
    {
        return parentCut;
    }

    public final RoiEffect getRoiEffect()
    {
        return roiEffect;
    }

    public Cut getNextCut()
    {
        return nextCut;
    }

    public StabilizerGLFX getStabilizer()
    {
        // Hides a stored stabilizer while the flag is off.
        return hasStabilizer ? stabilizer : null;
    }

    public long getTimelineStart()
    {
        return timelineStart;
    }

    /**
     * Built on the first call from the media range, hidden and locked flags, with duration
     * timelineEnd minus timelineStart, for example 1000 to 4000 gives 3000. Later changes to those
     * fields do not rebuild it while the cached object exists.
     */
    public TimeWarp getTimingCache()
    {
        if (timingCache == null) {
            timingCache = new TimeWarp(mediaStart, mediaEnd, hidden, locked);
            timingCache.setDuration(getTimelineEnd() - getTimelineStart());
        }

        return timingCache;
    }

    public String toString()
    {
        return "[Cut " + hashCode() + ", mMedia=" + media + ", " + "TimelineTime " + timelineStart + " ~ " + timelineEnd + ", " + "MediaTime " + mediaStart + " ~ " + mediaEnd + "]";
    }
}
