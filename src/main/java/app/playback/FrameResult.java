package app.playback;

import java.nio.ByteBuffer;

/**
 * A side frame delivered with a decoded sample: a width x height plane of one byte per pixel
 * (a clip's mask) for the frame at presentationTimeUs.
 */
public class FrameResult {

    public final long presentationTimeUs;
    public final int width;
    public final int height;
    public final ByteBuffer data;

    public FrameResult(long presentationTimeUs, int width, int height, ByteBuffer data) {
        this.presentationTimeUs = presentationTimeUs;
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
