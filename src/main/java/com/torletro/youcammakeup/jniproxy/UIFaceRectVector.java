/*
 * Java handle for a native list of face rectangles, checked with isEmpty and read by index with
 * get; the list is freed in release only when this wrapper owns it.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIFaceRectVector {
	public transient long nativePtr;
	public transient boolean ownsMemory;

	public UIFaceRectVector(long nativePtr, boolean ownsMemory) {
		this.ownsMemory = ownsMemory;
		this.nativePtr = nativePtr;
	}

	public static long getCPtr(UIFaceRectVector vector) {
		return vector == null ? 0L : vector.nativePtr;
	}

	public synchronized void release() {
		if (nativePtr != 0L) {
			if (ownsMemory) {
				ownsMemory = false;
				UIVenusJNI.delete_UIFaceRectVector(nativePtr);
			}

			nativePtr = 0L;
		}
	}

	public UIFaceRect get(int index) {
		// The element wrapper has ownsMemory false, so releasing or finalizing it only zeroes its
		// own address and never calls delete_UIFaceRect.
		return new UIFaceRect(UIVenusJNI.UIFaceRectVector_get(nativePtr, this, index), false);
	}

	public boolean isEmpty() {
		return UIVenusJNI.UIFaceRectVector_isEmpty(nativePtr, this);
	}

	@Override
	public void finalize() {
		release();
	}

	public UIFaceRectVector() {
		this(UIVenusJNI.new_UIFaceRectVector__SWIG_0(), true);
	}
}
