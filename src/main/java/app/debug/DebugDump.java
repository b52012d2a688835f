package app.debug;

import android.util.Log;

import java.util.Map;

import util.DebugInfo;

/**
 * Logs the memory state and every thread's stack when the engine runs out of memory.
 */
public final class DebugDump {

    private DebugDump() {
    }

    public static void dump() {
        Log.e("DebugDump", DebugInfo.getInfo());
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StringBuilder sb = new StringBuilder(e.getKey().getName());
            for (StackTraceElement el : e.getValue()) sb.append("\n  at ").append(el);
            Log.e("DebugDump", sb.toString());
        }
    }
}
