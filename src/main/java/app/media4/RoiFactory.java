/*
 * Picks and builds a random pan, zoom or pan-plus-zoom RoiEffect for an image or video file shown
 * at a target aspect ratio. The effect is a start and an end rectangle in normalized coordinates.
 * chooseRoi reads the source size and draws one of six effect indexes without repeating the
 * previous one. It then dispatches to a horizontal builder for sources wider than tall, or to a
 * vertical builder otherwise. Each builder sizes its rectangles from the static ratio and bound
 * fields plus random jitter, then passes edges to createRoiEffect directly or through
 * createSizedRoi for centered zooms. createRoiEffect pulls every coordinate toward the center by
 * expand ratios that compare source and target aspect; the Random instance and lastIndex are
 * static state shared by all calls.
 */
package app.media4;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import app.media.timeline.Cut.RoiEffect;

import java.util.Random;

/**
 * Is abstract and has only static members; the builders read the mutable static fields below, so
 * changing one changes every later effect.
 */
public abstract class RoiFactory {
    /**
     * Shared by every builder for jitter and coin flips and by chooseRoi for the effect index, so
     * results depend on the order of calls.
     */
    public static Random random = new Random();
    /**
     * Number of effect indexes chooseRoi draws from; both switches handle only 0 to 5.
     */
    public static int roiTypeCount = 6;
    /**
     * Index of the last effect chooseRoi picked; it starts random, so even the first call has one
     * index it will not return.
     */
    public static int lastIndex = random.nextInt(roiTypeCount);
    /**
     * Base fraction, jittered to 0.80 up to 0.90, of source height in horizontal effects when
     * ratio is above 1, and of source width in vertical effects when ratio is at most 1.
     */
    public static float mainRatio = 0.85f;
    /**
     * Base fraction for the opposite cases, jittered to 1.95 up to 2.05, so the rectangle is about
     * twice the source height or width before rescaling; zoom builders add 0.2 to it for their
     * larger rectangle.
     */
    public static float zoomRatio = 2.0f;
    /**
     * Pan limits used only together with zoomRatio: horizontal builders use the X pair, vertical
     * ones the Y pair, and createVerticalZoomRoi centers on the Y midpoint.
     */
    public static float minBoundX = 0.05f;
    public static float maxBoundX = 0.95f;
    public static float minBoundY = 0.05f;
    public static float maxBoundY = 0.95f;

    /**
     * Has an empty body, so the messages the builders concatenate are not written anywhere.
     */
    public static void log(String msg, Object... args) {
    }

