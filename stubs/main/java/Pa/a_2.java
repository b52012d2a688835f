// Stand-in for the reactive library's schedulers class (obfuscated as Pa.a_2): c() is RxJava's scheduler for
// I/O-bound work.
package Pa;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public final class a_2 {
    private a_2() {
    }

    public static Scheduler c() {
        return Schedulers.io();
    }
}
