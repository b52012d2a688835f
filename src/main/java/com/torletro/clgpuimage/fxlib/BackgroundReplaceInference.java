/*
 * Declares native bindings into the pf-photoengine-gpuimage library: initModel turns a model
 * buffer into a native handle, which mask detection then uses and deallocModel releases.
 */
package com.torletro.clgpuimage.fxlib;

import java.nio.ByteBuffer;

class BackgroundReplaceInference {
    public BackgroundReplaceInference() {}

    public native boolean detectMaskRgbaOrigToOrig(long cPtr, byte [] frame_rgba, int input_rgba_resolution_width, int input_rgba_resolution_height, int cropOffsetY, byte [] mask);
    public native long initModel(ByteBuffer modelBuffer);
    public native void deallocModel(long cPtr);

    static {
        System.loadLibrary("pf-photoengine-gpuimage");
    }
}
