/*
 * Collects static factory methods that choose concrete FrameSource implementations for a URI, a
 * file or an image sequence. It also builds the muxer session and the transcoder. It builds the
 * MediaFormat objects that encoders are configured with, and it defines the SampleType enum that
 * MediaSample uses to choose between its video and audio sample classes.
 */
package app.playback;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.util.List;

/**
 * A helper class for creating instances of media classes.
 */
public abstract class MediaFactory {

    public static FrameSource createUriSource(final String uri) {
        return new FrameCache(uri);
    }

    public static FrameSource createFileSource(final String filePath, final int rotation) {
        return new TrackSource(filePath, rotation);
    }

    public static FrameSource createSequenceSource(final List<String> frames, final int fps, final long framesInterval) {
        return new ImagePlaybackSession(frames, fps, framesInterval);
    }

    public static MediaPlaybackSession createMuxer(
            final String outputFormat, final String tempFileName, final long timeOffset,
            final long startTime, final SampleType sampleType, final boolean andDelete,
            final double timeScale, final VideoSizeInfo request) throws IOException {
        return new MediaPlaybackSession(
                outputFormat, tempFileName, timeOffset, startTime, sampleType, andDelete, timeScale, request);
    }

    public static Transcoder createTranscoder(
            final Uri outputUri, final MediaFormat videoFormat,
            final boolean allowOpenGles, final MediaFormat audioFormat, final boolean useAacDecoder) {
        return new Transcoder(outputUri, videoFormat, allowOpenGles, audioFormat, useAacDecoder);
    }

    /**
     * Marks the colour format as COLOR_FormatSurface, meaning the encoder expects its frames
     * through an input Surface rather than byte buffers. i_frame_interval is written to
     * KEY_I_FRAME_INTERVAL, which MediaFormat measures in seconds between key frames.
     */
    public static MediaFormat createVideoFormat(final String mime, final int width, final int height, final int videoBitrate,
                                                final int frameRate, final int i_frame_interval) {
        final MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, i_frame_interval);
        return format;
    }

    /**
     * Only AAC gets an extra key, the AAC-LC profile. AMR-NB and any other MIME type get just the
     * sample rate, channel count and bitrate.
     */
    public static MediaFormat createAudioFormat(final String audioMime, final int sampleRate, final int channels, final int bitrate) {
        final MediaFormat format = MediaFormat.createAudioFormat(audioMime, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        if (audioMime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        } else if (audioMime.equals(MediaFormat.MIMETYPE_AUDIO_AMR_NB)) {
            // no extra settings for AMR-NB
        }
        return format;
    }

    public enum SampleType {
        VIDEO,
        AUDIO;

        /**
         * Returns a new array on each call, so callers may modify it freely.
         */
        public static SampleType[] allTypes() {
            return new SampleType[] { VIDEO, AUDIO };
        }
    }
}
