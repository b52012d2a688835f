// Stand-in for the Flutter embedding (io.flutter): a small androidx Lifecycle driven by FlutterActivity's callbacks.
package io.flutter.embedding.android;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycle extends Lifecycle {
    private final LifecycleOwner owner;
    private final List<LifecycleObserver> observers = new CopyOnWriteArrayList<>();
    private volatile State state = State.INITIALIZED;

    public ActivityLifecycle(@NonNull LifecycleOwner owner) {
        this.owner = owner;
    }

    /** New observers are brought up to the current state, one event at a time. */
    @Override
    public void addObserver(@NonNull LifecycleObserver observer) {
        if (observers.contains(observer)) return;
        observers.add(observer);
        if (state == State.DESTROYED) return;
        State at = State.INITIALIZED;
        while (at.compareTo(state) < 0 && observers.contains(observer)) {
            Event up = Event.upFrom(at);
            if (up == null) break;
            dispatch(observer, up);
            at = up.getTargetState();
        }
    }

    @Override
    public void removeObserver(@NonNull LifecycleObserver observer) {
        observers.remove(observer);
    }

    @NonNull
    @Override
    public State getCurrentState() {
        return state;
    }

    public void handleLifecycleEvent(@NonNull Event event) {
        state = event.getTargetState();
        // Observers get every event in the order they were added, unlike androidx
        // LifecycleRegistry, which hands downward events to the newest observer first.
        for (LifecycleObserver o : observers) dispatch(o, event);
    }

    private void dispatch(LifecycleObserver o, Event event) {
        // Observers of neither interface get no events, while LifecycleRegistry also serves
        // annotated ones.
        if (o instanceof DefaultLifecycleObserver) {
            DefaultLifecycleObserver d = (DefaultLifecycleObserver) o;
            switch (event) {
                case ON_CREATE: d.onCreate(owner); break;
                case ON_START: d.onStart(owner); break;
                case ON_RESUME: d.onResume(owner); break;
                case ON_PAUSE: d.onPause(owner); break;
                case ON_STOP: d.onStop(owner); break;
                case ON_DESTROY: d.onDestroy(owner); break;
                default: break;
            }
        }
        if (o instanceof LifecycleEventObserver) ((LifecycleEventObserver) o).onStateChanged(owner, event);
    }
}
