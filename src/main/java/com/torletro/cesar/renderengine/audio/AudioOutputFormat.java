/*
 * Mutable holder of the target PCM format, namely sample rate, channel count and bytes per sample.
 * It defaults to 48000 Hz stereo 16-bit, and AudioCutRenderer.setOutputFormat copies it.
 */
package com.torletro.cesar.renderengine.audio;

public class AudioOutputFormat
{

    public int channelCount;
    public int sampleRate;
    public int sampleSize;

    public AudioOutputFormat()
    {
        sampleRate = 48000;
        sampleSize = 2;
        channelCount = 2;
    }

    @Override
    public String toString()
    {
        return (new StringBuilder()).append("outputSampleRate:").append(sampleRate).append(" outputSampleSize:").append(sampleSize).append(" outputChannelCount:").append(channelCount).toString();
    }
}
