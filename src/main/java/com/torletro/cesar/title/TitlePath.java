package com.torletro.cesar.title;

import annotation.UsedByNative;

import android.graphics.RectF;

import app.media4.text.Glyph;
import app.media4.text.PathPoint;

/**
 * This path represent animation path of whole title. The animation
 * path includes animation path information of each character and paths.
 * By manipulating these information, consumer can implement his render
 * algorithm.
 *
 */
public class TitlePath {
	// handle for native TitlePath
	@UsedByNative
	private long mPath = 0;

	/**
	 * A 0 handle is rejected, so mPath stays non-zero until release.
	 */
	public TitlePath(long handle) {
		if (handle == 0)
			throw new IllegalArgumentException();

		mPath = handle;
	}

	/**
	 * Set character number of title
	 * @param number: character number of title
	 */
	public void setCharNum(int number) {
		nativeSetCharNum(mPath, number);
	}

	/**
	 * Initialize number of characters and paths
	 * @param numberOfChar character number
	 * @param numberOfPath path number
	 */
	public void initialize(int numberOfChar, int numberOfPath) {
		nativeInitialize(mPath, numberOfChar, numberOfPath);
	}

	/**
	 * Set title rectangle.
	 * @param rect title rectangle
	 * @param aspectRatio title aspect ratio
	 * @return true if successful
	 */
	public boolean setTitleRect(RectF rect, float aspectRatio) {
		// The layout is left, top, width and height, not right and bottom.
		float[] info = new float[4];

		info[0] = rect.left;
		info[1] = rect.top;
		info[2] = rect.width();
		info[3] = rect.height();

		return nativeSetTitleRect(mPath, info, aspectRatio);
	}

	/**
	 * Set some information of a character to this animation path
	 * @param charIdx: character index
	 * @param info: information provided by font
	 * @return true if character index is valid and set character
	 * 		information successfully.
	 */
	public boolean setCharInfo(int charIdx, Glyph info) {
		// info must not be null. Its toArray result is passed straight to the native call.
		float[] glyph = info.toArray();
		return nativeSetCharInfo(mPath, charIdx, glyph);
	}

	/**
	 * Get path point information of a character at path index
	 * 
	 * @param charIdx: index of character
	 * @param pathIdx: index of path
	 * @param percentage: percentage of path
	 * @return path point, or null if the native call fails
	 */
	public PathPoint getCharPathInfo(int charIdx, int pathIdx, float percentage) {
		// The array is preset before the native call. PathPoint receives these values for any slot
		// the call leaves untouched.
		float[] point = new float[6];
		point[0] = 0.f;
		point[1] = 0.f;
		point[2] = 1.f;
		point[3] = 1.f;
		point[4] = 0.f;
		point[5] = 255.f;

		// Returns null when the native call reports failure, even if it wrote part of the array.
		if (nativeGetCharPathInfo(mPath, charIdx, pathIdx, percentage, point))
			return new PathPoint(point);
		else
			return null;
	}

	/**
	 * Releasing is idempotent because mPath is zeroed. Calls made afterwards pass 0 to the native
	 * side.
	 */
	public void release() {
		if (mPath != 0) {
			nativeRelease(mPath);
			mPath = 0;
		}
	}

	private native void nativeRelease(long handle);
	private native boolean nativeSetCharNum(long handle, int charNum);
	private native boolean nativeInitialize(long handle, int charNum, int pathNum);
	private native boolean nativeSetCharInfo(long handle, int charIdx, float[] glyph);
	private native boolean nativeSetTitleRect(long handle, float[] info, float aspectRatio);
	private native boolean nativeGetCharPathInfo(long handle, int charIdx, int pathIdx, float percentage, float[] pointInfo);
}
