/*
 * Marker interface that adds no members to Callback.
 */
package app.interop.listeners;

import callbacks.Callback;

public interface TickListener
    extends Callback
{
}
