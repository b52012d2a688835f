/*
 * Joins IndexedQueue's removal by position with the FlowHandle contract.
 */
package util.queue;

import flow.FlowHandle;

public interface ExtendedQueue extends IndexedQueue, FlowHandle {
}
