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
}
