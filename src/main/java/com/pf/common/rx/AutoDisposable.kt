package com.pf.common.rx

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import disposable.CompositeDisposable

class AutoDisposable : LifecycleObserver {

    /**
     * Created with the observer, so it is set before ON_DESTROY fires.
     */
    private var disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Disposal is tied to the observed lifecycle's destroy event.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        disposables.dispose()
    }

    companion object
}
