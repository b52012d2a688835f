// Stand-in for the native libyuv wrapper (com.libyuv.util.YuvUtil): the conversion the app's
// decoders call, done in Java. Android YUV_420_888 planes -> I420, scaled (nearest or bilinear,
// by filter quality) and cropped into an I420 byte array.
package com.libyuv.util;

import java.nio.ByteBuffer;

public final class YuvUtil {

    private YuvUtil() {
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
