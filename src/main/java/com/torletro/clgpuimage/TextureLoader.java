package com.torletro.clgpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.charset.StandardCharsets;

/**
 * Uploads pixels into GL textures (linear filtering, edge clamping) and reads shader sources from
 * assets. A usedTexId of -1 makes a new texture; any other id is refilled in place and returned.
 */
public final class TextureLoader {

    private TextureLoader() {
    }

    /** RGBA pixels, four bytes each. */
    public static int loadTexture(Buffer data, int width, int height, int usedTexId) {
        return upload(data, width, height, usedTexId, GLES20.GL_RGBA);
    }

    /** One byte per pixel (a mask), read as luminance. */
    public static int loadByteTexture(Buffer data, int width, int height, int usedTexId) {
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        return upload(data, width, height, usedTexId, GLES20.GL_LUMINANCE);
    }

    /** The interleaved chroma plane of an NV21 frame: a V,U byte pair per 2x2 block, read as luminance/alpha. */
    public static int loadUvTexture(Buffer data, int width, int height, int usedTexId) {
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        return upload(data, width / 2, height / 2, usedTexId, GLES20.GL_LUMINANCE_ALPHA);
    }

    public static int loadTexture(Bitmap bitmap, int usedTexId, boolean recycle) {
        int texture = usedTexId == -1 ? newTexture() : usedTexId;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        if (usedTexId == -1) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        }
        if (recycle) {
            bitmap.recycle();
        }
        return texture;
    }

    /** The asset's text, or null when it cannot be read. */
    public static String loadShaderFromAssets(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) {
                out.write(chunk, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static int upload(Buffer data, int width, int height, int usedTexId, int format) {
        int texture = usedTexId == -1 ? newTexture() : usedTexId;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        if (usedTexId == -1) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, data);
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, format, GLES20.GL_UNSIGNED_BYTE, data);
        }
        return texture;
    }

    private static int newTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }
}
