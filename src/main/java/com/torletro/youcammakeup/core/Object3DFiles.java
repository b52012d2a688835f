package com.torletro.youcammakeup.core;

import android.content.Context;

import app.context.AppContextHolder;
import app.log.FileUtils;

import java.io.File;

/**
 * Helper for 3D model path
 */
public abstract class Object3DFiles {

    /**
     * Example: "object_3d_1" resolves to "<filesDir>/object_3d_1".
     */
    public static String resolveFilesPath(Context context, String fileName) {
        return VenusModel.getFilesPathFor(context, fileName);
    }

    /**
     * Remove old 3D model files.
     * Use {@link FileUtils#deleteRecursive(File)} to achieve this.
     *
     * @param context to resolve file path
     */
    public static void clearObject3dDir(Context context) {
        // Builds the same directory name as getObject3dDir, so the two strings must change
        // together.
        final String version = "object_3d_" + 1;
        File modelDir = new File(resolveFilesPath(context, version));
        FileUtils.deleteRecursive(modelDir);
    }

    /**
     * <p>
     * Retrieve object 3D model directory. <br> To check whether object 3D model exists; if it doesn't, copy
     * model files from APK to current working directory.
     * </p>
     *
     * @see VenusModel
     */
    public static String getObject3dDir() {
        final Context context = AppContextHolder.getContext();
        final String version = "object_3d_" + 1;
        final String assetDir = "object_3d/";
        final String objectDir = resolveFilesPath(context, version) + "/";
        final String modelFile = "mean_face_occluder.obb";

        final File device = new File(objectDir + modelFile);
        // Only the occluder file is checked. If it is missing, the whole directory is wiped and
        // only that one file is copied back.
        if (!device.exists()) {
            clearObject3dDir(context);
            try {
                VenusModel.copyAsset(context, assetDir + modelFile, device);
            } catch (Throwable throwable) {
                // Any failure, including an Error, becomes an unchecked exception for the caller.
                throw new RuntimeException("Cannot copy object 3d.", throwable);
            }
        }

        return objectDir;
    }
}
