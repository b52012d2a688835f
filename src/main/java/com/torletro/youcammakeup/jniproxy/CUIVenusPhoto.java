/*
 * Wraps an engine photo object by its native pointer. The no-argument constructor creates the
 * object natively and owns it. release frees it only when owned, then sets the pointer to 0. Each
 * engine call passes both the pointer and this object.
 */
package com.torletro.youcammakeup.jniproxy;

/**
 * Proxy of the engine's photo object. The enabled switch lives on this side only; the engine has no
 * call for it.
 */
public class CUIVenusPhoto {
	public transient long nativePtr;
	public transient boolean ownsMemory;
	public volatile boolean enabled;

	public CUIVenusPhoto(long nativePtr, boolean ownsMemory) {
		this.ownsMemory = ownsMemory;
		this.nativePtr = nativePtr;
	}

	public CUIVenusPhoto() {
		this(UIVenusJNI.new_CUIVenusPhoto(), true);
	}

	public static long getCPtr(CUIVenusPhoto photo) {
		return photo == null ? 0L : photo.nativePtr;
	}

	/**
	 * Synchronized, and ownsMemory is cleared before the delete. A repeat call, such as the one
	 * from finalize, finds the pointer already 0 and does nothing.
	 */
	public synchronized void release() {
		if (nativePtr != 0L) {
			if (ownsMemory) {
				ownsMemory = false;
				UIVenusJNI.delete_CUIVenusPhoto(nativePtr);
			}

			nativePtr = 0L;
		}
	}

	@Override
	public void finalize() {
		release();
	}

	public int getInternalModelVersion(UIFaceModelCacheVector versions) {
		return UIVenusJNI.CUIVenusPhoto_GetInternalModelVersion(nativePtr, this, UIFaceModelCacheVector.getCPtr(versions), versions);
	}

	public int setInternalModelPaths(String detect, String align, String skinMap, String hairMask, String eyeSecondStep, String mouthSecondStep, boolean tracking) {
		return UIVenusJNI.CUIVenusPhoto_SetInternalModelPaths(nativePtr, this, detect, align, skinMap, hairMask, eyeSecondStep, mouthSecondStep, tracking);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
