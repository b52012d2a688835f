package flow;

/**
 * Common supertype of the queues that take part in a flow; it declares no members.
 */
public interface FlowHandle {
}
