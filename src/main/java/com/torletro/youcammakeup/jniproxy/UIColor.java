/*
 * Holds a native color's pointer and whether this side owns it; getCPtr turns a null color into
 * pointer 0.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIColor {
	public transient long nativePtr;
	public transient boolean ownsMemory;

	public UIColor(long nativePtr, boolean ownsMemory) {
		this.ownsMemory = ownsMemory;
		this.nativePtr = nativePtr;
	}

	public static long getCPtr(UIColor color) {
		return color == null ? 0L : color.nativePtr;
	}
}
