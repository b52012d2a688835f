/*
 * Java handle for a native list whose elements are read by index as Strings; it stores the native
 * address and an ownership flag, and frees the native list at most once through release.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIFaceModelCacheVector {
	public transient long nativePtr;
	public transient boolean ownsMemory;

	public UIFaceModelCacheVector(long nativePtr, boolean ownsMemory) {
		this.ownsMemory = ownsMemory;
		this.nativePtr = nativePtr;
	}

	public static long getCPtr(UIFaceModelCacheVector vector) {
		return vector == null ? 0L : vector.nativePtr;
	}

	/**
	 * ownsMemory is cleared before the delete and nativePtr is zeroed after it, so a second call,
	 * or finalize after an explicit release, deletes nothing.
	 */
	public synchronized void release() {
		if (nativePtr != 0L) {
			if (ownsMemory) {
				ownsMemory = false;
				UIVenusJNI.delete_UIFaceModelCacheVector(nativePtr);
			}

			nativePtr = 0L;
		}
	}

	public String get(int index) {
		return UIVenusJNI.UIFaceModelCacheVector_get(nativePtr, this, index);
	}

	@Override
	public void finalize() {
		release();
	}

	public UIFaceModelCacheVector() {
		this(UIVenusJNI.new_UIFaceModelCacheVector__SWIG_0(), true);
	}
}
