/*
 * Builds a one-line device and heap summary, plus small helpers: null-aware emptiness and equality
 * checks, a minutes:seconds.millis formatter and a SHA-1 of string parts.
 */
package util;

import android.os.Build;

/**
 * Device and memory summary added to out-of-memory reports.
 */
public final class DebugInfo {

    private DebugInfo() {
    }

    public static String getInfo() {
        Runtime rt = Runtime.getRuntime();
        // Used heap is total minus free memory. Shifting right by 20 gives whole MiB and drops the
        // remainder, so 1,572,864 bytes shows as 1MB.
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + " (SDK " + Build.VERSION.SDK_INT + ")"
                + ", heap used " + ((rt.totalMemory() - rt.freeMemory()) >> 20) + "MB of " + (rt.maxMemory() >> 20) + "MB";
    }

    public static String getMemoryStatus() {
        return getInfo();
    }

    public static String memoryInfo() {
        return getInfo();
    }

    public static boolean isEmpty(String path) {
        return path == null || path.isEmpty();
    }

    public static boolean isEmptyPath(String path) {
        return isEmpty(path);
    }

    /** 83456 ms -> "01:23.456". */
    public static String formatDuration(long ms) {
        // Minutes are not capped at 60: 3,723,000 ms gives "62:03.000".
        return String.format(java.util.Locale.US, "%02d:%02d.%03d", ms / 60000, ms / 1000 % 60, ms % 1000);
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** A hex SHA-1 of the parts, each followed by a 0 byte. */
    public static String hash(String[] parts) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
            for (String part : parts) {
                // String.valueOf turns a null part into the text "null". The 0 byte after each
                // part keeps ["ab","c"] and ["a","bc"] from hashing to the same value.
                md.update(String.valueOf(part).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                md.update((byte) 0);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