    /**
     * Builds a horizontal pan between two equal-height rectangles centered vertically, one
     * touching minBound and one touching maxBound. Example at 1920x1080 with ratio 16/9: zoomRatio
     * is about 0.85, the expand ratios stay about 1 and awidth is 0.85, so the pan runs from [0,
     * 0.075, 0.85, 0.925] to [0.15, 0.075, 1.0, 0.925].
     */
    public static RoiEffect createHorizontalPanRoi(int width, int height, float ratio, boolean left2right) {
        float srcWidth = width;
        float srcHeight = height;
        float expandRatioh = 1.0f;
        float expandRatiow = 1.0f;
        // A wider source gets expandRatioh = aspect / ratio, otherwise expandRatiow = ratio /
        // aspect, and the other stays 1; for a positive ratio both are at least 1. At 1920x1080
        // with ratio 1.0, expandRatioh is about 1.78.
        if (srcWidth / srcHeight > ratio) {
            expandRatioh = (srcWidth / srcHeight) / ratio;
        } else {
            expandRatiow = ratio / (srcWidth / srcHeight);
        }
        // The local zoomRatio shadows the static field, which is why the portrait branch reads
        // RoiFactory.zoomRatio explicitly.
        float zoomRatio;
        float minBound, maxBound;
        // A target ratio above 1 gets a height fraction of 0.80 up to 0.90 and the full 0 to 1 pan
        // range; otherwise 1.95 up to 2.05 and the narrower X bounds.
        if (ratio > 1.0f) {
            zoomRatio = mainRatio + (random.nextFloat() * 0.1f - 0.05f);
            minBound = 0.0f;
            maxBound = 1.0f;
            log("createHorizontalPanROI, landscape (" + width + "x" + height + ", " + ratio + "), using heightRatio " + zoomRatio);
        } else {
            zoomRatio = RoiFactory.zoomRatio + (random.nextFloat() * 0.1f - 0.05f);
            minBound = minBoundX;
            maxBound = maxBoundX;
            log("createHorizontalPanROI, portrait (" + width + "x" + height + ", " + ratio + "), using heightRatio " + zoomRatio);
        }
        // ratioBound is source aspect over target aspect, the height fraction whose rectangle
        // spans exactly the source width. A zoomRatio within 0.02 of it is pushed 0.05 away,
        // upward when ratioBound exceeds 1. Example: a 3:2 source at ratio 16/9 gives ratioBound
        // 0.84, so a drawn 0.85 becomes 0.79.
        float ratioBound = srcWidth / ratio / srcHeight;
        if (Math.abs(zoomRatio - ratioBound) < 0.02f) {
            if (ratioBound > 1.0) {
                zoomRatio = ratioBound + 0.05f;
            } else {
                zoomRatio = ratioBound - 0.05f;
            }
            log("  Adjust heightRatio as " + zoomRatio + ", for ratioBound " + ratioBound);
        }
        log("  bound: " + minBound + ", " + maxBound);
        // Vertically centered band of height zoomRatio; at 2.0 it runs from -0.5 to 1.5 before
        // rescaling.
        float r1top = (1.0f - zoomRatio) / 2.0f;
        float r1bottom = 1.0f - r1top;
        // Converts the rectangle's pixel width, height times zoomRatio times ratio, into a
        // fraction of source width; it equals zoomRatio / ratioBound.
        float awidth = srcHeight * zoomRatio * ratio / srcWidth;
        // r2left holds the right edge of the rectangle anchored at minBound, and r2right the left
        // edge of the rectangle anchored at maxBound.
        float r2left = minBound + awidth;
        float r2right = maxBound - awidth;
        // createRoiEffect takes the start rectangle then the end one, each as left, top, right,
        // bottom; the else branch swaps them.
        if (left2right) {
            log("  from left to right");
            return createRoiEffect(minBound, r1top, r2left, r1bottom, r2right, r1top, maxBound, r1bottom, expandRatiow, expandRatioh);
        } else {
            log("  from right to left");
            return createRoiEffect(r2right, r1top, maxBound, r1bottom, minBound, r1top, r2left, r1bottom, expandRatiow, expandRatioh);
        }
    }

    /**
     * Like createHorizontalPanRoi, but the two heights differ by 0.1, so the pan also zooms, and
     * there is no ratioBound nudge. Example at 1920x1080, ratio 16/9, with 0.85 split into 0.90
     * then 0.80: start [0, 0.05, 0.9, 0.95], end [0.2, 0.1, 1.0, 0.9].
     */
    public static RoiEffect createHorizontalPanZoomRoi(int width, int height, float ratio, boolean left2right) {
        float srcWidth = width;
        float srcHeight = height;
        float expandRatioh = 1.0f;
        float expandRatiow = 1.0f;
        if (srcWidth / srcHeight > ratio) {
            expandRatioh = (srcWidth / srcHeight) / ratio;
        } else {
            expandRatiow = ratio / (srcWidth / srcHeight);
        }
        float zoomRatio, minBound, maxBound;
        if (ratio > 1.0f) {
            zoomRatio = mainRatio + (random.nextFloat() * 0.1f - 0.05f);
            minBound = 0.0f;
            maxBound = 1.0f;
            log("createHorizontalPanZoomROI, landscape (" + width + "x" + height + ", " + ratio + "), using heightRatio " + zoomRatio);
        } else {
            zoomRatio = RoiFactory.zoomRatio + (random.nextFloat() * 0.1f - 0.05f);
            minBound = minBoundX;
            maxBound = maxBoundX;
            log("createHorizontalPanZoomROI, portrait (" + width + "x" + height + ", " + ratio + "), using heightRatio " + zoomRatio);
        }
        float r1heightRatio, r2heightRatio;
        // A coin flip decides whether the rectangle at minBound is the larger or the smaller,
        // independently of the pan direction.
        if (random.nextBoolean()) {
            r1heightRatio = zoomRatio + 0.05f;
            r2heightRatio = zoomRatio - 0.05f;
        } else {
            r1heightRatio = zoomRatio - 0.05f;
            r2heightRatio = zoomRatio + 0.05f;
        }
        log("  height ratio: " + r1heightRatio + ", " + r2heightRatio);

        float r1awidth = srcHeight * r1heightRatio * ratio / srcWidth;
        float r1top = (1.0f - r1heightRatio) / 2.0f;
        float r1bottom = 1.0f - r1top;
        float r2awidth = srcHeight * r2heightRatio * ratio / srcWidth;
        float r2top = (1.0f - r2heightRatio) / 2.0f;
        float r2bottom = 1.0f - r2top;
        log("  bound: " + minBound + ", " + maxBound);
        // r1 is always anchored at minBound and r2 at maxBound; left2right only decides which
        // comes first.
        float r1right = minBound + r1awidth;
        float r2left = maxBound - r2awidth;
        if (left2right) {
            log("  from left to right");
            return createRoiEffect(minBound, r1top, r1right, r1bottom, r2left, r2top, maxBound, r2bottom, expandRatiow, expandRatioh);
        } else {
            log("  from right to left");
            return createRoiEffect(r2left, r2top, maxBound, r2bottom, minBound, r1top, r1right, r1bottom, expandRatiow, expandRatioh);
        }
    }

