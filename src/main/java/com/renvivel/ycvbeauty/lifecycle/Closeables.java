/*
 * Hands out one shared Releasable whose close does nothing.
 */
package com.renvivel.ycvbeauty.lifecycle;

public final class Closeables {

  private static final Releasable EMPTY =
      new Releasable() {
        @Override
        public void close() {}
      };

  // Always hands out the shared no-op handle.
  public static Releasable acquire(String type, String id) {
    return EMPTY;
  }

  /**
   * Redeclaring close without a throws clause lets try-with-resources use it with no
   * checked-exception handling.
   */
  public interface Releasable extends AutoCloseable {

    @Override
    void close();
  }
}
