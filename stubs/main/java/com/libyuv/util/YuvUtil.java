// Stand-in for the native libyuv wrapper (com.libyuv.util.YuvUtil): the YUV copies and the I420 -> RGBA scale that
// the face recognizer's frame converter calls, done in Java (BT.601, nearest-neighbour scaling), and the render
// engine's processYuvBuffer (YUV_420_888 to a scaled, cropped I420 buffer).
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

    /**
     * Converts a srcWidth x srcHeight YUV_420_888 frame to I420 in i420 (at least
     * srcWidth*srcHeight*3/2 bytes), scales it to scaledWidth x scaledHeight and writes the
     * outWidth x outHeight window at (cropX, cropY) of the scaled frame to dst as I420. Parts of
     * the window outside the scaled frame take its edge pixels. processMode 0 is the only layout
     * the app asks for (I420).
     */
    public static void processYuvBuffer(ByteBuffer y, ByteBuffer u, ByteBuffer v, int srcWidth, int srcHeight,
                                        int yRowStride, int uvRowStride, int uvPixelStride, ByteBuffer i420,
                                        byte[] dst, int scaledWidth, int scaledHeight, int cropX, int cropY,
                                        int outWidth, int outHeight, int processMode, int filterQuality) {
        int cw = (srcWidth + 1) / 2;
        int ch = (srcHeight + 1) / 2;
        int ySize = srcWidth * srcHeight;
        for (int r = 0; r < srcHeight; r++) {
            for (int c = 0; c < srcWidth; c++) {
                i420.put(r * srcWidth + c, y.get(r * yRowStride + c));
            }
        }
        for (int r = 0; r < ch; r++) {
            for (int c = 0; c < cw; c++) {
                int src = r * uvRowStride + c * uvPixelStride;
                i420.put(ySize + r * cw + c, u.get(src));
                i420.put(ySize + cw * ch + r * cw + c, v.get(src));
            }
        }
        boolean bilinear = filterQuality > 0;
        scalePlane(i420, 0, srcWidth, srcHeight, scaledWidth, scaledHeight, cropX, cropY,
                dst, 0, outWidth, outHeight, bilinear);
        int ocw = outWidth / 2;
        int och = outHeight / 2;
        int outY = outWidth * outHeight;
        scalePlane(i420, ySize, cw, ch, scaledWidth / 2, scaledHeight / 2, cropX / 2, cropY / 2,
                dst, outY, ocw, och, bilinear);
        scalePlane(i420, ySize + cw * ch, cw, ch, scaledWidth / 2, scaledHeight / 2, cropX / 2, cropY / 2,
                dst, outY + ocw * och, ocw, och, bilinear);
    }

    private static void scalePlane(ByteBuffer src, int srcOff, int sw, int sh, int dw, int dh, int ox, int oy,
                                   byte[] dst, int dstOff, int ow, int oh, boolean bilinear) {
        if (dw <= 0 || dh <= 0) return;
        double fx = (double) sw / dw;
        double fy = (double) sh / dh;
        for (int r = 0; r < oh; r++) {
            double syf = bilinear ? (oy + r + 0.5) * fy - 0.5 : Math.floor((oy + r) * fy);
            syf = Math.max(0, Math.min(sh - 1, syf));
            int y0 = (int) syf;
            int y1 = Math.min(y0 + 1, sh - 1);
            double wy = syf - y0;
            for (int c = 0; c < ow; c++) {
                double sxf = bilinear ? (ox + c + 0.5) * fx - 0.5 : Math.floor((ox + c) * fx);
                sxf = Math.max(0, Math.min(sw - 1, sxf));
                int x0 = (int) sxf;
                int x1 = Math.min(x0 + 1, sw - 1);
                double wx = sxf - x0;
                double top = px(src, srcOff, sw, x0, y0) * (1 - wx) + px(src, srcOff, sw, x1, y0) * wx;
                double bottom = px(src, srcOff, sw, x0, y1) * (1 - wx) + px(src, srcOff, sw, x1, y1) * wx;
                dst[dstOff + r * ow + c] = (byte) Math.round(top * (1 - wy) + bottom * wy);
            }
        }
    }

    private static int px(ByteBuffer b, int off, int stride, int x, int y) {
        return b.get(off + y * stride + x) & 0xff;
    }
}