    /**
     * Zooms about the center between a larger r1 and a smaller r2. For ratio above 1 their heights
     * are 1.0 and 0.80 up to 0.90, otherwise 2.2 and 1.95 up to 2.05, so r1 is always larger.
     * fromBig2small runs r1 to r2.
     */
    public static RoiEffect createHorizontalZoomRoi(int width, int height, float ratio, boolean fromBig2small) {
        float srcWidth = width;
        float srcHeight = height;
        float expandRatioh = 1.0f;
        float expandRatiow = 1.0f;
        if (srcWidth / srcHeight > ratio) {
            expandRatioh = (srcWidth / srcHeight) / ratio;
        } else {
            expandRatiow = ratio / (srcWidth / srcHeight);
        }

        float r1heightRatio, r2heightRatio;
        if (ratio > 1.0f) {
            r1heightRatio = 1.0f;
            r2heightRatio = mainRatio + (random.nextFloat() * 0.1f - 0.05f);
            log("createHorizontalZoomROI, landscape (" + width + "x" + height + ", " + ratio + "), using height " + r2heightRatio + ", " + r1heightRatio);
        } else {
            // Reads the static zoomRatio directly, since this method declares no local of that
            // name.
            r1heightRatio = zoomRatio + 0.2f;
            r2heightRatio = zoomRatio + (random.nextFloat() * 0.1f - 0.05f);
            log("createHorizontalZoomROI, portrait (" + width + "x" + height + ", " + ratio + "), using height " + r2heightRatio + ", " + r1heightRatio);
        }
        log("  Height ratio: " + r1heightRatio + ", " + r2heightRatio);
        float centerX = 0.5f;
        float centerY = 0.5f;
        log("  Canter: " + centerX + ", " + centerY);
        float r1width = srcHeight * r1heightRatio * ratio / srcWidth;
        float r2width = srcHeight * r2heightRatio * ratio / srcWidth;
        // createSizedRoi takes width before height for each rectangle.
        return createSizedRoi(centerX, centerY, r1width, r1heightRatio, r2width, r2heightRatio, expandRatiow, expandRatioh, fromBig2small);
    }

