package app.media3;

import android.media.MediaFormat;

/**
 * Reads a decoder's output format and makes the DecodedFrame records a texture handler keeps.
 */
public final class FrameFactory {

    private FrameFactory() {
    }

    /** The layout of decoder output: size, row stride and slice height (rows per plane), crop. */
    public static final class DecoderFormat {
        public final int width;
        public final int height;
        public final int stride;
        public final int sliceHeight;
        public final int colorFormat;
        public final int cropLeft, cropTop, cropRight, cropBottom;

        DecoderFormat(int width, int height, int stride, int sliceHeight, int colorFormat,
                      int cropLeft, int cropTop, int cropRight, int cropBottom) {
            this.width = width;
            this.height = height;
            this.stride = stride;
            this.sliceHeight = sliceHeight;
            this.colorFormat = colorFormat;
            this.cropLeft = cropLeft;
            this.cropTop = cropTop;
            this.cropRight = cropRight;
            this.cropBottom = cropBottom;
        }

        /** Bytes of one 4:2:0 frame in this layout. */
        public int frameBytes() {
            return stride * sliceHeight * 3 / 2;
        }
    }

    /** Throws IllegalArgumentException for a format without a positive size. */
    public static DecoderFormat parseFormat(MediaFormat f) {
        int width = intOf(f, MediaFormat.KEY_WIDTH, 0);
        int height = intOf(f, MediaFormat.KEY_HEIGHT, 0);
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Decoder format has no size: " + f);
        }
        int stride = Math.max(width, intOf(f, MediaFormat.KEY_STRIDE, width));
        int slice = Math.max(height, intOf(f, MediaFormat.KEY_SLICE_HEIGHT, height));
        int color = intOf(f, MediaFormat.KEY_COLOR_FORMAT, 0);
        return new DecoderFormat(width, height, stride, slice, color,
                intOf(f, "crop-left", 0), intOf(f, "crop-top", 0),
                intOf(f, "crop-right", width - 1), intOf(f, "crop-bottom", height - 1));
    }

    /** A frame left in codec output buffer bufferIndex, bytes offset..end of capacity. */
    public static DecodedFrame createCaptured(String owner, long generation, long ptsUs, int bufferIndex,
                                              int offset, int end, int capacity, DecoderFormat format) {
        if (offset < 0 || end > capacity || end <= offset) {
            throw new IllegalArgumentException("Buffer range " + offset + ".." + end + " outside " + capacity);
        }
        return new DecodedFrame(owner, generation, ptsUs, DecodedFrame.BufferKind.RAW_BUFFER, bufferIndex,
                offset, end, 0, format, DecodedFrame.FrameState.CAPTURED);
    }

    /** A frame on its way to the handler's texture. */
    public static DecodedFrame createPending(String owner, long generation, long ptsUs, int textureId,
                                             DecoderFormat format, DecodedFrame.FrameState state) {
        return new DecodedFrame(owner, generation, ptsUs, DecodedFrame.BufferKind.TEXTURE, -1,
                0, 0, textureId, format, state);
    }

    private static int intOf(MediaFormat f, String key, int def) {
        return f.containsKey(key) ? f.getInteger(key) : def;
    }
}
