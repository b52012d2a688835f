/*
 * Java handle for a native face rectangle whose four edges are read as ints through UIVenusJNI;
 * release deletes the native object only when this wrapper owns it.
 */
package com.torletro.youcammakeup.jniproxy;

public class UIFaceRect {
	public transient long nativePtr;
	public transient boolean ownsMemory;

	public UIFaceRect(long nativePtr, boolean ownsMemory) {
		this.ownsMemory = ownsMemory;
		this.nativePtr = nativePtr;
	}

	public static long getCPtr(UIFaceRect rect) {
		return rect == null ? 0L : rect.nativePtr;
	}

	public synchronized void release() {
		if (nativePtr != 0L) {
			if (ownsMemory) {
				ownsMemory = false;
				UIVenusJNI.delete_UIFaceRect(nativePtr);
			}

			nativePtr = 0L;
		}
	}

	public int getBottom() {
		// Passing this along with the address keeps the wrapper reachable, so it cannot be
		// finalized while the native call runs.
		return UIVenusJNI.UIFaceRect_getBottom(nativePtr, this);
	}

	public int getLeft() {
		return UIVenusJNI.UIFaceRect_getLeft(nativePtr, this);
	}

	public int getRight() {
		return UIVenusJNI.UIFaceRect_getRight(nativePtr, this);
	}

	public int getTop() {
		return UIVenusJNI.UIFaceRect_getTop(nativePtr, this);
	}

	@Override
	public void finalize() {
		release();
	}

	/**
	 * Copies rect into a new native object owned by this wrapper; a null rect is sent as address
	 * zero because getCPtr maps null to zero.
	 */
	public UIFaceRect(UIFaceRect rect) {
		this(UIVenusJNI.new_UIFaceRect__SWIG_1(getCPtr(rect), rect), true);
	}
}
