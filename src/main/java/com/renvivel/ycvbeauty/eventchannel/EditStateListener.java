/*
 * Receives start, pause and stop notifications for an edit state.
 */
package com.renvivel.ycvbeauty.eventchannel;

public interface EditStateListener
{
    void onStart();

    void onPause();

    void onStop();
}
