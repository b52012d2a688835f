/*
 * Declares the callbacks an encoding pipeline uses to pull the next Cut, report frames, samples,
 * timestamps, format changes and end of stream, and expose an input Surface.
 */
package app.playback;

import android.media.MediaFormat;
import android.view.Surface;

import app.media.timeline.Cut;

/**
 * The sink for the data consumed by MediaCodec&Encoder.
 */
public interface EncoderSink {

    Cut nextFrame();

    void onEos();

    void onTimestamp(long timestamp);

    void onFrame(Cut next);

    Surface getSurface();

    void setEnabled(boolean on);

    void onSample(MediaSample mediaSample);

    void onSampleOutput(MediaSample sample, FrameResult frameResult);

    void onFormatChanged(MediaFormat mediaFormat);

}
