/*
 * Each slot checks readiness, wraps that as a Callable, and releases.
 */
package app.slot;

import java.util.concurrent.Callable;

public interface Slot {

  boolean isReady();
  Callable asCallable();
  void release();

}
