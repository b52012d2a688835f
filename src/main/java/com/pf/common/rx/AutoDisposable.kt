package com.pf.common.rx

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import disposable.CompositeDisposable

class AutoDisposable : LifecycleObserver {

    /**
     * Must be assigned before ON_DESTROY fires, or reading it throws.
     */
    private lateinit var disposables: CompositeDisposable

    /**
     * Disposal is tied to the observed lifecycle's destroy event.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        disposables.dispose()
    }

    companion object
}
