package com.pf.common.rx;

/** Here is where you should go whenever you want to change some default configurations. */
public final class RxDefaults {

    /**
     * Each call returns a new observer; its errors go to ErrorConsumers.onError.
     */
    public static k.a.l.d.a_2 createCallbackObserver() {
        return new k.a.l.d.a_2(ErrorConsumers.onError, k.a.l.b.a_2.b);
    }

}
