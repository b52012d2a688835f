/*
 * Draws one texture over whatever framebuffer is bound, by feeding a fixed full-screen quad and
 * matching texture coordinates to a pass-through GlFilter. The filter's program is compiled on the
 * first draw on the GL thread and freed by release. The builder only carries the texture id and
 * target into the private constructor.
 */
package com.torletro.cesar.glrenderer;

import com.torletro.clgpuimage.GlFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws one texture over the whole bound framebuffer through clgpuimage's pass-through filter.
 */
public class TextureRenderer {
    /**
     * Vertices pair with TEXTURE_COORDS by index, so (-1,-1) samples (0,0) and (1,1) samples
     * (1,1); drawn as a four-vertex triangle strip, they cover the whole viewport.
     */
    private static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /** A framebuffer texture has its origin at the bottom left, as the quad has. */
    private static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    public final int textureId;
    public final int target;
    private final GlFilter filter = new GlFilter();
    private final FloatBuffer cubeBuffer = asBuffer(CUBE);
    private final FloatBuffer textureBuffer = asBuffer(TEXTURE_COORDS);

    public static final class Builder {
        private final int textureId;
        private final int target;

        Builder(int textureId, int target) {
            this.textureId = textureId;
            this.target = target;
        }

        public TextureRenderer build() {
            return new TextureRenderer(textureId, target);
        }
    }

    public static Builder builder(int textureId, int target) {
        return new Builder(textureId, target);
    }

    private TextureRenderer(int textureId, int target) {
        this.textureId = textureId;
        this.target = target;
    }

    private static FloatBuffer asBuffer(float[] data) {
        // At four bytes per float the eight-float quad takes 32 bytes; native order lets GL read
        // the direct buffer, and position 0 makes reads start at the first vertex.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }

    /** GL thread: its program is built at the first draw. */
    public void draw() {
        if (!filter.isInitialized()) {
            filter.init();
        }
        filter.draw(textureId, cubeBuffer, textureBuffer);
    }

    public void release(boolean forcibly) {
        // When forcibly is set the context is gone, so the program is not deleted; a filter that
        // was never drawn has nothing to free.
        if (!forcibly && filter.isInitialized()) {
            filter.destroy();
        }
    }
}