    /**
     * Vertical counterpart of createHorizontalPanRoi: equal-width rectangles centered
     * horizontally, one touching minBound and one touching maxBound. Example at 1080x1920 with
     * ratio 9/16: zoomRatio about 0.85 and awidth 0.85, so top2bottom runs from [0.075, 0, 0.925,
     * 0.85] to [0.075, 0.15, 0.925, 1.0].
     */
    public static RoiEffect createVerticalPanRoi(int width, int height, float ratio, boolean top2bottom) {
        float srcWidth = width;
        float srcHeight = height;
        float expandRatioh = 1.0f;
        float expandRatiow = 1.0f;
        if (srcWidth / srcHeight > ratio) {
            expandRatioh = (srcWidth / srcHeight) / ratio;
        } else {
            expandRatiow = ratio / (srcWidth / srcHeight);
        }
        float zoomRatio, minBound, maxBound;
        // The cases flip relative to the horizontal builders: a target above 1 gets 1.95 up to
        // 2.05 with the Y bounds, otherwise 0.80 up to 0.90 with 0 to 1.
        if (ratio > 1.0f) {
            zoomRatio = RoiFactory.zoomRatio + (random.nextFloat() * 0.1f - 0.05f);
            minBound = minBoundY;
            maxBound = maxBoundY;
            log("createVerticalPanROI, landscape (" + width + "x" + height + ", " + ratio + "), using widthRatio " + zoomRatio);
        } else {
            zoomRatio = mainRatio + (random.nextFloat() * 0.1f - 0.05f);
            minBound = 0.0f;
            maxBound = 1.0f;
            log("createVerticalPanROI, portrait (" + width + "x" + height + ", " + ratio + "), using widthRatio " + zoomRatio);
        }
        // Here ratioBound is target aspect over source aspect, the width fraction whose rectangle
        // spans the full source height; the nudge triggers within 0.05 rather than 0.02.
        float ratioBound = (srcHeight * ratio / srcWidth);
        if (Math.abs(zoomRatio - ratioBound) < 0.05f) {
            if (ratioBound > 1.0) {
                zoomRatio = ratioBound + 0.05f;
            } else {
                zoomRatio = ratioBound - 0.05f;
            }
            log("  Adjust widthRatio as " + zoomRatio + ", for ratioBound " + ratioBound);
        }
        log("  bound: " + minBound + ", " + maxBound);
        float r1left = (1.0f - zoomRatio) / 2.0f;
        float r1right = 1.0f - r1left;
        // Rectangle height as a fraction of source height, zoomRatio / ratioBound; r2top then
        // holds the bottom edge of the top rectangle and r2bottom the top edge of the bottom one.
        float awidth = srcWidth * zoomRatio / ratio / srcHeight;
        float r2top = minBound + awidth;
        float r2bottom = maxBound - awidth;
        if (top2bottom) {
            log("  from top to bottom");
            return createRoiEffect(r1left, minBound, r1right, r2top, r1left, r2bottom, r1right, maxBound, expandRatiow, expandRatioh);
        } else {
            log("  from bottom to top");
            return createRoiEffect(r1left, r2bottom, r1right, maxBound, r1left, minBound, r1right, r2top, expandRatiow, expandRatioh);
        }
    }

    /**
     * Vertical counterpart of createHorizontalPanZoomRoi: widths differ by 0.1 in random order, r1
     * sits against minBound at the top, r2 against maxBound at the bottom, and fromMin2Max runs r1
     * to r2.
     */
    public static RoiEffect createVerticalPanZoomRoi(int width, int height, float ratio, boolean fromMin2Max) {
        float srcWidth = width;
        float srcHeight = height;
        float expandRatioh = 1.0f;
        float expandRatiow = 1.0f;
        if (srcWidth / srcHeight > ratio) {
            expandRatioh = (srcWidth / srcHeight) / ratio;
        } else {
            expandRatiow = ratio / (srcWidth / srcHeight);
        }
        float zoomRatio, minBound, maxBound;
        if (ratio > 1.0f) {
            zoomRatio = RoiFactory.zoomRatio + (random.nextFloat() * 0.1f - 0.05f);
            minBound = minBoundY;
            maxBound = maxBoundY;
            log("createVerticalPanZoomROI, landscape (" + width + "x" + height + ", " + ratio + "), using widthRatio " + zoomRatio);
        } else {
            zoomRatio = mainRatio + (random.nextFloat() * 0.1f - 0.05f);
            minBound = 0.0f;
            maxBound = 1.0f;
            log("createVerticalPanZoomROI, portrait (" + width + "x" + height + ", " + ratio + "), using widthRatio " + zoomRatio);
        }
        float r1widthRatio, r2widthRatio;
        if (random.nextBoolean()) {
            r1widthRatio = zoomRatio + 0.05f;
            r2widthRatio = zoomRatio - 0.05f;
        } else {
            r1widthRatio = zoomRatio - 0.05f;
            r2widthRatio = zoomRatio + 0.05f;
        }
        log("  width ratio: " + r1widthRatio + ", " + r2widthRatio);

        // Each height comes from its own width, so both rectangles keep the target aspect while
        // differing in size.
        float r1awidth = srcWidth * r1widthRatio / ratio / srcHeight;
        float r1left = (1.0f - r1widthRatio) / 2.0f;
        float r1right = 1.0f - r1left;
        float r2awidth = srcWidth * r2widthRatio / ratio / srcHeight;
        float r2left = (1.0f - r2widthRatio) / 2.0f;
        float r2right = 1.0f - r2left;
        log("  bound: " + minBound + ", " + maxBound);
        float r1bottom = minBound + r1awidth;
        float r2top = maxBound - r2awidth;
        if (fromMin2Max) {
            log("  from top to bottom");
            return createRoiEffect(r1left, minBound, r1right, r1bottom, r2left, r2top, r2right, maxBound, expandRatiow, expandRatioh);
        } else {
            log("  from bottom to top");
            return createRoiEffect(r2left, r2top, r2right, maxBound, r1left, minBound, r1right, r1bottom, expandRatiow, expandRatioh);
        }
    }

