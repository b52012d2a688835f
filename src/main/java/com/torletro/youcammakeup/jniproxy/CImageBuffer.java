/*
 * Holds a native image pointer with an ownership flag; getCPtr turns a null buffer into pointer 0.
 */
package com.torletro.youcammakeup.jniproxy;

public class CImageBuffer {
	public transient long nativePtr;
	public transient boolean ownsMemory;

	public CImageBuffer(long nativePtr, boolean ownsMemory) {
		this.ownsMemory = ownsMemory;
		this.nativePtr = nativePtr;
	}

	public static long getCPtr(CImageBuffer image) {
		return image == null ? 0L : image.nativePtr;
	}
}
