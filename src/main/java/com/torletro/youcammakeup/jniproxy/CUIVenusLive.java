/*
 * Wraps a native live-tracking object behind a pointer. Each instance call is forwarded to
 * UIVenusJNI with that pointer and the proxy itself, and each static call goes without either.
 * Frames go in through trackYUV420Biplanar, and per-face rectangles, makeup metadata and
 * background data are read back by filling arrays and objects that the caller supplies. detectMode
 * and slot are only stored in Java fields. release frees the native object once when this proxy
 * owns it, and finalize calls release.
 */
package com.torletro.youcammakeup.jniproxy;

import com.torletro.clgpuimage.GPUImageBackgroundFilter;

import tracking.VenusTrackingMode;

/**
 * Proxy of the engine's live (video) object, built on a photo object. The detect mode and the
 * selected slot live on this side only; the engine has no call for them.
 */
public class CUIVenusLive {
	public transient long nativePtr;
	public transient boolean ownsMemory;
	/**
	 * Volatile, so a write by setDetectMode or selectSlot is seen at once by reads on other
	 * threads; nothing in this class sends these values to the engine.
	 */
	public volatile int detectMode;
	public volatile int slot;

	/**
	 * Wraps an existing pointer; with ownsMemory false, release only forgets the pointer and never
	 * deletes the native object.
	 */
	public CUIVenusLive(long nativePtr, boolean ownsMemory) {
		this.ownsMemory = ownsMemory;
		this.nativePtr = nativePtr;
	}

	public CUIVenusLive(CUIVenusPhoto photo) {
		// The photo's pointer and the photo proxy both go to the native constructor, and the new
		// object is owned here, so release deletes it.
		this(UIVenusJNI.new_CUIVenusLive(CUIVenusPhoto.getCPtr(photo), photo), true);
	}

	public static long getCPtr(CUIVenusLive live) {
		// A null proxy maps to pointer 0, as does a released one, since release zeroes nativePtr.
		return live == null ? 0L : live.nativePtr;
	}

	/**
	 * Synchronized, and ownsMemory is cleared before the delete, so repeated or concurrent calls,
	 * including the one from finalize, delete the native object at most once; nativePtr becomes 0
	 * either way.
	 */
	public synchronized void release() {
		if (nativePtr != 0L) {
			if (ownsMemory) {
				ownsMemory = false;
				UIVenusJNI.delete_CUIVenusLive(nativePtr);
			}

			nativePtr = 0L;
		}
	}

	/**
	 * Runs when the collector reclaims the proxy, so an owned native object that was never
	 * released explicitly is still deleted.
	 */
	@Override
	public void finalize() {
		release();
	}

	public boolean isModelLoaded() {
		// Like the other instance methods, this passes nativePtr as it stands, so after release
		// the engine receives 0.
		return UIVenusJNI.CUIVenusLive_IsModelLoaded(nativePtr, this);
	}

	public int getInternalModelVersion(UIFaceModelCacheVector versions) {
		return UIVenusJNI.CUIVenusLive_GetInternalModelVersion(nativePtr, this, UIFaceModelCacheVector.getCPtr(versions), versions);
	}

	public boolean getBadLightingModelVersion(UIFaceModelCacheVector versions) {
		return UIVenusJNI.CUIVenusLive_GetBadLightingModelVersion(nativePtr, this, UIFaceModelCacheVector.getCPtr(versions), versions);
	}

	public int setInternalModelPaths(String detect, String align, String skinMap, String hairMask, String background, String eyeSecondStep, String mouthSecondStep, boolean aiTracking) {
		return UIVenusJNI.CUIVenusLive_SetInternalModelPaths(nativePtr, this, detect, align, skinMap, hairMask, background, eyeSecondStep, mouthSecondStep, aiTracking);
	}

	public int setFaceLiftInternalModelPaths(String contourSecondStep, String makeupRegion, String eyeglassDetect) {
		return UIVenusJNI.CUIVenusLive_SetFaceLiftInternalModelPaths(nativePtr, this, contourSecondStep, makeupRegion, eyeglassDetect);
	}

	public void trackYUV420Biplanar(byte[] frame, int width, int height, int rotation, boolean mirrored, boolean still) {
		// The frame bytes go to the engine with the frame's size, rotation and flags; results are
		// read back afterwards through getFaceRectangle and updateLiveMetadata.
		UIVenusJNI.CUIVenusLive_TrackYUV420Biplanar(nativePtr, this, frame, width, height, rotation, mirrored, still);
	}

	/** Fills rects with the faces of the last tracked frame (android.graphics.Rect, in frame pixels); false for none. */
	public boolean getFaceRectangle(Object[] rects) {
		return UIVenusJNI.CUIVenusLive_GetFaceRectangle(nativePtr, this, rects);
	}

	public static int getMaxDetectedFaceNumber() {
		// This makes the same native call as getMaxFaceCount, so both methods report the same
		// count.
		return UIVenusJNI.CUIVenusLive_GetMaxDetectedFaceCount();
	}

	public boolean selectSlot(int slotIndex) {
		// Only records the index, and returns true for any value, including negative ones.
		this.slot = slotIndex;
		return true;
	}

