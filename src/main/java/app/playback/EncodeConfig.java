/*
 * Holds the output settings for one encode: video size, frame rate and bitrate, plus audio sample
 * rate and channel count, the output Uri, an audio flag and a FrameCrop callback. The constructor
 * clamps the audio values before storing them. The MIME types, track count and audio bitrate are
 * fixed constants, and toString gives a one-line summary for logging.
 */
package app.playback;

import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import app.audio.FrameCrop;

/**
 * Output File Profile of encoded media video and audio
 */
public class EncodeConfig {
    private static final String TAG = "ProductioNFormat";
    public int width;
    public int height;
    public int frameRate;
    public int videoBitrate;
    public final String videoMime = MediaFormat.MIMETYPE_VIDEO_AVC;
    public final int videoTrackCount = 1;
    public final boolean hasAudio;

    public int sampleRate;
    public int channelCount;
    public final String audioMime = MediaFormat.MIMETYPE_AUDIO_AAC;
    public final int minSampleRate = 8000;  // Hz
    public final int maxSampleRate = 48000; // Hz
    public final int audioBitrate = 128000;

    public Uri outputUri;

    public FrameCrop frameCallback;

    public EncodeConfig(int width, int height, int frameRate, int videoBitrate,
                        int sampleRate, int channelCount, Uri outputUri, boolean hasAudio, FrameCrop frameCallback) {

        // Sample rates are clamped into the 8000..48000 Hz range before assignment, so 4000 is
        // stored as 8000 and 96000 as 48000, with a warning logged each time.
        if (sampleRate < minSampleRate) {
            sampleRate = minSampleRate;
            Log.w(TAG, "Audio Sample rate is 8 to 48kHz");
        }
        if (sampleRate > maxSampleRate) {
            sampleRate = maxSampleRate;
            Log.w(TAG, "Audio Sample rate is 8 to 48kHz");
        }
        // Only an upper bound is applied here: 6 channels become 2, while any value of 2 or less
        // is stored unchanged.
        if (channelCount > 2) {
            channelCount = 2;
            Log.w(TAG, "Audio Channel count is 1 to 2 only");
        }
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;

        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.outputUri = outputUri;

        this.videoBitrate = videoBitrate;
        this.hasAudio = hasAudio;
        this.frameCallback = frameCallback;
    }

    @Override
    public String toString() {
        return width + "x" + height + " " + frameRate + "FPS " + videoBitrate + "bps " +
            sampleRate + "Hz " + channelCount + "ch";
    }
}
