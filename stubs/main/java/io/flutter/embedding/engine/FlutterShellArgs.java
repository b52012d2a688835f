// Stand-in for the Flutter embedding (io.flutter): command-line flags for the engine, some read from the launch intent.
package io.flutter.embedding.engine;

import android.content.Intent;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FlutterShellArgs {
    /** Boolean intent extras that become "--<extra>" flags when true. */
    private static final String[] BOOLEAN_EXTRAS = {
        "trace-startup", "start-paused", "disable-service-auth-codes", "use-test-fonts",
        "enable-dart-profiling", "enable-software-rendering", "verbose-logging", "trace-systrace",
    };

    private final Set<String> args;

    public FlutterShellArgs(@NonNull String[] args) {
        this.args = new LinkedHashSet<>(Arrays.asList(args));
    }

    public FlutterShellArgs(@NonNull List<String> args) {
        this.args = new LinkedHashSet<>(args);
    }

    public FlutterShellArgs(@NonNull Set<String> args) {
        this.args = new LinkedHashSet<>(args);
    }

    @NonNull
    public static FlutterShellArgs fromIntent(@Nullable Intent intent) {
        Set<String> out = new LinkedHashSet<>();
        if (intent == null) return new FlutterShellArgs(out);
        // Only these eight booleans, enable-impeller, vm-service-port and dart-flags are read; the
        // real class turns further intent extras, such as endless-trace-buffer, into flags.
        for (String key : BOOLEAN_EXTRAS) {
            if (intent.getBooleanExtra(key, false)) out.add("--" + key);
        }
        if (intent.hasExtra("enable-impeller")) {
            out.add(intent.getBooleanExtra("enable-impeller", false) ? "--enable-impeller=true" : "--enable-impeller=false");
        }
        int port = intent.getIntExtra("vm-service-port", 0);
        if (port > 0) out.add("--vm-service-port=" + port);
        String dartFlags = intent.getStringExtra("dart-flags");
        if (dartFlags != null) out.add("--dart-flags=" + dartFlags);
        return new FlutterShellArgs(out);
    }

    public void add(@NonNull String arg) {
        args.add(arg);
    }

    public void remove(@NonNull String arg) {
        args.remove(arg);
    }

    @NonNull
    public String[] toArray() {
        return args.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return String.join(" ", args);
    }
}