	public boolean preprocessEyelashModel(byte[] depthMap, Object[] depthSize, int width, int height, int expTag, int expSize) {
		return UIVenusJNI.CUIVenusLive_PreprocessEyelashModel(nativePtr, this, depthMap, depthSize, width, height, expTag, expSize);
	}

	public boolean preprocessEyelinerModel(int[] maskData, Object[] maskSize, int[] eyelinerParam, int[] expRect, int width, int height, int expTag) {
		return UIVenusJNI.CUIVenusLive_PreprocessEyelinerModel(nativePtr, this, maskData, maskSize, eyelinerParam, expRect, width, height, expTag);
	}

	public boolean preprocessEyeContactModel(int[] maskData, byte[] rSkinMap, Object[] shapeSize, int[] eyeContactParam, int width, int height, int tag, int ctx, int seq, int option) {
		return UIVenusJNI.CUIVenusLive_PreprocessEyeContactModel(nativePtr, this, maskData, rSkinMap, shapeSize, eyeContactParam, width, height, tag, ctx, seq, option);
	}

	public boolean preprocessEyeshadowModel(int[] pattern, Object[] reflection, int[] coordinate, int[] color, int width, int height, int tag, int ctx, int seq, int[] mask, int region, byte[] maskBg, byte[] activeParams) {
		return UIVenusJNI.CUIVenusLive_PreprocessEyeshadowModel(nativePtr, this, pattern, reflection, coordinate, color, width, height, tag, ctx, seq, mask, region, maskBg, activeParams);
	}

	/**
	 * Builds the contour and highlight masks from the two profiles (InitializeFaceContour).
	 */
	public boolean blendContourProfiles(Object highlight, Object contour, Object contourOut, Object highlightOut) {
		return UIVenusJNI.CUIVenusLive_InitializeFaceContour(nativePtr, this, highlight, contour, contourOut, highlightOut);
	}

	/**
	 * Composes the face-art layers into one texture (UpdateFaceArtAndTattooTexture); the last buffer gets the result.
	 */
	public boolean composeFaceArt(Object[] layers, Object output, Object tmp1, Object tmp2, Object tmp3, Object tmp4, Object tmp5, Object tmp6, Object tmp7, Object result) {
		return UIVenusJNI.CUIVenusLive_UpdateFaceArtAndTattooTexture(nativePtr, this, layers, output, tmp1, tmp2, tmp3, tmp4, tmp5, tmp6, tmp7, result);
	}

	/**
	 * Loads the 3D model name from dir into models (LoadObject3DModel); the callback hears of the load.
	 */
	public boolean loadObject3D(String dir, String name, Object models, boolean addDepthWrite, boolean isFaceOccluder, Object callback) {
		return UIVenusJNI.CUIVenusLive_LoadObject3DModel(nativePtr, this, dir, name, models, addDepthWrite, isFaceOccluder, callback);
	}

	/** Loads an HDR environment texture file into texture (LoadObject3DHDR). */
	public boolean loadHdrTexture(String path, Object texture) {
		return UIVenusJNI.CUIVenusLive_LoadObject3DHDR(nativePtr, this, path, texture);
	}

	public void setDetectMode(int mode) {
		this.detectMode = mode;
	}

	public boolean setTrackingMode(VenusTrackingMode mode) {
		// The enum is passed across as its swigValue integer.
		return UIVenusJNI.CUIVenusLive_SetTrackingMode(nativePtr, this, mode.swigValue());
	}

	/**
	 * Fills each per-face array with this frame's metadata and faceDetected with which faces were found.
	 */
	public boolean updateLiveMetadata(Object[] eyeContact, Object[] eyeSparkle, Object[] eyeMakeup, Object[] lipstick, Object[] lipliner, Object[] blush3d, Object[] smooth, Object[] frameInformation, Object[] foundation, Object[] faceReshape, Object[] faceDistortion, Object[] object3dWarp, Object[] object3d, Object[] earring, Object[] faceArt, Object[] dynamicRange, Object[] sticker, Object[] hairDye, Object[] eyebrow3d, Object[] eyebrowWarp3d, Object[] bronzer, Object[] noseShadow, Object[] faceContour, Object[] appleCheeks, Object[] teethWhiten, Object[] cubeEyewear, Object[] eyeBagRemoval, Object[] smile, Object[] faceLift, boolean[] faceDetected) {
		// Arguments are passed straight through in this order, so the parameter order here must
		// match the native GetMakeupMetadata call.
		return UIVenusJNI.CUIVenusLive_GetMakeupMetadata(nativePtr, this, eyeContact, eyeSparkle, eyeMakeup, lipstick, lipliner, blush3d, smooth, frameInformation, foundation, faceReshape, faceDistortion, object3dWarp, object3d, earring, faceArt, dynamicRange, sticker, hairDye, eyebrow3d, eyebrowWarp3d, bronzer, noseShadow, faceContour, appleCheeks, teethWhiten, cubeEyewear, eyeBagRemoval, smile, faceLift, faceDetected);
	}

	public boolean updateBackgroundData(GPUImageBackgroundFilter.BackgroundData backgroundData) {
		return UIVenusJNI.CUIVenusLive_GetBackgroundMetadata(nativePtr, this, backgroundData);
	}

	public static int getMaxFaceCount() {
		return UIVenusJNI.CUIVenusLive_GetMaxDetectedFaceCount();
	}
}
