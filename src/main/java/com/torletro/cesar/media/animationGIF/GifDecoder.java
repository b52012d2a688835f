/*
 * Wraps a native GIF decoder. load2 opens a native handle for a file, reads the image size, may
 * shrink the output size so the longer side fits a limit, and stores every frame's delay.
 * getFrame2 and getFrameDelay then read that state and wrap the frame index modulo frameCount, so
 * they depend on a successful load2 first. release closes the handle. Logging calls go to a no-op
 * method.
 */
package com.torletro.cesar.media.animationGIF;

import android.graphics.Bitmap;

public class GifDecoder
{
    /*-----------------------------------------------*/
/*Constants
/*-----------------------------------------------*/

    public static final String TAG = GifDecoder.class.getSimpleName();

    /*-----------------------------------------------*/
/*Properties
/*-----------------------------------------------*/

    public long nativeHandle;

    /**
     * Size reported by the native decoder, kept unchanged when width and height are scaled down.
     */
    public int originalWidth = 0;
    public int originalHeight = 0;

    public int width = 0;
    public int getWidth() { return width; }
    public int height = 0;
    public int getHeight() { return height; }

    public int frameCount;
    public int getFrameCount() { return frameCount; }
    public int loopCount;
    public int getLoopCount() { return loopCount; }
    public int[] frameDelays = new int[0];
    public String filePath;

    /*-----------------------------------------------*/
/*Methods
/*-----------------------------------------------*/

    // Loads the native GIF decoder library.
    static {
        // Runs once when the class is first used, so the native methods are bound before any
        // instance calls them.
        System.loadLibrary("GIFDecoder");
    }

    private native boolean nativeLoad(long nativeHandle, String filePath);
    private native int nativeGetWidth(long nativeHandle);
    private native int nativeGetHeight(long nativeHandle);
    private native int nativeGetFrameCount(long nativeHandle);
    private native int nativeGetLoopCount(long nativeHandle);
    private native int nativeGetDelay(long nativeHandle, int index);
    private native Bitmap nativeGetFrame(long nativeHandle, int index);
    private native long nativeInit();
    private native void nativeClose(long nativeHandle);

    // Logging is disabled; the calls are kept as no-ops.
    public final void log(String format, Object... args)
    {
    }

    /**
     * On a load failure the newly opened native handle is closed and the handle, size and frame
     * fields keep their earlier values. A longSide of 0 or less turns off scaling.
     */
    public boolean load2(String filePath, int longSide)
    {
        log("load(%s)", filePath);
        this.filePath = filePath;
        long handle = nativeInit();
        if (!nativeLoad(handle, filePath)) {
            nativeClose(handle);
            return false;
        }
        // The handle is adopted only after nativeLoad succeeds, so a failed load leaves the
        // earlier handle in place.
        nativeHandle = handle;
        originalWidth = width = nativeGetWidth(nativeHandle);
        originalHeight = height = nativeGetHeight(nativeHandle);
        int side = Math.max(width, height);
        if (longSide > 0 && side > longSide) {
            float scale = (float)longSide/side;
            // Both sides are scaled by the same factor and then rounded down to an even number.
            // For example, 400x300 with longSide 100 gives scale 0.25, so width is 100 and height
            // is 75, which becomes 74.
            width = (int)(originalWidth*scale) & ~1;
            height = (int)(originalHeight*scale) & ~1;
        }
        // Get delays
        frameCount = nativeGetFrameCount(nativeHandle);
        loopCount = nativeGetLoopCount(nativeHandle);
        frameDelays = new int[frameCount];
        for (int i = 0; i < frameCount; ++i) {
            int delay = nativeGetDelay(nativeHandle, i);
            // A delay of zero or less from the native decoder is stored as 100.
            frameDelays[i] = delay > 0 ? delay : 100;
            log("  Frame %d, delay %d", i, frameDelays[i]);
        }
        log("load(%s), done", filePath);
        return true;
    }

    public Bitmap getFrame2(int index)
    {
        // A decoder that was never loaded has frameCount 0, so this returns null without calling
        // native code.
        if (frameCount == 0)
            return null;
        log("getFrame(%d)", index);
        // Indexes past the end wrap around, so with 10 frames index 23 fetches frame 3.
        int frameIndex = index % frameCount;
        Bitmap bitmap = nativeGetFrame(nativeHandle, frameIndex);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // If the native frame is not at the target size, it is scaled without filtering to the
        // width and height chosen in load2.
        if (w != width || h != height) {
            log("getFrame(%d), resize from %dx%d to %dx%d", index, w, h, width, height);
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        }
        log("getFrame(%d), done", index);

        Runtime rt = Runtime.getRuntime();
        log("Memory: %d/%d", rt.maxMemory()-rt.totalMemory()+rt.freeMemory(), rt.maxMemory());

        return bitmap;
    }

    public long getFrameDelay(int index)
    {
        int frameCount = this.frameCount;
        // -1 marks the case where no frames are loaded; otherwise the stored delay for the wrapped
        // index is multiplied by 1000.
        if (frameCount == 0)
            return -1;
        else
            return frameDelays[index%frameCount]*1000;
    }

    public void release()
    {
        nativeClose(nativeHandle);
    }
}
