/*
 * Queue2 plus a removeAt by position that returns an int.
 */
package util.queue;

public interface IndexedQueue extends Queue2 {
    int removeAt(int i);
}
