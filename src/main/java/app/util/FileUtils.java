package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers shared by the movie model and the media code.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The MIME type the file's first bytes show (MP4/MOV family, PNG, JPEG, GIF, WebP). A file that
     * can't be read or isn't recognised keeps currentMime; an ISO media file keeps a video/,
     * audio/ or image/ currentMime. The options argument is unused.
     */
    public static String detectMimeType(File file, String currentMime, Object options) {
        String fallback = currentMime != null ? currentMime : "application/octet-stream";
        byte[] head = new byte[12];
        int n = 0;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int r;
            while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) {
                n += r;
            }
        } catch (IOException e) {
            return fallback;
        } finally {
            IoUtils.closeQuietly(in);
        }
        if (n >= 8 && head[4] == 'f' && head[5] == 't' && head[6] == 'y' && head[7] == 'p') {
            if (currentMime != null && (currentMime.startsWith("video/") || currentMime.startsWith("audio/")
                    || currentMime.startsWith("image/"))) {
                return currentMime;
            }
            return "video/mp4";
        }
        if (n >= 8 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            return "image/png";
        }
        if (n >= 3 && (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xD8 && (head[2] & 0xff) == 0xFF) {
            return "image/jpeg";
        }
        if (n >= 6 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8') {
            return "image/gif";
        }
        if (n >= 12 && head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
                && head[8] == 'W' && head[9] == 'E' && head[10] == 'B' && head[11] == 'P') {
            return "image/webp";
        }
        return fallback;
    }

    /** The app's cache directory, or null without a context. */
    public static File getCacheDir(android.content.Context context) {
        return context != null ? context.getCacheDir() : null;
    }

    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        file.delete();
    }

    public static boolean ensureDir(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean ensureWritable(File dir) {
        return dir.canWrite() || dir.setWritable(true);
    }
}
