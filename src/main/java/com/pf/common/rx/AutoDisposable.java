/*
 * Lifecycle observer that keeps a composite of Rx disposables and disposes all of them when the
 * observed lifecycle reaches ON_DESTROY.
 */
package com.pf.common.rx;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public final class AutoDisposable implements LifecycleObserver {

    private final io.reactivex.disposables.CompositeDisposable disposables =
            new io.reactivex.disposables.CompositeDisposable();

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // A disposed composite stays disposed, so anything added to it afterwards is disposed at
        // once rather than kept.
        disposables.dispose();
    }

    public static final class Companion {
        private Companion() {}
    }
}
