// Stand-in for the native libyuv wrapper (com.libyuv.util.YuvUtil): the YUV copies and the I420 -> RGBA scale that
// the face recognizer's frame converter calls, done in Java (BT.601, nearest-neighbour scaling).
package com.libyuv.util;

import java.nio.ByteBuffer;

public final class YuvUtil {
    private YuvUtil() {
    }

    /** Copies an Android YUV_420_888 frame (strided planes, chroma pixel stride 1 or 2) into planar I420. */
    public static void android420ToI420Direct(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height,
                                              int yRowStride, int uRowStride, int vRowStride, int uvPixelStride,
                                              byte[] yOut, byte[] uOut, byte[] vOut) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                yOut[row * width + col] = y.get(row * yRowStride + col);
            }
        }
        int uvWidth = width / 2;
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < uvWidth; col++) {
                uOut[row * uvWidth + col] = u.get(row * uRowStride + col * uvPixelStride);
                vOut[row * uvWidth + col] = v.get(row * vRowStride + col * uvPixelStride);
            }
        }
    }

    /** Packs Y, U and V planes (chroma read with the given row and pixel strides) into one I420 array. */
    public static void android420ToI420(byte[] y, byte[] u, byte[] v, int width, int height, int yStride,
                                        int uvStride, int uvPixelStride, byte[] out) {
        int ySize = width * height;
        int uvWidth = width / 2;
        int uvSize = uvWidth * (height / 2);
        for (int row = 0; row < height; row++) {
            System.arraycopy(y, row * yStride, out, row * width, width);
        }
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < uvWidth; col++) {
                int src = row * uvStride + col * uvPixelStride;
                out[ySize + row * uvWidth + col] = u[src];
                out[ySize + uvSize + row * uvWidth + col] = v[src];
            }
        }
    }

    /** Scales an I420 frame of srcWidth x srcHeight to dstWidth x dstHeight RGBA (R, G, B, A bytes). */
    public static void i420ScaleToRgbaStrategy(byte[] y, byte[] u, byte[] v, int srcWidth, int srcHeight,
                                               int dstWidth, int dstHeight, int filterMode, byte[] rgba, int strategy) {
        int uvWidth = srcWidth / 2;
        for (int dy = 0; dy < dstHeight; dy++) {
            int sy = Math.min(srcHeight - 1, dy * srcHeight / dstHeight);
            for (int dx = 0; dx < dstWidth; dx++) {
                int sx = Math.min(srcWidth - 1, dx * srcWidth / dstWidth);
                int luma = (y[sy * srcWidth + sx] & 0xFF) - 16;
                int uvIndex = (sy / 2) * uvWidth + sx / 2;
                int cb = (u[uvIndex] & 0xFF) - 128;
                int cr = (v[uvIndex] & 0xFF) - 128;
                int o = (dy * dstWidth + dx) * 4;
                rgba[o] = clamp(1.164f * luma + 1.596f * cr);
                rgba[o + 1] = clamp(1.164f * luma - 0.392f * cb - 0.813f * cr);
                rgba[o + 2] = clamp(1.164f * luma + 2.017f * cb);
                rgba[o + 3] = (byte) 0xFF;
            }
        }
    }

    private static byte clamp(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
