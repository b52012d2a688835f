/*
 * Java handle for a native shimmer object built from four ints;
 * UIVenusJNI.CUIVenusLive_SetClassicLipstick takes it by address and wrapper.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIShimmer {
	public transient long nativePtr;
	public transient boolean ownsMemory;

	public UIShimmer(long nativePtr, boolean ownsMemory) {
		this.ownsMemory = ownsMemory;
		this.nativePtr = nativePtr;
	}

	public static long getCPtr(UIShimmer shimmer) {
		return shimmer == null ? 0L : shimmer.nativePtr;
	}

	public synchronized void release() {
		if (nativePtr != 0L) {
			if (ownsMemory) {
				ownsMemory = false;
				UIVenusJNI.delete_UIShimmer(nativePtr);
			}

			nativePtr = 0L;
		}
	}

	@Override
	public void finalize() {
		release();
	}

	/**
	 * The new wrapper owns the native object it gets back, so release or finalize deletes it.
	 */
	public UIShimmer(int value1, int value2, int value3, int value4) {
		this(UIVenusJNI.new_UIShimmer__SWIG_0(value1, value2, value3, value4), true);
	}
}
