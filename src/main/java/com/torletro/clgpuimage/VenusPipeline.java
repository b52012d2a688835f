/*
 * Turns an NV21 camera frame, held as a luminance texture plus an interleaved V,U texture, into an
 * RGB texture. It draws the frame through its own fragment shader into a framebuffer that it owns.
 * drawYuv picks the target size, rebuilds the framebuffer and its texture when that size changes,
 * hands the chroma texture to onDrawArraysPre for unit 1, and returns the texture that the frame
 * landed in. The vertex shader and the task queue come from GlFilter.
 */
package com.torletro.clgpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * First pass of the camera YUV path: converts an NV21 frame (a luminance texture and a V,U
 * luminance/alpha texture) to RGB into an off-screen texture of the output size.
 */
public class VenusPipeline extends GlFilter {

    /**
     * Luma is the red channel of the luminance texture; V is the red (luminance) and U the alpha
     * of the chroma texture, and both are centred by subtracting 0.5 before the mix.
     */
    private static final String NV21_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D uvTexture;\n"
            + "void main()\n"
            + "{\n"
            + "    highp float y = texture2D(inputImageTexture, textureCoordinate).r;\n"
            + "    highp vec4 vu = texture2D(uvTexture, textureCoordinate);\n"
            + "    highp float v = vu.r - 0.5;\n"
            + "    highp float u = vu.a - 0.5;\n"
            + "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
            + "}";

    private int uvLocation;
    private int uvTexture = -1;
    private int frameWidth;
    private int frameHeight;
    /**
     * A value of -1 means no framebuffer exists yet, which forces makeFrameBuffer on the first
     * drawYuv.
     */
    private int frameBuffer = -1;
    private int outputTexture = -1;
    private int bufferWidth;
    private int bufferHeight;

    public VenusPipeline() {
        super(NO_FILTER_VERTEX_SHADER, NV21_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        uvLocation = GLES20.glGetUniformLocation(program, "uvTexture");
    }

    /** Size of the incoming frames; the output takes it until an output size is set. */
    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    /** Converts the frame and returns the RGB texture it was drawn into. */
    public int drawYuv(int yTexture, int uvTexture, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // An output size of 0 falls back to the frame size: with no output size and 1280x720
        // frames the target is 1280x720; a later 720x1280 output size differs, so the buffer is
        // rebuilt.
        int width = getOutputWidth() > 0 ? getOutputWidth() : frameWidth;
        int height = getOutputHeight() > 0 ? getOutputHeight() : frameHeight;
        if (frameBuffer == -1 || width != bufferWidth || height != bufferHeight) {
            makeFrameBuffer(width, height);
        }
        this.uvTexture = uvTexture;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        draw(yTexture, cubeBuffer, textureBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // The id changes whenever the buffer is rebuilt, so callers use the returned value each
        // frame rather than keeping an earlier one.
        return outputTexture;
    }

    @Override
    public void onDrawArraysPre() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uvTexture);
        GLES20.glUniform1i(uvLocation, 1);
        // Unit 0 is made active again so that GlFilter's unbind after the draw clears the input
        // texture rather than the chroma one.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    private void makeFrameBuffer(int width, int height) {
        if (frameBuffer != -1) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
            GLES20.glDeleteTextures(1, new int[]{outputTexture}, 0);
        }
        // Null data allocates RGBA storage of the target size without filling it.
        outputTexture = TextureLoader.loadTexture(null, width, height, -1);
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        frameBuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, outputTexture, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        bufferWidth = width;
        bufferHeight = height;
    }
}
