/*
 * Receives playback progress as current and total times, then completion.
 */
package com.renvivel.ycvbeauty.eventchannel;

public interface PlaybackListener
{
    void onProgress(long currentTimeUs, long totalTimeUs);
    void onComplete();
}
