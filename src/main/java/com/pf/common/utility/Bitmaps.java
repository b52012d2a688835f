/*
 * Provides bitmap decoding defaults and a check of whether a file path lies outside the app's own
 * storage directories. The static block sets up a single shared BitmapFactory.Options object and
 * logs a warning if the native engine is not loaded; class loading continues either way.
 * isSharedStorage compares canonical paths against the app's internal and external directories.
 */
package com.pf.common.utility;

import com.pf.common.NativeEngine;
import app.context.AppContextHolder;

import app.log.Logger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

public abstract class Bitmaps {

    // default config, reuse
    public static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    static {
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        decodeOptions.inMutable = true;

        if (!NativeEngine.isLoaded()) {
            Logger.warn("Bitmaps", "Could not load native libraries.");
        }
    }

    /**
     * Returns true only when the path starts with none of these: the internal files dir, the cache
     * dir, the external files dir, the external cache dir, or the parent of the external files
     * dir. For example, a file whose canonical path begins with the files dir path gives false.
     */
    public static boolean isSharedStorage(final String path) {
        boolean z;
        try {
            Context context = AppContextHolder.getContext();
            // Canonical paths resolve symlinks and ".." segments, so a path that merely points
            // into app storage through a link still counts as app storage.
            String filePath = new File(path).getCanonicalPath();
            String rootPath = context.getFilesDir().getCanonicalPath();
            String cachePath = context.getCacheDir().getCanonicalPath();
            File eternalStorageDir = context.getExternalFilesDir(null);
            String external = null;
            String external_cache = null;
            String externalAppPrefix = null;
            // External storage can be unavailable, which makes these getters return null; a null
            // directory is skipped in the prefix tests instead of failing them.
            if (eternalStorageDir != null) {
                external = eternalStorageDir.getCanonicalPath();
            }
            File eternalCacheDir = context.getExternalCacheDir();
            if (eternalCacheDir != null) {
                external_cache = eternalCacheDir.getCanonicalPath();
            }
            if (eternalStorageDir != null) {
                externalAppPrefix = eternalStorageDir.getParent();
            }

            if (!filePath.startsWith(rootPath) && !filePath.startsWith(cachePath) && (external == null || !filePath.startsWith(external))) {
                if (external_cache != null && filePath.startsWith(external_cache)) {
                    z = false;
                } else
                    z = externalAppPrefix == null || !filePath.startsWith(externalAppPrefix);
            } else {
                z = false;
            }
        } catch (IOException e) {
            Logger.error("Bitmaps", "isSharedStorage: ", e);
            z = false;
        }
        return z;
    }
}