    /**
     * Vertical counterpart of createHorizontalZoomRoi with the cases flipped. For ratio above 1
     * the widths are 2.2 and 1.95 up to 2.05, otherwise 1.0 and 0.80 up to 0.90. r1 is always the
     * wider, and heights follow at the target aspect.
     */
    public static RoiEffect createVerticalZoomRoi(int width, int height, float ratio, boolean fromBig2Small) {
        float srcWidth = width;
        float srcHeight = height;
        float expandRatioh = 1.0f;
        float expandRatiow = 1.0f;
        if (srcWidth / srcHeight > ratio) {
            expandRatioh = (srcWidth / srcHeight) / ratio;
        } else {
            expandRatiow = ratio / (srcWidth / srcHeight);
        }
        float r1widthRatio, r2widthRatio;
        float centerX = 0.5f;
        float centerY = 0.5f;
        if (ratio > 1.0f) {
            r1widthRatio = RoiFactory.zoomRatio + 0.2f;
            r2widthRatio = RoiFactory.zoomRatio + (random.nextFloat() * 0.1f - 0.05f);
            // The midpoint of the Y bounds is 0.5 with the current values, so only a change to
            // those fields moves the center.
            centerY = (minBoundY + maxBoundY) * 0.5f;
            log("createVerticalZoomROI, landscape (" + width + "x" + height + ", " + ratio + "), using width " + r2widthRatio + ", " + r1widthRatio);
        } else {
            r1widthRatio = 1.0f;
            r2widthRatio = mainRatio + (random.nextFloat() * 0.1f - 0.05f);
            log("createVerticalZoomROI, portrait (" + width + "x" + height + ", " + ratio + "), using width " + r2widthRatio + ", " + r1widthRatio);
        }
        log("  width ratio: " + r1widthRatio + ", " + r2widthRatio);
        log("  Canter: " + centerX + ", " + centerY);
        float r1awidth = srcWidth * r1widthRatio / ratio / srcHeight;
        float r2awidth = srcWidth * r2widthRatio / ratio / srcHeight;
        return createSizedRoi(centerX, centerY, r1widthRatio, r1awidth, r2widthRatio, r2awidth, expandRatiow, expandRatioh, fromBig2Small);
    }

    /**
     * Places two rectangles on one shared center from their widths and heights; fromBig2small puts
     * r1 first, and which one is larger is up to the caller. Example: center 0.5, 0.5 with width
     * and height 0.9 gives [0.05, 0.05, 0.95, 0.95].
     */
    public static RoiEffect createSizedRoi(float centerX, float centerY, float r1widthRatio, float r1heightRatio, float r2widthRatio, float r2heightRatio, float expandRatiow, float expandRatioh, boolean fromBig2small) {
        float r1left = centerX - 0.5f * r1widthRatio;
        float r1right = centerX + 0.5f * r1widthRatio;
        float r1top = centerY - 0.5f * r1heightRatio;
        float r1bottom = centerY + 0.5f * r1heightRatio;
        float r2left = centerX - 0.5f * r2widthRatio;
        float r2right = centerX + 0.5f * r2widthRatio;
        float r2top = centerY - 0.5f * r2heightRatio;
        float r2bottom = centerY + 0.5f * r2heightRatio;
        if (fromBig2small) {
            log("  from large to small");
            return createRoiEffect(r1left, r1top, r1right, r1bottom, r2left, r2top, r2right, r2bottom, expandRatiow, expandRatioh);
        } else {
            log("  from small to large");
            return createRoiEffect(r2left, r2top, r2right, r2bottom, r1left, r1top, r1right, r1bottom, expandRatiow, expandRatioh);
        }
    }

    // Scales a normalized coordinate towards the center (0.5) by the given factor
    public static float rescaleFromCenter(float value, float expandRatio) {
        // Example: with expandRatio 2, 0 maps to 0.25 and 1 to 0.75, and with 1 the value is
        // unchanged; for a positive target ratio the builders pass ratios of at least 1.
        return ((value - 0.5f) / expandRatio + 0.5f);
    }

