/*
 * Copies a file packaged in the app's assets onto disk through an 8 KB buffer; both streams close
 * whether the copy ends or fails, and any IOException reaches the caller.
 */
package assets;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AssetUtils {
    private AssetUtils() {
    }

    /** Copies the packaged asset to outputFile, replacing what was there. */
    public static void copyAsset(Context context, String assetName, File outputFile) throws IOException {
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(outputFile)) {
            final byte[] buffer = new byte[8192];
            // read returns -1 only at the end of the asset, so every chunk it reads is written.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
