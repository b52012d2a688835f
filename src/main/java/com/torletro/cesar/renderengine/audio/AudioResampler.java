/*
 * Holds a native resampler instance and forwards each call to it. The constructor creates the
 * instance, and the setters pass the input and output sample rate, channel count and bytes per
 * sample to it. init, estimateOutputSize and run all work on that same instance. release frees it
 * once and then zeroes the handle.
 */
package com.torletro.cesar.renderengine.audio;

import annotation.UsedByNative;

public class AudioResampler {
    /**
     * The annotation marks this field as used from native code, so its name and type are part of
     * that contract.
     */
    @UsedByNative
    private long mInstance = 0;

    public AudioResampler() {
        mInstance = nativeCreate();
    }

    public void init() {
        nativeInit(mInstance);
    }
    public void release() {
        // The zero check makes a second release call do nothing instead of freeing the instance
        // twice.
        if (mInstance != 0) {
            nativeRelease(mInstance);
            mInstance = 0;
        }
    }

    public int estimateOutputSize(int inputSize)
    {
        return nativeEstimateOutputSize(mInstance, inputSize);
    }
    public int run(byte[] in, int inSize, byte[] out)
    {
        return nativeRun(mInstance, in, inSize, out);
    }

    public void setInFreq(int freq) {
        nativeSetInFreq(mInstance, freq);
    }
    public void setInCh(int ch) {
        nativeSetInCh(mInstance, ch);
    }
    public void setInByPS(int byPS) {
        nativeSetInByPS(mInstance, byPS);
    }
    public void setOutFreq(int freq) {
        nativeSetOutFreq(mInstance, freq);
    }
    public void setOutCh(int ch) {
        nativeSetOutCh(mInstance, ch);
    }
    public void setOutByPS(int byPS) {
        nativeSetOutByPS(mInstance, byPS);
    }

    private native long nativeCreate();
    private native void nativeInit(long instance);
    private native void nativeRelease(long instance);
    private native void nativeSetInFreq(long instance, int freq);
    private native void nativeSetInCh(long instance, int ch);
    private native void nativeSetInByPS(long instance, int byPS);
    private native void nativeSetOutFreq(long instance, int freq);
    private native void nativeSetOutCh(long instance, int ch);
    private native void nativeSetOutByPS(long instance, int byPS);
    private native int nativeEstimateOutputSize(long instance, int inputSize);
    private native int nativeRun(long instance, byte[] in, int inSize, byte[] out);

    static {
        // Loads the library when the class is initialized, before the constructor's nativeCreate
        // call can run.
        System.loadLibrary("AudioResampler");
    }
}
