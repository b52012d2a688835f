/*
 * Describes an audio format as a sample rate and a channel count.
 */
package com.renvivel.ycvbeauty.export;

public interface AudioSpec
{
    int getSampleRate();

    int getChannelCount();
}
