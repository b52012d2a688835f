/*
 * Native entry points that create and delete an image codec object once the Venus library is
 * loaded.
 */
package com.torletro.youcammakeup.jniproxy;

import nativelib.VenusLibrary;

public abstract class UIImageCodecJNI {
	static {
		VenusLibrary.ensureLoaded();
	}

	public static final native long new_ObsoleteImageCodec();
	public static final native void delete_ObsoleteImageCodec(long cPtr);
}
