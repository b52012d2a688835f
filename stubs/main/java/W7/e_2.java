// Stand-in for the performance-monitoring SDK's trace API (obfuscated as W7.e_2): traces are kept in
// memory and logged when stopped; nothing is sent anywhere.
package W7;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class e_2 {
    private static final e_2 INSTANCE = new e_2();
    private final List<Trace> stopped = Collections.synchronizedList(new ArrayList<>());

    public static e_2 c() {
        return INSTANCE;
    }

    public Trace f(String name) {
        return new Trace(name);
    }

    /** Traces stopped so far, oldest first. */
    public List<Trace> stoppedTraces() {
        return new ArrayList<>(stopped);
    }

    public final class Trace {
        public final String name;
        public final Map<String, Long> metrics = new LinkedHashMap<>();
        private boolean started;

        Trace(String name) {
            this.name = name;
        }

        public void start() {
            started = true;
        }

        public void putMetric(String metric, long value) {
            metrics.put(metric, value);
        }

        public void stop() {
            if (!started) return;
            stopped.add(this);
            Log.i("PerfTrace", name + " " + metrics);
        }
    }
}
