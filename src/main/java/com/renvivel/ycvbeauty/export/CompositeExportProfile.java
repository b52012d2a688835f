/*
 * Builds an export spec from a separate frame-size part and audio part, answering each getter by
 * delegating to the matching part. Both fields are public and mutable, so replacing one changes
 * later answers; a null part fails only when one of its getters is called.
 */
package com.renvivel.ycvbeauty.export;

public class CompositeExportProfile implements ExportSpec
{
    public VideoDimensions dimensions;

    public AudioSpec audio;

    public CompositeExportProfile(VideoDimensions dimensions, AudioSpec audio)
    {
        this.dimensions = dimensions;
        this.audio = audio;
    }

    @Override
    public int getSampleRate()
    {
        return audio.getSampleRate();
    }

    @Override
    public int getChannelCount()
    {
        return audio.getChannelCount();
    }

    @Override
    public int getHeight()
    {
        return dimensions.getHeight();
    }

    @Override
    public int getWidth()
    {
        return dimensions.getWidth();
    }
}
