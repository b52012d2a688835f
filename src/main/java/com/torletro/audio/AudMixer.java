/*
 * Wraps a native audio mixer from the library "claudmixer", which the static initializer loads
 * when the class is first used. The constructor keeps the handle from init() and throws
 * RuntimeException when it is 0. Every other method is a native call.
 */
package com.torletro.audio;

import java.nio.ByteBuffer;

public class AudMixer {
    private long nativeHandle;

    private native long init();

    public native void input(int i, ByteBuffer byteBuffer, int i2, int i3);

    public native int output(ByteBuffer byteBuffer);

    public native void setFadeIn(int i, int i2, int i3);

    public native void setFadeOut(int i, int i2, int i3);

    public native boolean setFormat(int i, int i2, int i3);

    public native void setInputCount(int i);

    public native void setVolume(int i, int i2);

    static {
        System.loadLibrary("claudmixer");
    }

    public AudMixer() {
        this.nativeHandle = 0;
        this.nativeHandle = init();
        if (0 == this.nativeHandle) {
            throw new RuntimeException();
        }
    }
}
