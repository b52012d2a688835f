/*
 * Frame-size contract; getShortSide returns the smaller side, for example 1080 for 1920 x 1080.
 */
package com.renvivel.ycvbeauty.export;

public interface VideoDimensions
{
    int getHeight();

    int getWidth();

    default int getShortSide()
    {
        return Math.min(getWidth(), getHeight());
    }
}
