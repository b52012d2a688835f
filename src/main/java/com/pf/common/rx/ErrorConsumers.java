/*
 * Holds one shared Rx error consumer that logs each throwable it receives through the app logger
 * under a fixed tag and message.
 */
package com.pf.common.rx;

import app.log.Logger;

import io.reactivex.functions.Consumer;

public final class ErrorConsumers {

    public static final Consumer<Throwable> onError = new Consumer<Throwable>() {
        @Override public void accept(Throwable e) {
            Logger.e("ErrorConsumers", "onError", e);
        }
    };
}
