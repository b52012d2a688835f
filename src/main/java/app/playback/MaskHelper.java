/*
 * Decodes the first video track of a mask file with a MediaExtractor and a surface-less MediaCodec
 * in synchronous mode, copying each frame's luma rows into its own direct buffer. getFrame only
 * moves forward and keeps the frame it decoded past the request in last. seek repositions the
 * extractor and flushes the codec. Every public method holds the same lock.
 */
package app.playback;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes a clip's mask video (its second path) beside the clip and gives, for each decoded
 * frame of the clip, the mask frame at the same time: the luma plane, one byte per pixel, at the
 * mask's own size (the clip's size info does not change it).
 */
public class MaskHelper {

    private static final String TAG = "MaskHelper";
    /**
     * Each dequeue waits at most 10 ms, so decodeOne's 100 tries block for about two seconds at
     * worst before returning null.
     */
    private static final long TIMEOUT_US = 10_000L;

    private final MediaExtractor extractor = new MediaExtractor();
    private final MediaCodec decoder;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private int width;
    private int height;
    private int stride;
    private boolean inputDone;
    private boolean outputDone;
    private FrameResult last;

    public MaskHelper(String path, VideoSizeInfo config) throws IOException {
        extractor.setDataSource(path);
        MediaFormat format = null;
        // Only the first track whose MIME starts with video/ is used.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat f = extractor.getTrackFormat(i);
            String mime = f.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                extractor.selectTrack(i);
                format = f;
                break;
            }
        }
        if (format == null) {
            extractor.release();
            throw new IOException("No video track in mask " + path);
        }
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        stride = width;
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (IOException | RuntimeException e) {
            if (codec != null) codec.release();
            extractor.release();
            throw e;
        }
        decoder = codec;
    }

    /** Moves the mask to timeUs (mode as MediaExtractor.seekTo) and drops what was decoded. */
    public synchronized boolean seek(long timeUs, int mode) {
        try {
            extractor.seekTo(timeUs, mode);
            // The flush drops samples queued from the old position. Clearing last and the end
            // flags lets decoding resume at the new one.
            decoder.flush();
            inputDone = false;
            outputDone = false;
            last = null;
            return true;
        } catch (IllegalStateException e) {
            Log.w(TAG, "seek failed", e);
            return false;
        }
    }

    /**
     * The mask frame at presentationTimeUs (-1: the next one): decodes on until a frame at or after
     * it and returns the latest at or before it.
     */
    public synchronized FrameResult getFrame(long presentationTimeUs, boolean previewMode) {
        FrameResult frame = last;
        // Example: last holds 33 ms and 50 ms is asked for. Decoding gives 66 ms, which is past 50
        // while a frame is in hand, so 66 goes into last and 33 is returned. A later request for
        // 70 starts from 66.
        while (!outputDone && (frame == null || presentationTimeUs < 0 || frame.presentationTimeUs < presentationTimeUs)) {
            FrameResult decoded = decodeOne();
            if (decoded == null) break;
            if (presentationTimeUs >= 0 && decoded.presentationTimeUs > presentationTimeUs && frame != null) {
                last = decoded;
                return frame;
            }
            frame = decoded;
            // With -1, exactly one new frame is decoded. If none arrives, the old last is
            // returned, or null.
            if (presentationTimeUs < 0) break;
        }
        // If nothing was held and the first decoded frame is already past the request, that later
        // frame is returned rather than none.
        last = frame;
        return frame;
    }

    private FrameResult decodeOne() {
        for (int tries = 0; tries < 100 && !outputDone; tries++) {
            if (!inputDone) {
                int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    ByteBuffer buf = decoder.getInputBuffer(in);
                    int size = extractor.readSampleData(buf, 0);
                    if (size < 0) {
                        // Once the extractor runs out, an empty buffer flagged end of stream is
                        // queued.
                        decoder.queueInputBuffer(in, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                        if (!extractor.advance()) inputDone = true;
                    }
                }
            }
            int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            // The actual size and row stride come from the output format. Without KEY_STRIDE, rows
            // are taken to be width bytes apart.
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat f = decoder.getOutputFormat();
                if (f.containsKey(MediaFormat.KEY_WIDTH)) width = f.getInteger(MediaFormat.KEY_WIDTH);
                if (f.containsKey(MediaFormat.KEY_HEIGHT)) height = f.getInteger(MediaFormat.KEY_HEIGHT);
                stride = f.containsKey(MediaFormat.KEY_STRIDE) ? f.getInteger(MediaFormat.KEY_STRIDE) : width;
            } else if (out >= 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true;
                FrameResult frame = null;
                ByteBuffer data = decoder.getOutputBuffer(out);
                if (data != null && info.size > 0) {
                    // Copies width bytes from each of the first height rows, where YUV 4:2:0
                    // layouts keep luma. With width 640 and stride 704, row 2 starts 1408 bytes
                    // past info.offset.
                    ByteBuffer luma = ByteBuffer.allocateDirect(width * height);
                    for (int row = 0; row < height; row++) {
                        int start = info.offset + row * stride;
                        // A row that would reach past the valid data ends the copy, and the
                        // remaining bytes stay zero.
                        if (start + width > info.offset + info.size) break;
                        for (int col = 0; col < width; col++) luma.put(data.get(start + col));
                    }
                    luma.rewind();
                    frame = new FrameResult(info.presentationTimeUs, width, height, luma);
                }
                // The frame owns its copy, so the codec buffer is returned unrendered.
                decoder.releaseOutputBuffer(out, false);
                if (frame != null) return frame;
            }
        }
        return null;
    }

    public synchronized void release() {
        try {
            decoder.stop();
        } catch (IllegalStateException ignored) {
            // not started
        }
        decoder.release();
        extractor.release();
    }
}
