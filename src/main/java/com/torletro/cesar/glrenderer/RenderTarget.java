package com.torletro.cesar.glrenderer;

import android.opengl.GLES20;

/**
 * An offscreen frame of a fixed size: a texture-backed framebuffer that a frame is drawn into
 * (bind) and whose texture is then shown (closeBindings, getTexture).
 */
public class RenderTarget {
    public final int width;
    public final int height;
    public final int[] framebuffer = new int[1];
    public final int[] texture = new int[1];

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getTexture() {
        return texture[0];
    }

    /**
     * GL thread: binds the framebuffer, made at the first call, so the next draws land in it.
     */
    public void bind() {
        if (framebuffer[0] == 0) {
            GLES20.glGenTextures(1, texture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glGenFramebuffers(1, framebuffer, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture[0], 0);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
    }

    /**
     * Ends drawing into it: the default framebuffer is bound again and the texture can be sampled.
     */
    public void closeBindings() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Deletes the GL objects; forcibly means the context is already gone, so the names are only
     * forgotten.
     */
    public void release(boolean forcibly) {
        if (!forcibly && framebuffer[0] != 0) {
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
            GLES20.glDeleteTextures(1, texture, 0);
        }
        framebuffer[0] = 0;
        texture[0] = 0;
    }
}
