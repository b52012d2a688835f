/*
 * Opens a media source with MediaExtractor and selects its first track whose MIME type matches a
 * prefix. It then exposes that track's format, sample times and sample data through synchronized
 * methods. Reading is gated by the started flag: until seekToStart sets it, advance, getSampleTime
 * and readSample return defaults instead of touching the extractor. release clears the flag and
 * frees the extractor. getFrameTimes builds on these methods to collect every video sample time in
 * a file.
 */
package app.playback;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import app.context.AppContextHolder;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.Arrays;

/**
 * A thread-safe wrapper for media extractor.
 */
public class TrackReader {
    public MediaExtractor extractor;
    public MediaFormat format = null;
    public boolean started = false;

    /**
     * Throws InvalidParameterException when no track of the requested type exists. When a track is
     * found, the instance takes ownership of the extractor that findTrack opened.
     */
    public TrackReader(final String filePath, final String type) {
        final Track track = findTrack(filePath, type);

        if (track == null) {
            throw new InvalidParameterException(
                    "Could not find any track of specific MIME Type: prefix:" + type + ", path:" + filePath);
        }

        this.extractor = track.extractor;
        this.format = track.format;
    }

    /**
     * Finds a video, audio or subtitle track in the given file and sets it as the selected one.
     *
     * @param uri    the path to the file.
     * @param prefix the type of the track. Prefix of the mime-type: "video/", "audio/" or "text/".
     * @return a wrapper around a new extractor instance and format, that instance already has track
     * selected, or null if no track was found
     */
    public static Track findTrack(final String uri, final String prefix) {
        MediaExtractor extractor = null;

        try {
            extractor = new MediaExtractor();

            if (uri.startsWith("assets://")) {
                final String assetPath = uri.replace("assets://", "");

                final Context context = AppContextHolder.getContext();
                try (AssetFileDescriptor afd = context.getAssets().openFd(assetPath)) {
                    extractor.setDataSource(afd);
                }
            } else if (uri.startsWith("/")) {
                extractor.setDataSource(uri);
            } else {
                extractor.setDataSource(AppContextHolder.getContext(), Uri.parse(uri), null);
            }

            for (int i = 0; i < extractor.getTrackCount(); i++) {
                final MediaFormat format = extractor.getTrackFormat(i);
                // When MediaPlaybackSession.useImageReader is set, every track format is changed
                // to request flexible YUV 4:2:0 output before the match check. The selected format
                // is returned with that change.
                if (MediaPlaybackSession.useImageReader) {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                }

                final String mime = format.getString(MediaFormat.KEY_MIME);
                logTrack(" > " + i + ": mime-type: " + mime);
                // The first matching track wins. Types containing "unknown" are skipped even when
                // the prefix matches, so a file may yield null although it has tracks of that
                // kind.
                if (mime.startsWith(prefix) && !mime.contains("unknown")) {
                    logTrack("   track selected with format: " + format);
                    extractor.selectTrack(i);
                    return new Track(extractor, format);
                }
            }

            // No track matches the prefix.
            extractor.release();
            return null;
        } catch (final Exception e) {
            logTrack("Cannot get metadata about file: " + uri, e);
            if (extractor != null) {
                extractor.release();
            }
            return null;
        }
    }

    /**
     * Iterates through all frames of the specified video.
     *
     * @param filePath the path to the file.
     * @return the sorted array of sample time values in microseconds.
     */
    public static long[] getFrameTimes(final String filePath) {
        // seekToStart(0) must run first, because getSampleTime returns 0 and advance returns false
        // until started is set. The loop ends when the extractor reports -1 past the last sample.
        final TrackReader reader = new TrackReader(filePath, "video/");
        try {
            reader.seekToStart(0);
            long[] times = new long[1024];
            int count = 0;
            while (reader.getSampleTime() >= 0) {
                // The array grows by doubling from 1024, so 1500 samples cause one copy, to 2048
                // entries, before the final trim to 1500.
                if (count == times.length) {
                    times = Arrays.copyOf(times, count * 2);
                }
                times[count++] = reader.getSampleTime();
                reader.advance();
            }
            times = Arrays.copyOf(times, count);
            // The times are sorted because the extractor yields samples in stored order, which can
            // differ from presentation order when frames are reordered.
            Arrays.sort(times);
            return times;
        } finally {
            reader.release();
        }
    }

    public static void logTrack(final String format, final Object... args) {
    }

    public synchronized boolean advance() {
        return this.started && this.extractor.advance();
    }

    public synchronized MediaFormat getFormat() {
        return this.format;
    }

    public synchronized long getSampleTime() {
        return this.started ? extractor.getSampleTime() : 0;
    }

    public synchronized int readSample(final ByteBuffer byteBuffer, final int offset) {
        // The buffer's description is captured before reading so the error message shows the
        // position and limit the extractor was actually given.
        final String bufferLayout = byteBuffer.toString();

        try {
            return this.started ? this.extractor.readSampleData(byteBuffer, offset) : 0;
        } catch (final IllegalArgumentException e) {
            throw new IllegalArgumentException(bufferLayout + ", format:" + this.format, e);
        }
    }

    /**
     * Clearing started first makes later read calls return defaults instead of using the
     * extractor, which becomes null.
     */
    public synchronized void release() {
        this.started = false;

        if (this.extractor != null) {
            this.extractor.release();
            this.extractor = null;
        }
    }

    /**
     * Returns false without seeking until seekToStart has been called.
     */
    public boolean seekTo(final long sampleTime, final int mode) {
        synchronized (this) {
            if (this.started) {
                extractor.seekTo(sampleTime, mode);
                return true;
            }
            return false;
        }
    }

    /**
     * Marks the reader started, then seeks to the sync sample at or before timeUs. Because the
     * lock is reentrant, the nested seekTo runs under the same lock.
     */
    public synchronized void seekToStart(final long timeUs) {
        this.started = true;
        seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    public static class Track {
        public MediaExtractor extractor;
        public MediaFormat format;

        public Track(final MediaExtractor extractor, final MediaFormat format) {
            this.extractor = extractor;
            this.format = format;
        }
    }
}
