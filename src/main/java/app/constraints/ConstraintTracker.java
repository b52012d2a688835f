/*
 * Keeps one shared constraint state and a set of listeners. The subclass starts tracking when the
 * first listener arrives and stops when the last one leaves. addListener reads the initial state
 * and passes the current value to each new listener at once. setState stores a changed value and
 * notifies a snapshot of the listeners on the task executor. Every listener and state change
 * happens while holding lock.
 */
package app.constraints;

import android.content.Context;

import app.logging.ColorConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.listeners.ConstraintStateListener;
import app.tasks.TaskRunner;

public abstract class ConstraintTracker {

    public static final String TAG = ColorConfig.tagFor("ConstraintTracker");
    public final Object lock = new Object();
    /**
     * Insertion-ordered, so notifications follow registration order; adding the same listener
     * twice does nothing, including no replay of the state.
     */
    public final Set listeners = new LinkedHashSet();
    public Object currentState;
    public final Context appContext;
    public final TaskRunner taskExecutor;

    public abstract void startTracking();

    public abstract void stopTracking();

    public abstract Object getInitialState();

    public ConstraintTracker(Context context, TaskRunner taskExecutor) {
        this.appContext = context.getApplicationContext();
        this.taskExecutor = taskExecutor;
    }

    public void addListener(ConstraintStateListener listener) {
        synchronized (this.lock) {
            if (this.listeners.add(listener)) {
                // Only the first listener triggers getInitialState and startTracking, so the state
                // is read fresh whenever tracking resumes after the set was empty.
                if (this.listeners.size() == 1) {
                    this.currentState = getInitialState();
                    ColorConfig.getInstance().debug(TAG, String.format("%s: initial state = %s", new Object[]{getClass().getSimpleName(), this.currentState}));
                    startTracking();
                }
                // Runs on the caller's thread while lock is still held.
                listener.onStateChanged(this.currentState);
            }
        }
    }

    public void removeListener(ConstraintStateListener listener) {
        synchronized (this.lock) {
            if (this.listeners.remove(listener) && this.listeners.isEmpty()) {
                stopTracking();
            }
        }
    }

    public void setState(Object state) {
        synchronized (this.lock) {
            Object obj = this.currentState;
            // Covers both null and equal values, so an unchanged state causes no notification.
            if (obj == state || (obj != null && obj.equals(state))) {
                return;
            }
            this.currentState = state;
            // The snapshot is taken under lock, so later add or remove calls do not affect the
            // background loop.
            final List<ConstraintStateListener> listenersCopy = new ArrayList(this.listeners);
            this.taskExecutor.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    for (ConstraintStateListener listener : listenersCopy) {
                        // Reads currentState when the task runs, not the value passed in, so if
                        // another setState lands first, both tasks deliver the newer value.
                        listener.onStateChanged(ConstraintTracker.this.currentState);
                    }
                }
            });
        }
    }
}
