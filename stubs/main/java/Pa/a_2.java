// Stand-in for the reactive library's schedulers class (obfuscated as Pa.a_2): c() gives the shared
// background executor for I/O-bound work.
package Pa;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class a_2 {
    private static final Executor IO = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "io-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private a_2() {
    }

    public static Executor c() {
        return IO;
    }
}
