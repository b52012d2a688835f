package com.torletro.clgpuimage.fxlib;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.context.AppContextHolder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Objects;

public abstract class ModelFileLoader {
    /**
     * A read-only mapping stays valid after the stream and channel are closed, which lets the
     * callers close them right away.
     */
    public static MappedByteBuffer mapRegion(FileInputStream fis, long offset, long length) throws IOException {
        return fis.getChannel().map(FileChannel.MapMode.READ_ONLY, offset, length);
    }

    public static MappedByteBuffer openMappedModel(String modelNameOrPath) throws IOException {
        final String assetsPrefix = "assets://";

        // Check if path starts with "assets://" or "file:///android_asset/"
        if (modelNameOrPath.startsWith(assetsPrefix) ||
                modelNameOrPath.startsWith("file:///android_asset/")) {

            // Extract the path of the file, removing the prefix
            String assetPath = modelNameOrPath.startsWith(assetsPrefix)
                    ? modelNameOrPath.substring(9)   // Remove "assets://"
                    : modelNameOrPath.substring(22); // Remove "file:///android_asset/"

            // Get AssetFileDescriptor for the file
            AssetFileDescriptor afd = AppContextHolder.getContext()
                    .getResources()
                    .getAssets()
                    .openFd(assetPath);

            // Map the asset's region of the underlying file to memory
            try {
                FileDescriptor fd = afd.getFileDescriptor();
                try (FileInputStream fis = new FileInputStream(fd)) {
                    // An asset shares its file with others, so the start offset and declared
                    // length pick out its bytes. openFd works only for uncompressed assets.
                    return mapRegion(fis, afd.getStartOffset(), afd.getDeclaredLength());
                }
            } finally {
                afd.close();
            }
        } else {

            // If not an asset path, open the file through the content resolver
            Uri uri = Uri.fromFile(new File(modelNameOrPath));
            try (ParcelFileDescriptor pfd = AppContextHolder.getContext()
                    .getContentResolver().openFileDescriptor(uri, "r")) {

                // Map file to memory
                Objects.requireNonNull(pfd);
                FileDescriptor fd = pfd.getFileDescriptor();
                try (FileInputStream fis = new FileInputStream(fd)) {
                    long fileSize = fis.getChannel().size();
                    return mapRegion(fis, 0, fileSize);
                }
            }
        }
    }
}
