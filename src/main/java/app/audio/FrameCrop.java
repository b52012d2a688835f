package app.audio;

import android.graphics.RectF;

/**
 * A crop of decoded frames: the region in 0..1 of the frame and the size in pixels it is
 * delivered at. ResourceCacheManager holds one for the whole timeline; a clip may bring its own.
 */
public class FrameCrop {

    public int width;
    public int height;
    public RectF region;
    /** The size of the frames the crop is taken from; set when the output keeps it. */
    public int inputWidth;
    public int inputHeight;
    /** The encoder of this device wants widths in 64-pixel steps. */
    public boolean alignForVendor;

    public FrameCrop(int width, int height, RectF region) {
        this.width = width;
        this.height = height;
        this.region = region;
    }

    /** True when the output is to keep the input frames' size. */
    public boolean keepInputSize() {
        return inputWidth > 0 && inputHeight > 0;
    }
}
