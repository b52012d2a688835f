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
        return String.format(java.util.Locale.US, "%02d:%02d.%03d", ms / 60000, ms / 1000 % 60, ms % 1000);
    }
}
