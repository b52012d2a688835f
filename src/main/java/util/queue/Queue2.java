/*
 * A minimal untyped queue: offer, poll, isEmpty and clear.
 */
package util.queue;

public interface Queue2 {
    void clear();

    boolean isEmpty();

    boolean offer(Object obj);

    Object poll();
}
