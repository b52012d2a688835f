/*
 * Wraps a started MediaCodec decoder for one audio or video track behind an index-based buffer
 * API, and create picks the subclass from the format's MIME type. Each input or output call either
 * talks to the codec directly through the legacy buffer arrays, or routes index handling through a
 * PreviewDecoder delegate and fetches buffers by index; video wrappers built with production false
 * get that delegate. Callers dequeue an input buffer, fill it, then queue it, because
 * queueInputBuffer2 reuses the index that the preceding dequeue saved in pendingInputIndex. Static
 * counters track live video and audio decoders: construction increments them and release
 * decrements them.
 */
package app.playback;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CodecWrapper {
    public final String codecName;
    public final String mimeType;
    /**
     * When non-null, index dequeue, queue, flush and non-rendering release go through this object
     * instead of the codec.
     */
    public PreviewDecoder delegate;
    /**
     * Index saved by the last dequeueInputBuffer2 and consumed by queueInputBuffer2; it is
     * negative when no input buffer was available, and a second dequeue before queueing overwrites
     * it.
     */
    public int pendingInputIndex;

    public CodecWrapper(final String codecName, final String mimeType) {
        this.codecName = codecName;
        this.mimeType = mimeType;
    }

    /**
     * Empty body, so debug and verbose messages are discarded.
     */
    public final void logDebug(final String format, Object... args) {
    }

    public final void logVerbose(final String format, Object... args) {
    }


    /**
     * A null format, a format without KEY_MIME, or a MIME type that starts with neither video/ nor
     * audio/ throws InvalidParameterException. Only the video path receives the surface and the
     * software flag.
     */
    public static CodecWrapper create(MediaFormat format, Surface surface, String codecName, AtomicBoolean softwareDecoder, boolean production) throws IOException {
        if (format == null || !format.containsKey(MediaFormat.KEY_MIME)) {
            throw new InvalidParameterException("It's not A/V format: " + format);
        }
        final String type = format.getString(MediaFormat.KEY_MIME);
        if (type.startsWith("video/")) {
            return new VideoCodec(format, codecName, type, surface, softwareDecoder, production);
        }
        if (type.startsWith("audio/")) {
            return new AudioCodec(format, codecName, type, production);
        }
        throw new InvalidParameterException("It's not A/V format: " + format);
    }

    /**
     * An IllegalStateException from the codec or the delegate is logged and reported as false
     * instead of propagating.
     */
    public synchronized boolean flush2() {
        try {
            logDebug("flush");
            if (delegate == null) {
                getCodec().flush();
            } else {
                delegate.flush(getCodec());
            }
            return true;
        } catch (IllegalStateException e) {
            Log.w(getClass().getSimpleName(), "flush: error...", e);
            return false;
        } finally {
            logDebug("flush END ");
        }
    }

    public abstract MediaCodec getCodec();

    /**
     * Stores the index before fetching the buffer so the matching queue call can use it. A
     * negative index, such as INFO_TRY_AGAIN_LATER after timeoutUs, yields null, and any Throwable
     * is logged and also yields null, so null just means there is no input buffer to fill now.
     */
    public synchronized ByteBuffer dequeueInputBuffer2(long timeoutUs) {
        try {
            int index;
            if (delegate == null) {
                index = getCodec().dequeueInputBuffer(timeoutUs);
            } else {
                index = delegate.dequeueInputIndex(timeoutUs);
            }
            pendingInputIndex = index;
            logVerbose("dequeueInputBuffer: index: %d", pendingInputIndex);
            final ByteBuffer buffer;
            if (pendingInputIndex < 0) {
                buffer = null;
            } else if (delegate == null) {
                // Without a delegate the buffer comes from the legacy array; with one it is
                // fetched by index.
                buffer = getCodec().getInputBuffers()[pendingInputIndex];
            } else {
                buffer = getCodec().getInputBuffer(pendingInputIndex);
            }
            return buffer;
        } catch (Throwable ignored) {
            Log.w(getClass().getSimpleName(), "dequeueInputBuffer: error...", ignored);
            return null;
        }
    }

    /**
     * Queues from offset 0 at the saved index, so the caller must have written size bytes from the
     * buffer's start after a successful dequeueInputBuffer2. Exceptions are not caught here.
     */
    public synchronized void queueInputBuffer2(int size, long presentationTimeUs, int flags) {
        logVerbose("queueInputBuffer: index: %d", pendingInputIndex);
        if (delegate == null) {
            getCodec().queueInputBuffer(pendingInputIndex, 0, size, presentationTimeUs, flags);
        } else {
            delegate.queueInput(getCodec(), pendingInputIndex, size, presentationTimeUs, flags);
        }
    }

    /**
     * Returns the raw index, which may be one of the negative INFO_ constants that callers must
     * handle; the switch only logs. Buffer metadata is written into info by the codec or delegate.
     */
    public synchronized int dequeueOutputBuffer2(MediaCodec.BufferInfo info, long timeoutUs) {
        try {
            int index;
            if (delegate == null) {
                index = getCodec().dequeueOutputBuffer(info, timeoutUs);
            } else {
                index = delegate.dequeueOutput(info, timeoutUs);
            }
            switch (index) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    logVerbose("dequeueOutputBuffer: index: %d INFO_OUTPUT_BUFFERS_CHANGED", index);
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    logVerbose("dequeueOutputBuffer: index: %d INFO_OUTPUT_FORMAT_CHANGED", index);
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    logVerbose("dequeueOutputBuffer: index: %d INFO_TRY_AGAIN_LATER", index);
                    break;
                default:
                    logVerbose("dequeueOutputBuffer: index: %d", index);
                    break;
            }
            return index;
        } catch (IllegalStateException ignored) {
            // Unlike the input path, state errors reach the caller.
            throw ignored;
        }
    }


    /**
     * Follows the same legacy-array or by-index split as the input side. Negative indices, which
     * are the INFO_ codes, and a null buffer both return null.
     */
    public synchronized ByteBuffer getOutputBuffer2(int index) {
        if (index < 0) {
            logVerbose("getOutputBuffer: index out of bounds: %d", index);
            return null;
        }
        final ByteBuffer buffer;
        if (delegate == null) {
            buffer = getCodec().getOutputBuffers()[index];
        } else {
            buffer = getCodec().getOutputBuffer(index);
        }
        if (buffer == null) {
            logVerbose("getOutputBuffer: null");
            return null;
        }
        logVerbose("getOutputBuffer: mOutputBuffers[%d].capacity: %d", index, buffer.capacity());
        return buffer;
    }

    /**
     * Not synchronized and bypasses the delegate; the codec is asked directly.
     */
    public Image getOutputImage2(int index) {
        return index < 0 ? null : getCodec().getOutputImage(index);
    }

    /**
     * The delegate's format wins when it has one; otherwise the codec's own output format is used.
     */
    public synchronized MediaFormat getOutputFormat2() {
        if (delegate != null && delegate.getOutputFormat() != null) {
            return delegate.getOutputFormat();
        }
        return getCodec().getOutputFormat();
    }

    /**
     * A rendering release always goes straight to the codec so the frame reaches the configured
     * surface. Only a non-rendering release is handed to the delegate. Negative indices are
     * ignored.
     */
    public synchronized void releaseOutputBufferRender(int index, boolean render) {
        if (index < 0) {
            logVerbose("releaseOutputBuffer: index out of bounds: %d", index);
            return;
        }
        logVerbose("releaseOutputBuffer: index: %d, doRender %b", index, render);
        if (delegate == null || render) {
            getCodec().releaseOutputBuffer(index, render);
        } else {
            delegate.releaseOutput(getCodec(), index);
        }
        logVerbose("releaseOutputBuffer: index: %d, doRender %b, END", index, render);
    }

    public synchronized void releaseOutputBuffer2(int index) {
        releaseOutputBufferRender(index, false);
    }


    /**
     * The delegate is released before the codec. Subclasses override this to adjust their live
     * counters after it runs.
     */
    public synchronized void release() {
        logDebug("release");
        if (delegate != null) {
            delegate.release();
        }
        stopAndRelease(getCodec());
        logDebug("release END");
    }

    /**
     * Swallows IllegalStateException so that a codec in a state where stop is not allowed can
     * still be released.
     */
    public static void stopQuietly(MediaCodec mediaCodec) {
        try {
            mediaCodec.stop();
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Used both on normal release and when creation fails after the codec exists. Each step
     * tolerates IllegalStateException.
     */
    public static void stopAndRelease(MediaCodec mediaCodec) {
        stopQuietly(mediaCodec);
        try {
            mediaCodec.release();
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * A failed construction releases the PreviewDecoder it created and rethrows. A successful one
     * is counted as hardware or software in the static counters.
     */
    public static class VideoCodec extends CodecWrapper {
        public static final AtomicInteger mCountSoftware = new AtomicInteger(0); //  for total used
        public static final AtomicInteger mCountHardware = new AtomicInteger(0); //  for total used
        /**
         * High-water mark of mCountHardware. The check-and-set runs under this object's monitor,
         * so two concurrent increments cannot leave a lower maximum.
         */
        public static final AtomicInteger mCountMaximum = new AtomicInteger(0); //  for maximum limit
        public static boolean mDebug = false;
        public final MediaCodec codec;
        public final boolean hardwareDecoder; // true for Hardware or false for Software

        public VideoCodec(final MediaFormat format, final String codecName, final String mimeType,
                          final Surface surface, final AtomicBoolean softwareDecoder, boolean production) throws IOException {
            super(codecName, mimeType);
            // Preview instances get a delegate. tryConfigure attaches it to the codec and uses it
            // to decide whether to request low latency.
            if (!production) {
                delegate = new PreviewDecoder();
            }
            try {
                codec = createCodec(
                        format,
                        mimeType,
                        surface,
                        isSoftware(format, softwareDecoder, production),
                        production,
                        delegate);
            } catch (IOException ex) {
                // The delegate was made before the codec, so it is released here to leave nothing
                // behind.
                if (delegate != null) {
                    delegate.release();
                }
                throw ex;
            }
            // The counter category comes from the flag's value at this point, not from the created
            // codec.
            hardwareDecoder = !softwareDecoder.get();
            updateCounters();
            Log.i(getClass().getSimpleName(), " > " + this.codecName + " [" + this.mimeType +
                    "]: SW[" + softwareDecoder.get() + "]");
        }

        /**
         * In software mode the codec is configured without an output surface. Each failure appends
         * to hint, so the final IOException carries the reasons plus the hardware/maximum and
         * software counts. A codec whose name matches either listed name is stopped, released and
         * treated as a failure.
         */
        public static MediaCodec createCodec(final MediaFormat format, final String mimeType,
                                             final Surface surface, final boolean software,
                                             boolean production,
                                             PreviewDecoder previewDecoder) throws IOException {
            final StringBuilder hint = new StringBuilder();
            MediaCodec codec2 = null;
            final Surface outputSurface = software ? null : surface;
            MediaCodec codec1 = null;
            try {
                codec1 = tryConfigure(hint, format, mimeType, outputSurface, previewDecoder);
                if (codec1 != null) {
                    final String codecName = codec1.getName();
                    hint.append(" c1:").append(codecName);
                    // the software h264 decoders are not kept
                    boolean shouldRelease = codecName.equalsIgnoreCase("OMX.google.h264.decoder") ||
                            codecName.equalsIgnoreCase("OMX.ffmpeg.h264.decoder");

                    if (shouldRelease) {
                        stopAndRelease(codec1);
                    } else {
                        codec2 = codec1;
                    }
                }
            } catch (Throwable e) {
                hint.append(", eT:").append(e.getLocalizedMessage());
                // For argument errors the hint also records the surface's validity and the full
                // format.
                if (e instanceof IllegalArgumentException) {
                    if (surface != null) {
                        hint.append(", surface:").append(surface.isValid());
                    }
                    hint.append(", format:").append(format);
                }
                if (codec1 != null) {
                    codec1.release();
                }
            }
            // Null both when tryConfigure returned null and when a listed decoder was discarded;
            // either way the caller gets an IOException, never null.
            if (codec2 == null) {
                throw new IOException("Cannot create and configure MediaCodec for video" +
                        ", format:" + format +
                        ", hint:" + hint +
                        ", sw:" + software +
                        ", production:" + production +
                        ", " + mCountHardware.get() + "/" + mCountMaximum.get() +
                        ", " + mCountSoftware.get());
            }
            return codec2;
        }

        /**
         * For preview use on API 30 and above, when the codec reports FEATURE_LowLatency,
         * KEY_LOW_LATENCY is set to 1 on the caller's own format object, which is modified in
         * place. The delegate is attached before configure and start. Any exception is appended to
         * hint as eS, the codec is stopped and released, and null is returned instead of throwing.
         */
        public static MediaCodec tryConfigure(StringBuilder hint,
                                              MediaFormat format, String mimeType,
                                              Surface surface,
                                              PreviewDecoder previewDecoder) {
            MediaCodec codec1 = null;
            try {
                codec1 = MediaCodec.createDecoderByType(mimeType);
                if (previewDecoder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    final MediaCodecInfo info = codec1.getCodecInfo();
                    MediaCodecInfo.CodecCapabilities cs = info.getCapabilitiesForType(mimeType);
                    if (cs.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)) {
                        format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
                    }
                }
                if (previewDecoder != null) {
                    previewDecoder.attachCodec(codec1);
                }
                codec1.configure(format, surface, null, 0);
                codec1.start();
            } catch (Exception ignored) {
                hint.append(", eS:").append(ignored.getLocalizedMessage());
                if (codec1 != null) {
                    stopAndRelease(codec1);
                    codec1 = null;
                }
            }
            return codec1;
        }

        /**
         * Returns the caller's flag as is; format and production do not change the result.
         */
        public static boolean isSoftware(final MediaFormat format, final AtomicBoolean software, boolean production) {
            return software.get();
        }

        /**
         * Example: with 2 hardware decoders live and a maximum of 2, a third one makes both 3.
         * Releasing one later drops the live count to 2 but leaves the maximum at 3.
         */
        private void updateCounters() {
            if (hardwareDecoder) {
                int max = mCountHardware.incrementAndGet();
                synchronized (mCountMaximum) {
                    if (max > mCountMaximum.get()) {
                        mCountMaximum.set(max);
                    }
                }
            } else {
                mCountSoftware.incrementAndGet();
            }
        }

        @Override
        public synchronized MediaCodec getCodec() {
            return codec;
        }

        /**
         * Decrements the counter that updateCounters incremented, chosen by the same
         * hardwareDecoder value, after the codec and delegate are released.
         */
        @Override
        public synchronized void release() {
            super.release();
            if (hardwareDecoder) {
                mCountHardware.decrementAndGet();
            } else {
                mCountSoftware.decrementAndGet();
            }
        }

    }

    /**
     * Audio decoders never have a delegate or a surface. mCount rises after a successful
     * construction and falls in release.
     */
    public static class AudioCodec extends CodecWrapper {
        public final MediaCodec codec;
        public static final AtomicInteger mCount = new AtomicInteger(0);

        public AudioCodec(MediaFormat format, final String codecName, final String mimeType, boolean production) throws IOException {
            super(codecName, mimeType);
            codec = createCodec(format, mimeType, production);
            incrementCount();
        }

        /**
         * Any Throwable during create, configure or start is folded into hint, for example the
         * codec name followed by ", e:" and the message. The partly built codec is stopped and
         * released, and IOException is thrown, so this never returns null.
         */
        public static MediaCodec createCodec(MediaFormat format, String mimeType, boolean production) throws IOException {
            String hint = "";
            MediaCodec codec1 = null;
            try {
                codec1 = MediaCodec.createDecoderByType(mimeType);
                hint = codec1.getName();
                codec1.configure(format, null, null, 0);
                codec1.start();
            } catch (Throwable ignored) {
                hint += ", e:" + ignored.getLocalizedMessage();
                if (ignored instanceof IllegalArgumentException) {
                    hint += ", format:" + format;
                }
                if (codec1 != null) {
                    stopAndRelease(codec1);
                    codec1 = null;
                }
            }
            if (codec1 != null) {
                return codec1;
            }
            throw new IOException("Cannot create and configure MediaCodec for audio" +
                    ", hint:" + hint +
                    ", production:" + production +
                    ", " + mCount.get());
        }

        public final void incrementCount() {
            mCount.incrementAndGet();
        }

        @Override
        public synchronized MediaCodec getCodec() {
            return codec;
        }

        @Override
        public synchronized void release() {
            // The codec is stopped and released before the count drops.
            super.release();
            mCount.decrementAndGet();
        }

    }

}
