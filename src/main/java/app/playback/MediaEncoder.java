/*
 * Wraps one MediaCodec encoder that is created and configured while the object is being
 * constructed. createCodec tries each encoder that CodecUtil lists for the MIME type and keeps the
 * first one that configures, calling the configureCodec hook before each attempt; the video
 * subclass uses that hook to clamp the frame rate. After start, input goes in either through a
 * lazily created Surface or through getInputBuffer followed by queueInput, and output is pulled
 * with drainEncoder2, getOutputBuffer and releaseOutput. Every public operation that touches the
 * codec locks the instance, and release is idempotent. Two static counters track live audio and
 * video encoders, and their values are reported when no encoder can be created.
 */
package app.playback;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import app.exceptions.EncoderException;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Encodes pictures or raw audio samples into a compressed binary stream.
 */
public abstract class MediaEncoder {

    public static final String tag = "o";

    /**
     * Each counter is incremented only after the base constructor returns, so an encoder whose
     * creation threw is never counted. It is decremented once in the subclass release, which
     * returns early if the encoder is already released.
     */
    public static final AtomicInteger audioCount = new AtomicInteger(0);
    public static final AtomicInteger videoCount = new AtomicInteger(0);

    public final String mimeType;
    public final MediaCodec codec;

    /**
     * getInputBuffer stores the dequeued index here and queueInput reads it, so the two calls must
     * be paired in that order under the same encoder.
     */
    public int inputIndex;
    /**
     * drainEncoder2 uses this flag so that end of stream is signalled at most once per run; start
     * resets it.
     */
    public boolean eosSent;
    /**
     * The field is volatile because isStarted reads it without taking the instance lock.
     */
    public volatile boolean started = false;
    public boolean released = false;

    public static AtomicInteger getVideoCount() {
        return videoCount;
    }

    public static class SurfaceEncoder extends MediaEncoder {

        public Surface inputSurface = null;

        public SurfaceEncoder(final MediaFormat format) {
            super(format);
            videoCount.incrementAndGet();
        }

        @Override
        public void configureCodec(final MediaCodecInfo info, final MediaFormat format) {
            final String mime = format.getString(MediaFormat.KEY_MIME);
            final int width = format.getInteger(MediaFormat.KEY_WIDTH);
            final int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            final Range<Double> fpsRange = info.getCapabilitiesForType(mime).getVideoCapabilities().getSupportedFrameRatesFor(width, height);
            final int fps = clampFrameRate(format.getInteger(MediaFormat.KEY_FRAME_RATE), fpsRange.getLower(), fpsRange.getUpper());
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        }

        @Override
        public synchronized void release() {
            if (released) {
                return;
            }

            if (this.inputSurface != null) {
                inputSurface.release();
                this.inputSurface = null;
            }

            super.release();

            videoCount.decrementAndGet();
        }

        @Override
        public boolean sendEos() {
            boolean result;

            if (this.inputSurface != null) {
                logDebug("sending surface EOS to encoder");
                signalEndOfStream();
                result = true;
            } else {
                result = super.sendEos();
            }

            return result;
        }

        /**
         * The surface is created on first use and then reused. Once it exists, encodeFrame returns
         * immediately and sendEos takes the surface path. MediaCodec requires createInputSurface
         * to be called after configure and before start.
         */
        public synchronized Surface getInputSurface2() {
            if (this.inputSurface == null) {
                inputSurface = codec.createInputSurface();
            }

            return inputSurface;
        }

        public final int bufferSize = 0;
        public final ByteBuffer pixelBuffer = null;

        // Read the current GL frame and encode it.
        public void encodeFrame(final int frameCount, final int framePending, final long time) {
            if (inputSurface != null) {
                logDebug("encodeCurrentFrameBuffer: getInputSurface() in use!");
                return;
            }

            if (!isStarted(this)) {
                logDebug("encodeCurrentFrameBuffer: The encoder is not started!");
                return;
            }

            logDebug("encodeCurrentFrameBuffer");

            // Set pixel alignment for readPixels.
            GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);

