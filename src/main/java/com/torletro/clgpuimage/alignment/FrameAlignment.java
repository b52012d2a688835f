package com.torletro.clgpuimage.alignment;

/** Where an image of one size lands in an output of another, as texture coordinates x0, y0, x1, y1. */
public final class FrameAlignment {

    public enum AlignMode {
        /** The image is stretched over the whole output. */
        ALIGN_STRETCH
    }

    private FrameAlignment() {
    }

    public static float[] computeAlignment(AlignMode mode, int imageWidth, int imageHeight, int outputWidth, int outputHeight) {
        switch (mode) {
            case ALIGN_STRETCH:
            default:
                return new float[]{0.0F, 0.0F, 1.0F, 1.0F};
        }
    }
}
