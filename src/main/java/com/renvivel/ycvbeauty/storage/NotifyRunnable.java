/*
 * Adapts a Kotlin no-argument function to Runnable so an executor can run it; run invokes the
 * function and discards its result.
 */
package com.renvivel.ycvbeauty.storage;

import kotlin.jvm.functions.Function0;

final class NotifyRunnable implements Runnable {
    @Override
    public final void run() {
        this.action.invoke();
    }

    NotifyRunnable(Function0 action) {
        this.action = action;
    }

    private final Function0 action;
}