            // Read the frame.
            GLES20.glReadPixels(0, 0, frameCount, framePending, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

            // Send to the encoder.
            final int inputBufferIndex = MediaEncoder.getCodec(this).dequeueInputBuffer(-1);
            // A negative index means no input buffer was obtained; the frame is logged and
            // dropped.
            if (inputBufferIndex >= 0) {
                final ByteBuffer inputBuffer = MediaEncoder.getCodec(this).getInputBuffers()[inputBufferIndex];
                MediaEncoder.getCodec(this).queueInputBuffer(inputBufferIndex, inputBuffer.position(), bufferSize, time, 0);
            } else {
                Log.e(MediaEncoder.getTag(), "Could not dequeue video encoder input buffer.");
            }

        }

        public final void signalEndOfStream() {
            MediaEncoder.getCodec(this).signalEndOfInputStream();
        }
    }

    public static class AudioEncoder extends MediaEncoder {

        public AudioEncoder(final MediaFormat format) {
            super(format);
            audioCount.incrementAndGet();
        }

        @Override
        public synchronized void release() {
            if (released) {
                return;
            }

            super.release();
            audioCount.decrementAndGet();
        }
    }

    // HELPERS

    public final MediaCodec createCodec(final MediaFormat format) {
        logInfo("Format: %s", format);

        final List<MediaCodecInfo> encoders = CodecUtil.findEncoders(mimeType);
        final Set<String> tried = new HashSet<>();
        MediaCodec codec = null;

        int targetFps = 0;
        if (this.mimeType.startsWith("video/")) {
            targetFps = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        }

        for (final MediaCodecInfo info : encoders) {
            final String name = info.getName();
            try {
                // Need to reset FPS because of possible FPS clamping on a previous iteration.
                if (targetFps > 0) {
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, targetFps);
                }
                configureCodec(info, format);
                codec = MediaCodec.createByCodecName(info.getName());
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                break; // successfully configured
            } catch (final Throwable e) {
                tried.add(name + ", e:" + e.getLocalizedMessage());
                Log.w(getClass().getSimpleName(),
                        "Failed to create encoder: " + info.getName() + ", format: " + format);
                if (codec != null) {
                    codec.release();
                    codec = null;
                }
            }
        }

        // The exception message lists every failed encoder and the current audio and video encoder
        // counts, to help diagnose exhausted encoder resources.
        if (codec == null) {
            throw new EncoderException(
                    "No supported encoder: mime-type:" + this.mimeType + ", format:" +
                            format + ", encoders:" + tried + ", A/V:" + audioCount.get() + "/" + videoCount.get());
        }

