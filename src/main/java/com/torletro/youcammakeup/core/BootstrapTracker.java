/*
 * Holds one process-wide tracking flag in a static volatile field. Reading it before any
 * setDecision call throws IllegalStateException, so a setter must run first.
 */
package com.torletro.youcammakeup.core;

public final class BootstrapTracker {
    public static final BootstrapTracker INSTANCE = new BootstrapTracker();

    public static volatile Boolean decision;

    public void setDecision(final boolean tracking) {
        decision = tracking;
    }

    public boolean getDecision() {
        final Boolean value = decision;
        if (value == null) {
            throw new IllegalStateException("The Venus bootstrap tracking decision is unavailable.");
        } else {
            return value;
        }
    }
}
