package app.audio;

import android.graphics.RectF;

/**
 * A crop of decoded frames: the region in 0..1 of the frame and the size in pixels it is
 * delivered at. ResourceCacheManager holds one for the whole timeline; a clip may bring its own.
 */
public class FrameCallback {

    public int width;
    public int height;
    public RectF region;

    public FrameCallback(int width, int height, RectF region) {
        this.width = width;
        this.height = height;
        this.region = region;
    }
}
