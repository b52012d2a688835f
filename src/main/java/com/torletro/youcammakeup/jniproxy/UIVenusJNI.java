/*
 * Declares the static native functions behind the Java wrappers in this package, each resolved in
 * the library that VenusLibrary.ensureLoaded loads. Functions named new_ return a native address
 * that a wrapper stores, and delete_ functions free one. Functions that work on an object take its
 * address and then its wrapper, and take any other native argument the same way, as an address
 * followed by its wrapper. UIFaceRectVector, UIFaceRect, UIFaceModelCacheVector and UIShimmer each
 * call the functions for their own type, and their release zeroes the stored address after the
 * delete.
 */
package com.torletro.youcammakeup.jniproxy;

import nativelib.VenusLibrary;

public abstract class UIVenusJNI {
	static {
		// Invoking any static native here first initializes the class, so this block has already
		// loaded the library by the time the JVM links the method.
		VenusLibrary.ensureLoaded();
	}

	/**
	 * The UIFaceRectVector no-argument constructor calls this and takes ownership of the returned
	 * address.
	 */
	public static final native long new_UIFaceRectVector__SWIG_0();
	/**
	 * UIFaceRectVector.release calls this only while its wrapper still owns the list, and clears
	 * ownership first so the call happens once.
	 */
	public static final native void delete_UIFaceRectVector(long cPtr);
	public static final native boolean UIFaceRectVector_isEmpty(long cPtr, UIFaceRectVector vector);
	/**
	 * UIFaceRectVector.get wraps the returned element address without ownership, so no
	 * delete_UIFaceRect is ever issued for it.
	 */
	public static final native long UIFaceRectVector_get(long cPtr, UIFaceRectVector vector, int index);
	/**
	 * UIFaceRect's copy constructor passes getCPtr of its argument, which is zero for null; the
	 * wrapper it builds owns the result.
	 */
	public static final native long new_UIFaceRect__SWIG_1(long otherPtr, UIFaceRect other);
	public static final native void delete_UIFaceRect(long cPtr);
	/**
	 * The four edge getters each take a rectangle address and its wrapper and return one int.
	 */
	public static final native int UIFaceRect_getTop(long cPtr, UIFaceRect rect);
	public static final native int UIFaceRect_getRight(long cPtr, UIFaceRect rect);
	public static final native int UIFaceRect_getLeft(long cPtr, UIFaceRect rect);
	public static final native int UIFaceRect_getBottom(long cPtr, UIFaceRect rect);
	/**
	 * The three UIFaceModelCacheVector functions create a list, delete it, and read one element by
	 * index as a Java String.
	 */
	public static final native long new_UIFaceModelCacheVector__SWIG_0();
	public static final native void delete_UIFaceModelCacheVector(long cPtr);
	public static final native String UIFaceModelCacheVector_get(long cPtr, UIFaceModelCacheVector vector, int index);
	/**
	 * Receives the four ints given to the UIShimmer constructor, and that wrapper owns the
	 * returned address.
	 */
	public static final native long new_UIShimmer__SWIG_0(int value1, int value2, int value3, int value4);
	public static final native void delete_UIShimmer(long cPtr);
	/**
	 * The UIColor functions create and delete a color and set its R, G and B levels one int at a
	 * time.
	 */
	public static final native long new_UIColor__SWIG_0();
	public static final native void delete_UIColor(long cPtr);
	public static final native void UIColor_setRLevel(long cPtr, UIColor color, int level);
	public static final native void UIColor_setGLevel(long cPtr, UIColor color, int level);
	public static final native void UIColor_setBLevel(long cPtr, UIColor color, int level);
	/**
	 * Neither getter takes an object address, so both can be called before any native object
	 * exists.
	 */
	public static final native int SAMPLE_MODEL_IMAGE_WIDTH_get();
	public static final native int SAMPLE_MODEL_IMAGE_HEIGHT_get();
	/**
	 * Each CUIVenusPhoto function after construction passes the photo address and its wrapper
	 * first.
	 */
	public static final native long new_CUIVenusPhoto();
	public static final native void delete_CUIVenusPhoto(long cPtr);
	/**
	 * The image goes in as a CImageBuffer address and wrapper, and the result comes back as an
	 * int.
	 */
	public static final native int CUIVenusPhoto_AnalyzeImage(long cPtr, CUIVenusPhoto photo, long imagePtr, CImageBuffer image);
	public static final native int CUIVenusPhoto_GenerateHairDyeThumbnail(long cPtr, CUIVenusPhoto photo, long imagePtr, CImageBuffer image, long colorPtr, UIColor color, int value);
	/**
	 * The rectangle list is passed by address and wrapper, so a null or released UIFaceRectVector
	 * arrives as address zero.
	 */
	public static final native int CUIVenusPhoto_GetFaceInfos(long cPtr, CUIVenusPhoto photo, int value, long rectsPtr, UIFaceRectVector rects);
	/**
	 * Takes a UIFaceModelCacheVector, whose get returns Strings, as an address and wrapper.
	 */
	public static final native int CUIVenusPhoto_GetInternalModelVersion(long cPtr, CUIVenusPhoto photo, long versionsPtr, UIFaceModelCacheVector versions);
	public static final native int CUIVenusPhoto_SetInternalModelPaths(long cPtr, CUIVenusPhoto photo, String path1, String path2, String path3, String path4, String path5, String path6, boolean flag);
	/**
	 * Builds a live object from a photo's address; passing the photo wrapper as well keeps it
	 * reachable for the length of the call.
	 */
	public static final native long new_CUIVenusLive(long photoPtr, CUIVenusPhoto photo);
	public static final native void delete_CUIVenusLive(long cPtr);
	/**
	 * The frame travels as a Java byte array together with three ints and two flags, so it needs
	 * no native address of its own.
	 */
	public static final native void CUIVenusLive_TrackYUV420Biplanar(long cPtr, CUIVenusLive live, byte[] frame, int value1, int value2, int value3, boolean flag1, boolean flag2);
	/**
	 * Face rectangles come through an Object array here, whereas the photo call uses a
	 * UIFaceRectVector.
	 */
	public static final native boolean CUIVenusLive_GetFaceRectangle(long cPtr, CUIVenusLive live, Object[] rects);
	public static final native boolean CUIVenusLive_GetEyeContactModelParameters(long cPtr, CUIVenusLive live, int value1, int value2, Object object1, Object object2, Object object3);
	public static final native boolean CUIVenusLive_PreprocessEyeContactModel(long cPtr, CUIVenusLive live, int[] ints1, byte[] bytes, Object[] objects, int[] ints2, int value1, int value2, int value3, int value4, int value5, int value6);
	public static final native boolean CUIVenusLive_PreprocessEyeshadowModel(long cPtr, CUIVenusLive live, int[] ints1, Object[] objects, int[] ints2, int[] ints3, int value1, int value2, int value3, int value4, int value5, int[] ints4, int value6, byte[] bytes1, byte[] bytes2);
	public static final native boolean CUIVenusLive_PreprocessEyelinerModel(long cPtr, CUIVenusLive live, int[] ints1, Object[] objects, int[] ints2, int[] ints3, int value1, int value2, int value3);
	public static final native boolean CUIVenusLive_PreprocessEyelashModel(long cPtr, CUIVenusLive live, byte[] bytes, Object[] objects, int value1, int value2, int value3, int value4);
	/**
	 * All four APNG functions take an int id right after the live object.
	 */
	public static final native boolean CUIVenusLive_AsyncDecodeApng(long cPtr, CUIVenusLive live, int id, String path, boolean flag, Object object1, Object object2);
	public static final native boolean CUIVenusLive_GetNextApngImage(long cPtr, CUIVenusLive live, int id, Object object1, int value1, int value2, Object object2, Object object3, Object object4);
	public static final native boolean CUIVenusLive_ResetApngDecoder(long cPtr, CUIVenusLive live, int id);
	public static final native boolean CUIVenusLive_StopDecodeApng(long cPtr, CUIVenusLive live, int id);
	public static final native boolean CUIVenusLive_UpdateFaceArtAndTattooTexture(long cPtr, CUIVenusLive live, Object[] objects, Object object1, Object object2, Object object3, Object object4, Object object5, Object object6, Object object7, Object object8, Object object9);
	public static final native boolean CUIVenusLive_InitFaceDistortionModelCommonInfo(long cPtr, CUIVenusLive live, int value1, int value2);
	public static final native boolean CUIVenusLive_InitializeFaceContour(long cPtr, CUIVenusLive live, Object object1, Object object2, Object object3, Object object4);
	public static final native boolean CUIVenusLive_SetFaceRegionForVideoMode(long cPtr, CUIVenusLive live, boolean flag, Object[] objects, int value1, int value2);
	public static final native boolean CUIVenusLive_SetEnableEyebrowGoldenRatio(long cPtr, CUIVenusLive live, boolean enable);
	public static final native boolean CUIVenusLive_SetEyebrowMatchOriginalThickness(long cPtr, CUIVenusLive live, boolean enable);
	public static final native boolean CUIVenusLive_Update3DEyeBrowTexture(long cPtr, CUIVenusLive live, Object object1, Object object2);
	public static final native boolean CUIVenusLive_SetTrackingMode(long cPtr, CUIVenusLive live, int mode);
	/**
	 * Returns a boolean, while the live model-version getter and the model-path setters below
	 * return int.
	 */
	public static final native boolean CUIVenusLive_GetBadLightingModelVersion(long cPtr, CUIVenusLive live, long versionsPtr, UIFaceModelCacheVector versions);
	public static final native int CUIVenusLive_GetInternalModelVersion(long cPtr, CUIVenusLive live, long versionsPtr, UIFaceModelCacheVector versions);
	/**
	 * Takes seven path strings and a flag, one path more than CUIVenusPhoto_SetInternalModelPaths.
	 */
	public static final native int CUIVenusLive_SetInternalModelPaths(long cPtr, CUIVenusLive live, String path1, String path2, String path3, String path4, String path5, String path6, String path7, boolean flag);
	public static final native int CUIVenusLive_SetFaceLiftInternalModelPaths(long cPtr, CUIVenusLive live, String path1, String path2, String path3);
	public static final native boolean CUIVenusLive_SetMaxDetectedFaceNumber(long cPtr, CUIVenusLive live, int count);
	/**
	 * Static, with no live object argument, so it can be called before any CUIVenusLive exists.
	 */
	public static final native int CUIVenusLive_GetMaxDetectedFaceCount();
	public static final native boolean CUIVenusLive_ReleaseInternalModel(long cPtr, CUIVenusLive live);
	public static final native boolean CUIVenusLive_LoadObject3DModel(long cPtr, CUIVenusLive live, String path1, String path2, Object object1, boolean flag1, boolean flag2, Object object2);
	/**
	 * Twenty-nine Object arrays and a boolean array are matched to their native slots by position
	 * alone, so callers must keep this exact order.
	 */
	public static final native boolean CUIVenusLive_GetMakeupMetadata(long cPtr, CUIVenusLive live, Object[] metadata1, Object[] metadata2, Object[] metadata3, Object[] metadata4, Object[] metadata5, Object[] metadata6, Object[] metadata7, Object[] metadata8, Object[] metadata9, Object[] metadata10, Object[] metadata11, Object[] metadata12, Object[] metadata13, Object[] metadata14, Object[] metadata15, Object[] metadata16, Object[] metadata17, Object[] metadata18, Object[] metadata19, Object[] metadata20, Object[] metadata21, Object[] metadata22, Object[] metadata23, Object[] metadata24, Object[] metadata25, Object[] metadata26, Object[] metadata27, Object[] metadata28, Object[] metadata29, boolean[] flags);
	public static final native boolean CUIVenusLive_GetBackgroundMetadata(long cPtr, CUIVenusLive live, Object metadata);
	public static final native boolean CUIVenusLive_UpdateBlush3DTexture(long cPtr, CUIVenusLive live, int value1, int value2, byte[] bytes1, byte[] bytes2, byte[] bytes3);
	/**
	 * Array arguments, ints and floats are all positional; swapping two arguments of the same type
	 * still compiles, so the order must be checked by hand.
	 */
	public static final native boolean CUIVenusLive_SetHairDyeParameter(long cPtr, CUIVenusLive live, int[] ints1, int[] ints2, int[] ints3, int[] ints4, int[] ints5, int value1, int value2, float float1, float float2, float float3, float float4, int value3);
	public static final native void CUIVenusLive_InitialEyeModelCommonInfo(long cPtr, CUIVenusLive live, Object[] objects, int value1, int value2);
	public static final native boolean CUIVenusLive_InitialEyeContactModelCommonInfo(long cPtr, CUIVenusLive live, int value1, int value2);
	public static final native boolean CUIVenusLive_IsModelLoaded(long cPtr, CUIVenusLive live);
	public static final native void CUIVenusLive_SetSkinSmoothFilterStatus(long cPtr, CUIVenusLive live, boolean enable, float strength);
	public static final native void CUIVenusLive_SetSkinSmoothV2FilterStatus(long cPtr, CUIVenusLive live, boolean enable, float float1, float float2);
	public static final native boolean CUIVenusLive_LoadObject3DHDR(long cPtr, CUIVenusLive live, String path, Object object);
	/**
	 * This list mixes about sixty flags, ints, floats and arrays; only the Java types are checked,
	 * so a shifted argument of a matching type compiles unnoticed.
	 */
	public static final native boolean CUIVenusLive_SetMakeupParameters(long cPtr, CUIVenusLive live, boolean flag1, int value1, int value2, int value3, int value4, int value5, int value6, int value7, int value8, int value9, int value10, boolean flag2, boolean flag3, boolean[] flags1, int[] ints1, boolean[] flags2, Object[] objects1, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, Object[] objects2, Object[] objects3, int[] ints2, int[] ints3, int[] ints4, float[] floats1, Object[] objects4, Object[] objects5, Object[] objects6, float[] floats2, float[] floats3, Object[] objects7, int value11, boolean flag19, int value12, int value13, int value14, int value15, int value16);
	/**
	 * The shimmer is passed as an address and wrapper, and UIShimmer.getCPtr turns a null shimmer
	 * into address zero.
	 */
	public static final native boolean CUIVenusLive_SetClassicLipstick(long cPtr, CUIVenusLive live, Object object, int value1, int value2, Object[] objects, boolean flag, int value3, int value4, long shimmerPtr, UIShimmer shimmer);
}
