package com.pf.common.rx;

import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.observers.CallbackCompletableObserver;

/** Here is where you should go whenever you want to change some default configurations. */
public final class RxDefaults {

    /**
     * Each call returns a new observer; its errors go to ErrorConsumers.onError.
     */
    public static CallbackCompletableObserver createCallbackObserver() {
        return new CallbackCompletableObserver(ErrorConsumers.onError, Functions.EMPTY_ACTION);
    }

}
