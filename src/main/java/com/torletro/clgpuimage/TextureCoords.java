package com.torletro.clgpuimage;

/** Vertex positions of the full-screen quad, as a four-vertex triangle strip. */
public final class TextureCoords {
    public static final float[] COORDS = {-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};

    private TextureCoords() {
    }
}
