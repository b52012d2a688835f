/*
 * The target PCM format handed to AudioCutProcessor: 48 000 Hz, 2-byte samples, stereo by default.
 */
package app.audio;

public class OutputFormat {
    public int sampleRate = 48000;
    public int sampleSize = 2;
    public int channelCount = 2;

    @Override
    public String toString() {
        return "outputSampleRate:" + sampleRate + " outputSampleSize:" + sampleSize + " outputChannelCount:" + channelCount;
    }
}
