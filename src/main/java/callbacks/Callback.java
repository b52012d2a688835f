package callbacks;

/**
 * Common supertype of the app's listener and callback interfaces; it declares no members.
 */
public interface Callback
{
}
