/*
 * Declares JNI entry points from the pf-photoengine-gpuimage native library, which is loaded when
 * the class initializes; the handle returned by initModel is passed to runClassifier and
 * deallocModel.
 */
package com.torletro.clgpuimage.fxlib;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

class VideoClassifierInference {
    static {
        System.loadLibrary("pf-photoengine-gpuimage");
    }

    public VideoClassifierInference() {}

    public native long initModel(ByteBuffer modelBuf);

    public native void deallocModel(long modelPtr);

    public native float[][] runClassifier(long modelPtr, Bitmap bitmap);
}