    /**
     * Scales x values by expandRatiow and y values by expandRatioh; the first four values form the
     * start rectangle and the next four the end. Example at 1920x1080 with ratio 1.0: expandRatioh
     * is about 1.78, so a top of 0 becomes about 0.22 and a top of -0.5 becomes about -0.06.
     */
    public static RoiEffect createRoiEffect(float l1, float t1, float r1, float b1, float l2, float t2, float r2, float b2, float expandRatiow, float expandRatioh) {
        RoiEffect.RoiRect from = new RoiEffect.RoiRect(rescaleFromCenter(l1, expandRatiow), rescaleFromCenter(t1, expandRatioh),
                rescaleFromCenter(r1, expandRatiow), rescaleFromCenter(b1, expandRatioh));
        RoiEffect.RoiRect to = new RoiEffect.RoiRect(rescaleFromCenter(l2, expandRatiow), rescaleFromCenter(t2, expandRatioh),
                rescaleFromCenter(r2, expandRatiow), rescaleFromCenter(b2, expandRatioh));
        log("  create ROIEffect from " + from + " to " + to);
        return new RoiEffect(from, to);
    }

    /**
     * ratio is the target width over height and is passed through unchanged; the result is null
     * when the size can't be read or the index has no case.
     */
    public static RoiEffect chooseRoi(String imagePath, float ratio, boolean isVideo) {
        int srcWidth, srcHeight;
        if (isVideo) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // setDataSource can throw for an unreadable source and Integer.valueOf throws on
                // non-numeric text; either exception leaves chooseRoi, while the finally still
                // releases the retriever.
                retriever.setDataSource(imagePath);
                // extractMetadata returns null for a missing key, which is mapped to -1 so the
                // size check below catches it.
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                srcHeight = height != null ? Integer.valueOf(height) : -1;
                srcWidth = width != null ? Integer.valueOf(width) : -1;
            } finally {
                // The release call is wrapped so that a failure there does not replace an
                // exception already leaving the try block.
                try {
                    retriever.release();
                } catch (Exception e) {
                }
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds makes decodeFile read only the size into outWidth and outHeight
            // without allocating pixels, so its returned bitmap is ignored.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            srcWidth = options.outWidth;
            srcHeight = options.outHeight;
        }
        // Every builder divides by the height and by the source aspect, so non-positive sizes stop
        // here.
        if (srcWidth <= 0 || srcHeight <= 0) {
            log("GetROI, error to get the resolution of " + imagePath);
            return null;
        }

        // Avoid picking the same effect type twice in a row
        int idx = random.nextInt(roiTypeCount);
        // On a repeat the index moves to the next one, wrapping 5 to 0, so the index after
        // lastIndex is drawn twice as often as each other index.
        if (idx == lastIndex) {
            idx = (idx + 1) % roiTypeCount;
        }
        lastIndex = idx;
        // Sources wider than tall use the horizontal builders, and square or taller ones use the
        // vertical builders; the same index maps to the same kind of effect in both switches.
        if (srcWidth > srcHeight) {
            switch (lastIndex) {
                case 0:
                    return createHorizontalPanRoi(srcWidth, srcHeight, ratio, true);
                case 1:
                    return createHorizontalPanRoi(srcWidth, srcHeight, ratio, false);
                case 2:
                    return createHorizontalZoomRoi(srcWidth, srcHeight, ratio, true);
                case 3:
                    return createHorizontalZoomRoi(srcWidth, srcHeight, ratio, false);
                case 4:
                    return createHorizontalPanZoomRoi(srcWidth, srcHeight, ratio, true);
                case 5:
                    return createHorizontalPanZoomRoi(srcWidth, srcHeight, ratio, false);
                // Reached only if roiTypeCount exceeds 6; it logs and falls through to the final
                // null.
                default:
                    log("GetROI, invalid index " + lastIndex);
            }
        } else {
            switch (lastIndex) {
                case 0:
                    return createVerticalPanRoi(srcWidth, srcHeight, ratio, true);
                case 1:
                    return createVerticalPanRoi(srcWidth, srcHeight, ratio, false);
                case 2:
                    return createVerticalZoomRoi(srcWidth, srcHeight, ratio, true);
                case 3:
                    return createVerticalZoomRoi(srcWidth, srcHeight, ratio, false);
                case 4:
                    return createVerticalPanZoomRoi(srcWidth, srcHeight, ratio, true);
                case 5:
                    return createVerticalPanZoomRoi(srcWidth, srcHeight, ratio, false);
                default:
                    log("GetROI, invalid index " + lastIndex);
            }
        }
        return null;
    }
}