        return codec;
    }

    /**
     * Rounds the max down and the min up, then clamps between them. For a range of 15.5..29.97, a
     * target of 60 becomes min(60, 29) = 29, and a target of 10 becomes max(10, 16) = 16. If
     * rounding makes min greater than max, the min wins because it is applied last.
     */
    public static int clampFrameRate(int targetFps, double min, double max) {
        targetFps = (int) Math.min(targetFps, Math.floor(max));
        targetFps = (int) Math.max(targetFps, Math.ceil(min));
        return targetFps;
    }

    /**
     * Hook called before each configure attempt, which may edit the format in place. The default
     * leaves it unchanged, which is what AudioEncoder relies on.
     */
    public void configureCodec(final MediaCodecInfo info, final MediaFormat format) {
    }

    /**
     * Setting released makes every later release, stop and releaseCodec call return without
     * touching the codec.
     */
    public final void releaseCodec() {
        if (released) {
            return;
        }

        codec.release();
        released = true;
        started = false;
    }

    // PUBLIC API

    public MediaEncoder(final MediaFormat format) {
        this.mimeType = format.getString(MediaFormat.KEY_MIME);
        this.codec = createCodec(format);
    }

    /**
     * Stops the codec first if it was started. releaseCodec runs in the finally block so the codec
     * is still released when stop throws.
     */
    public synchronized void release() {
        logInfo("release");

        if (released) {
            return;
        }

        try {
            if (this.started) {
                stop();
            }
        } finally {
            // release even if the stop failed
            releaseCodec();
        }

        logInfo("release END");
    }

    public synchronized void close() {
        release();
    }

    public static AudioEncoder createAudioEncoder(final MediaFormat format) {
        return new AudioEncoder(format);
    }

    public static SurfaceEncoder createVideoEncoder(final MediaFormat format) {
        return new SurfaceEncoder(format);
    }

    /**
     * eosSent is cleared on every call, but codec.start is invoked only when the encoder is not
     * already started.
     */
    public synchronized void start() {
        logInfo("start");

        this.eosSent = false;

        if (!this.started) {
            this.codec.start();
            this.started = true;
        }

        logInfo("start END");
    }

    /**
     * Does nothing after release. It clears started so that a later release skips stopping a
     * second time.
     */
    public synchronized void stop() {
        logInfo("stop");

        if (released) {
            return;
        }

        this.codec.stop();
        this.started = false;

        logInfo("stop END");
    }

    public final void logInfo(final String msg, final Object... args) {
    }

    public final void logDebug(final String msg, final Object... args) {
    }

    public static boolean isStarted(final MediaEncoder encoder) {
        return encoder.started;
    }

    public static MediaCodec getCodec(final MediaEncoder encoder) {
        return encoder.codec;
    }

    public static void logFor(final MediaEncoder encoder, final String msg, final Object[] objects) {
        encoder.logDebug(msg, objects);
    }

    public static String getTag() {
        return tag;
    }

    public static AtomicInteger getAudioCount() {
        return audioCount;
    }

    /**
     * Waits up to 1000 microseconds for a free input buffer and returns null if none arrives. On
     * success, the index is kept for the following queueInput call.
     */
    public ByteBuffer getInputBuffer() {
        synchronized (this) {
            // Get a free input buffer from the encoder.
            this.logDebug("dequeueInputBuffer");

            this.inputIndex = this.codec.dequeueInputBuffer(1000L);
            if (this.inputIndex < 0) {
                return null;
            }

            return this.codec.getInputBuffers()[this.inputIndex];
        }
    }

    /**
     * Queues size bytes from offset 0 of the buffer most recently returned by getInputBuffer. The
     * caller must have received a non-null buffer first.
     */
    public synchronized void queueInput(final int size, final long presentationTimeUs, final int flags) {
        this.logDebug("queueInputBuffer");
        this.codec.queueInputBuffer(this.inputIndex, 0, size,
                presentationTimeUs, flags);
    }

    /**
     * Negative indices, meaning the INFO_* codes from dequeueOutputBuffer, give null rather than
     * indexing the array.
     */
    public synchronized ByteBuffer getOutputBuffer(final int outputIndex) {
        if (outputIndex < 0) {
            return null;
        }

        return this.codec.getOutputBuffers()[outputIndex];
    }

    public synchronized MediaFormat getOutputFormat() {
        return codec.getOutputFormat();
    }

    /**
     * Negative indices are ignored. Passing false returns the buffer to the codec without
     * rendering it.
     */
    public synchronized void releaseOutput(final int outputIndex) {
        if (outputIndex < 0) {
            return;
        }

        this.logDebug("releaseOutputBuffer: %d", outputIndex);
        this.codec.releaseOutputBuffer(outputIndex, false);
    }

    /**
     * Call repeatedly with eos set once input is finished. If sendEos cannot get an input buffer,
     * eosSent stays false and the next call tries again. The raw index is returned, so callers
     * must handle the negative INFO_* codes themselves; for an index of 0 or more they read the
     * data through getOutputBuffer and then call releaseOutput.
     */
    public synchronized int drainEncoder2(final MediaCodec.BufferInfo bufferInfo, final boolean eos) {
        this.logDebug("drainEncoder(%b)", eos);

        if (!this.eosSent) {
            if (eos) {
                this.eosSent = this.sendEos();
            }
        }

        final int outputBufferIndex = this.codec.dequeueOutputBuffer(bufferInfo, 1000L);

        if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // No output available yet
            this.logDebug("drainEncoder: try again...");
            if (eos) {
                this.logDebug("no output available, spinning to await EOS");
            }
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            this.logInfo("encoder output buffers changed");
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            this.logInfo("encoder output format changed: %s", codec.getOutputFormat());
        } else if (outputBufferIndex < 0) {
            // let's ignore it
            Log.w(tag, "unexpected result from encoder.dequeueOutputBuffer: " +
                    outputBufferIndex);
        }

        return outputBufferIndex;
    }

    /**
     * Queues a zero-length buffer with timestamp 0 and the END_OF_STREAM flag. Returns false when
     * no input buffer frees up within getInputBuffer's wait.
     */
    public boolean sendEos() {
        boolean result;

        final ByteBuffer inputBuffer = this.getInputBuffer();
        if (inputBuffer != null) {
            this.logDebug("sending EOS empty buffer to encoder");
            this.queueInput(0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

}
