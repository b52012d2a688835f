/*
 * Resolves model files into the app's private files directory and copies them from the APK assets
 * when they are missing. Each VenusModel holds a file name plus a prefix and suffix. resolvePath
 * goes through getModelPath. When the file is missing, getModelPath first clears older model
 * directories and other files of the same family, then copies the asset with retries. Subclasses
 * fix the prefix and suffix for each model family, and only the cleanup filter reads them.
 */
package com.torletro.youcammakeup.core;

import android.content.Context;

import app.context.AppContextHolder;
import assets.AssetUtils;
import app.log.FileUtils;
import app.log.Logger;
import util.Objects2;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.zip.ZipException;

/**
 * Helper for resolving model files and copying them from assets
 */
public abstract class VenusModel {

    /**
     * Together with suffix, identifies the other files of this model family for deletion; the
     * current fileName is always excluded.
     */
    public final String prefix;
    public final String suffix;
    public final String fileName;

    public VenusModel(String prefix, String suffix, String fileName) {
        this.prefix = prefix;
        this.suffix = suffix;
        this.fileName = fileName;
    }

    public static String getPrefix(VenusModel model) {
        return model.prefix;
    }

    public static String getSuffix(VenusModel model) {
        return model.suffix;
    }

    public static String getFileName(VenusModel model) {
        return model.fileName;
    }

    /**
     * Copy an asset to the given output file, creating its parent directory
     *
     * @throws IOException if the directory cannot be created or the copy fails
     */
    public static void copyAsset(Context context, String assetName, File outputFile)
            throws IOException {
        final File destDir = outputFile.getParentFile();

        Objects2.prepareDirectory(destDir);

        // Checked after prepareDirectory so that the copy only starts once the parent directory
        // exists.
        if (!destDir.isDirectory() && !destDir.mkdirs()) {
            throw new IOException("Could not create directory at " + destDir.getAbsolutePath());
        }

        boolean hasCompleted = false;
        // Allows up to five attempts inside the loop. Only a ZipException triggers a retry; any
        // other exception leaves the method at once.
        final int kMaxRetries = 5;

        for (int i = 0; i < kMaxRetries; ++i) {
            try {
                AssetUtils.copyAsset(context, assetName, outputFile);
                hasCompleted = true;
                break;
            } catch (ZipException e) {
                // Retry on ZipException
            }
        }

        // After five ZipExceptions, a sixth attempt outside any try block lets its exception reach
        // the caller instead of being swallowed.
        if (!hasCompleted) {
            AssetUtils.copyAsset(context, assetName, outputFile);
        }
    }

    public static void deleteMatchingFiles(File parentDir, FilenameFilter filenameFilter) {
        // listFiles returns null when parentDir is not a directory or cannot be listed; in that
        // case nothing is deleted.
        final File all[] = parentDir.listFiles(filenameFilter);

        if (all == null) {
            // No files available
        } else {
            deleteFiles(all);
        }
    }

    public static void deleteFiles(File... files) {
        for (File file : files) {
            Logger.debug("VenusModel", "deleteFile=" + file.getAbsolutePath());

            // Warns only when the delete fails and the file still exists, so a file that is
            // already gone is not reported.
            if (!file.delete() && file.exists()) {
                Logger.warning("VenusModel", "Delete file failed. file=" + file.getAbsolutePath());
            }
        }
    }

    /**
     * Removes the "venus_model" directory and "venus_model_2" through "venus_model_5", since the
     * loop stops before 6. It then removes stale files of this model's family inside the current
     * "venus_model_6" directory.
     */
    public static void clearOldModels(Context context, VenusModel model) {
        final String latestPath = "venus_model/";
        final File latestPathDir = new File(getFilesPathFor(context, latestPath));
        FileUtils.deleteRecursive(latestPathDir);

        for (int i = 2; i < 6; ++i) {
            final String version = "venus_model_" + i;
            final File modelDir = new File(getFilesPathFor(context, version));
            FileUtils.deleteRecursive(modelDir);
        }

        deleteOtherVersions(context, model);
    }

    public static void deleteOtherVersions(final Context context, final VenusModel model) {
        deleteMatchingFiles(new File(getModelDir(context)), new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // A file is deleted only if its name starts with the prefix, ends with the suffix
                // and differs from fileName. SinetModel's prefix "sinet" has no trailing
                // underscore, so any name beginning with "sinet" and ending in "_t.model", other
                // than its own file, matches.
                return name.startsWith(getPrefix(model)) && name.endsWith(getSuffix(model)) && !name.equals(getFileName(model));
            }
        });
    }

    public static String getModelDir(Context context) {
        final String version = "venus_model_6";
        // The trailing slash lets callers append a file name directly.
        return getFilesPathFor(context, version + "/");
    }

    public static String getFilesPathFor(Context context, String assetName) {
        // Joins the files directory and the name with one slash; for "venus_model_6/" under files
        // dir F, the result is F + "/venus_model_6/".
        return context.getFilesDir().getAbsolutePath() + "/" + assetName;
    }

    public static String getModelPath(VenusModel model) {
        final Context context = AppContextHolder.getContext();
        final String assetDir = "model/";

        final String destPath = getModelDir(context) + model.fileName;
        final File device = new File(destPath);

        // Cleanup and copy happen only when the target is missing, so an existing file is returned
        // without touching any other file.
        if (!device.exists()) {
            clearOldModels(context, model);
            try {
                copyAsset(context, assetDir + model.fileName, device);
            } catch (IOException error) {
                // Wraps the checked IOException so that resolvePath callers need no throws clause.
                throw new RuntimeException("Cannot copy model. fileName=" + model.fileName, error);
            }
        }

        return destPath;
    }

    /**
     * Retrieve file path. If path do not exists; we copy model files from APK
     * to app's data directory.
     *
     * @return Absolute path to the requested work directory existed on device
     */
    public String resolvePath() {
        return getModelPath(this);
    }

    /**
     * Second-step eye model file
     */
    public static final class EyeModel extends VenusModel {

        public EyeModel(String fileName) {
            super("second_step_eye_model_", "_t.model", fileName);
        }
    }

    /**
     * Second-step mouth model file
     */
    public static final class MouthModel extends VenusModel {

        public MouthModel(String fileName) {
            super("second_step_mouth_model_", "_t.model", fileName);
        }
    }

    /**
     * Model file for segmentation
     */
    public static final class SegInitModel extends VenusModel {

        public SegInitModel(String fileName) {
            super("seg_init_net_", "_android_t.model", fileName);
        }
    }

    /**
     * Model file for segmentation
     */
    public static final class SinetModel extends VenusModel {

        public SinetModel(String fileName) {
            super("sinet", "_t.model", fileName);
        }
    }

    /**
     * Skin map model file
     */
    public static final class SkinMapModel extends VenusModel {

        public SkinMapModel(String fileName) {
            super("skin_map_net_", ".bin", fileName);
        }
    }

    public static final class VenusRegressorModel extends VenusModel {

        public VenusRegressorModel(String fileName) {
            // Its suffix differs from the "_t.model" ending used by EyeModel, MouthModel,
            // SinetModel and DavinciModel, so cleanup for this family never matches their files.
            super("YMK_Venus_", "_android_tflite.regressor", fileName);
        }
    }

    public static final class DavinciModel extends VenusModel {

        public DavinciModel(String fileName) {
            super("YMK_Davinci_", "_t.model", fileName);
        }
    }
}
