package app.media4;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.RectF;
import android.os.StatFs;

import app.device.ProductionSupport;

import java.io.File;

/**
 * What the device allows the render engine: its memory budget and the usable part of decoded
 * frames.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /** The app's heap budget in KB (the memory class of the device). */
    public static int getMemoryLimit(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null ? am.getMemoryClass() * 1024 : 0;
    }

    /**
     * The region of a width x height decoded frame holding whole 2x2 chroma blocks, in 0..1. A frame
     * copied through a frame buffer is already even-sized and is used whole.
     */
    public static RectF computeFullCrop(int width, int height, boolean frameBuffer) {
        if (frameBuffer || width <= 0 || height <= 0) {
            return new RectF(0f, 0f, 1f, 1f);
        }
        return new RectF(0f, 0f, (float) (width / 2 * 2) / width, (float) (height / 2 * 2) / height);
    }

    /** Without a hardware AVC decoder, decoded frames reach surfaces through a conversion. */
    public static boolean isSurfaceConversionRequired() {
        return !ProductionSupport.INSTANCE.getHasAvcDecoder();
    }

    /** Hardware AVC encoders take sizes in 16-pixel steps. */
    public static boolean requiresEncoderAlignment() {
        return ProductionSupport.INSTANCE.getHasAvcEncoder();
    }

    /** Bytes free on the volume holding path (its nearest existing folder); 0 when none exists. */
    public static long getFreeSpace(String path) {
        File dir = path == null ? null : new File(path.startsWith("file://") ? path.substring(7) : path);
        while (dir != null && !dir.exists()) dir = dir.getParentFile();
        if (dir == null) return 0L;
        try {
            return new StatFs(dir.getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return dir.getUsableSpace();
        }
    }
}
