package com.pf.common.rx;

import app.log.Logger;

import k.a.k.d_2;

public final class ErrorConsumers {

    /**
     * Shared consumer that only logs the error under the tag "ErrorConsumers".
     */
    public static final d_2<Throwable> onError = new d_2<Throwable>() {
        @Override public void accept(Throwable e) {
            Logger.e("ErrorConsumers", "onError", e);
        }
    };
}
