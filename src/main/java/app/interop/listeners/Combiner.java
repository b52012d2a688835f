/*
 * Callback subtype with one method that merges three objects into one result.
 */
package app.interop.listeners;

import callbacks.Callback;

public interface Combiner
    extends Callback
{
    Object combine(Object a, Object b, Object c);
}
