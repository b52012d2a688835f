/*
 * Runs the native matting model to produce a one-byte-per-pixel mask from an RGBA frame. loadModel
 * maps the model file through ModelFileLoader and keeps the native handle. setSource validates and
 * stores the frame and sizes the mask, and detectMask fills that mask in place. Calls must go
 * loadModel, then setSource, then detectMask; release frees the native model and drops both
 * arrays.
 */
package com.torletro.clgpuimage.fxlib;

import android.content.Context;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.Arrays;

public class VideoMattingProcessor {
    public final Context context;
    /**
     * Keeps the mapped model buffer referenced for as long as the processor lives, alongside the
     * native handle created from it.
     */
    public ByteBuffer modelBuffer;
    public final BackgroundReplaceInference inference = new BackgroundReplaceInference();
    public long nativeModelHandle;
    public String modelPath = "assets://models/";

    public byte[] rgba;
    public int width;
    public int height;
    public int stride;
    public byte[] mask;

    public VideoMattingProcessor(Context context) {
        this.context = context;
    }

    public void release() {
        this.inference.deallocModel(nativeModelHandle);
        this.rgba = null;
        this.mask = null;
    }

    public byte[] detectMask() {
        if (this.rgba == null) {
            throw new AssertionError("source rgba must not be null");
        }
        if (this.mask == null) {
            throw new AssertionError("outMaskOrig must not be null");
        }

        boolean processed = inference.detectMaskRgbaOrigToOrig(nativeModelHandle, this.rgba, this.width, this.height, this.stride, this.mask);
        if (!processed) {
            // A failed inference leaves an all-zero mask instead of whatever the previous frame
            // wrote.
            Arrays.fill(this.mask, (byte) 0);
        }

        return this.mask;
    }

    public void loadModel() throws IOException {
        MappedByteBuffer buffer = ModelFileLoader.openMappedModel(this.modelPath + "video_matting_260416.tflite");
        this.modelBuffer = buffer;
        this.nativeModelHandle = this.inference.initModel(buffer);
    }

    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }

    public void setSource(byte[] rgba, int width, int height, int stride) {
        if (rgba == null) {
            throw new IllegalArgumentException("rgba is null");
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("invalid size");
        }
        // Rows are 4 bytes per pixel, so a width of 100 needs a stride of at least 400 and an
        // array of at least stride * height bytes.
        if (stride < width * 4) {
            throw new IllegalArgumentException("stride too small");
        }
        if (rgba.length < stride * height) {
            throw new IllegalArgumentException("rgba length too small");
        }

        this.rgba = rgba;
        this.width = width;
        this.height = height;
        this.stride = stride;

        int size = width * height;
        // The mask array is reused when the pixel count is unchanged, for example 5000 bytes for
        // 100 x 50; stride padding is not included.
        if (this.mask == null || this.mask.length != size) {
            this.mask = new byte[size];
        }
    }
}
