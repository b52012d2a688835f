package com.torletro.cesar.title;

import annotation.UsedByNative;

/**
 * Manager for title functions such as creating animation path.
 *
 */
public final class TitleManager {
	/**
	 * Get instance of singleton TitleManager
	 * @return instance of singleton TitleManager.
	 */
	public static TitleManager getInstance() {
		// The holder's INSTANCE is created when the holder class is first initialized. The JVM's
		// class initialization makes that creation happen once and be thread safe.
		return TitleManagerHolder.getInstance();
	}

	/**
	 * Get how many animation paths are match this file name.
	 * 
	 * @param titleFileName to be checked.
	 * @return how many animation paths are match this file name.
	 */
	public int getPathNumber(String titleFileName) {
		return nativeGetPathNumber(mPathManager, titleFileName);
	}

	/**
	 * Create animation path from a file
	 * @param titleFileName
	 * @return TitlePath corresponding to titleFileName or null if error
	 */
	public TitlePath createPath(String titleFileName) {
		// A native result of 0 means no path could be created, and it is reported as null.
		long cPath = nativeCreatePath(mPathManager, titleFileName);
		if (cPath == 0)
			return null;

		return new TitlePath(cPath);
	}

	/**
	 * This field initializer runs after the static block, so the library is loaded and nativeInit
	 * has run before nativeCreatePathManager is called.
	 */
	@UsedByNative
	private long mPathManager = nativeCreatePathManager();

	static {
		System.loadLibrary("title_jni");
		// The boolean result of nativeInit is not checked.
		nativeInit();
	}

	// constructor for singleton pattern
	public TitleManager() {
	}

	/**
	 * Singleton holder
	 */
	public abstract static class TitleManagerHolder {
		public final static TitleManager INSTANCE = new TitleManager();
		public static TitleManager getInstance() {
			return INSTANCE;
		}
	}

	private static native boolean nativeInit();
	private native long nativeCreatePathManager();
	private native int nativeGetPathNumber(long cPathManager, String titleFileName);
	private native long nativeCreatePath(long cPathManager, String titleFileName);
}
