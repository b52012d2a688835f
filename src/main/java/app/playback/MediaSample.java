/*
 * Models one encoded sample, pairing MediaCodec.BufferInfo metadata with a track index. There are
 * three concrete forms: BufferSample, which holds a ByteBuffer reference plus optional bytes;
 * ByteSample, which holds a copied byte array; and EosSample, which has no info and no data.
 * Static factories choose the form, and createSample maps the VIDEO type to a wrapped buffer and
 * AUDIO to a copied one. End of stream is detected through the EOS flag in the BufferInfo.
 */
package app.playback;

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Track independent sample from an audio or video stream.
 *
 * @see MediaCodec
 */
public abstract class MediaSample {

    /**
     * A single shared BufferInfo is given to every sample that createEmpty builds, so it must not
     * be modified after the static block sets it.
     */
    public static final MediaCodec.BufferInfo eosInfo = new MediaCodec.BufferInfo();
    public static final MediaSample EOS = new EosSample();

    public final MediaCodec.BufferInfo bufferInfo;
    /**
     * The factories use -10 when they have no track index, and clearTrackIndex resets to the same
     * value.
     */
    public int trackIndex;

    /**
     * The info always has offset 0 and flags 0, with the size taken from the byte array. For
     * example, 512 bytes at 40000 µs give info (0, 512, 40000, 0), and a null array gives size 0.
     */
    public static BufferSample createFromBytes(final long timestamp, final byte[] encoded,
                                               final int flags, final int size) {
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        info.set(0, encoded == null ? 0 : encoded.length, timestamp, 0);

        final BufferSample result = new BufferSample(info, -10, null, flags, size);
        result.setBytes(encoded);

        return result;
    }

    public static ByteSample createCopiedSample(final MediaCodec.BufferInfo bufferInfo, final int trackIndex, final ByteBuffer buffer) {
        final byte[] bytes = copyBytes(buffer, bufferInfo);
        return new ByteSample(bufferInfo, trackIndex, bytes);
    }

    public static BufferSample wrapBuffer(final MediaCodec.BufferInfo bufferInfo, final int trackIndex,
                                          final ByteBuffer buffer, final int flags, final int size) {
        return new BufferSample(bufferInfo, trackIndex, buffer, flags, size);
    }

    /**
     * Copies bufferInfo.size bytes starting at the buffer's current position and advances that
     * position. The caller must position the buffer at the sample's offset; if fewer bytes remain,
     * BufferUnderflowException is thrown.
     */
    public static byte[] copyBytes(final ByteBuffer buffer, final MediaCodec.BufferInfo bufferInfo) {
        final byte[] data = new byte[bufferInfo.size];
        buffer.get(data, 0, data.length);
        return data;
    }

    public MediaSample(final MediaCodec.BufferInfo bufferInfo, final int trackIndex) {
        this.bufferInfo = bufferInfo;
        this.trackIndex = trackIndex;
    }

    public final int getTrackIndex() {
        return trackIndex;
    }

    public final void clearTrackIndex() {
        this.trackIndex = -10;
    }

    /**
     * Needs both a BufferInfo and the END_OF_STREAM bit in its flags, so a sample built with null
     * info always reports false.
     */
    public boolean isEndOfStream() {
        return this.hasInfo() && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }

    /**
     * The end-of-stream marker is flagged as a key frame and carries no buffer.
     */
    public static BufferSample createEndOfStream(final MediaCodec.BufferInfo bufferInfo, final int flags, final int size) {
        final BufferSample result = new BufferSample(bufferInfo, -10, null, flags, size);

        result.keyFrame = true;

        return result;
    }

    public abstract boolean hasBuffer();

    public final boolean hasInfo() {
        return bufferInfo != null;
    }

    /**
     * Both variants use the shared eosInfo, so the result reports isEndOfStream true and carries
     * no data.
     */
    public static MediaSample createEmpty(final MediaFactory.SampleType type) {
        MediaSample result;

        switch (type) {
            case VIDEO:
                result = new BufferSample(eosInfo, -10, null, -1, -1);
                break;
            case AUDIO:
                result = new ByteSample(eosInfo, -10, null);
                break;

            default:
                throw new IllegalArgumentException("Unsupported sample type: " + type);
        }

        return result;
    }

    /**
     * VIDEO samples keep a reference to the codec's ByteBuffer, which stays valid only until that
     * output buffer is released. AUDIO samples copy bufferInfo.size bytes out right away, so they
     * remain usable afterwards.
     */
    public static MediaSample createSample(final MediaFactory.SampleType type, final MediaCodec.BufferInfo bufferInfo,
                                           final int trackIndex, final ByteBuffer buffer, final int flags, final int size) {
        MediaSample result;

        switch (type) {
            case VIDEO:
                result = wrapBuffer(bufferInfo, trackIndex, buffer, flags, size);
                break;
            case AUDIO:
                result = createCopiedSample(bufferInfo, trackIndex, buffer);
                break;

            default:
                throw new IllegalArgumentException("Unsupported sample type: " + type);
        }

        return result;
    }

    public abstract void setBytes(byte[] bytes);

    static {
        // Marks the shared info as end of stream, with -1 for offset, size and presentation time.
        eosInfo.set(-1, -1, -1L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    public static class EosSample extends MediaSample {

        public EosSample() {
            super(null, -10);
        }

        @Override
        public boolean hasBuffer() {
            return false;
        }

        @Override
        public void setBytes(byte[] bytes) {
        }

    }

    public static class ByteSample extends MediaSample {
        public final byte[] bytes;
        public String label = null;

        public ByteSample(final MediaCodec.BufferInfo bufferInfo, final int trackIndex, final byte[] bytes) {
            super(bufferInfo, trackIndex);
            this.bytes = bytes;
        }

        public int getSize() {
            return bytes == null ? 0 : bytes.length;
        }

        @Override
        public boolean hasBuffer() {
            return bytes != null;
        }

        @Override
        public void setBytes(final byte[] bytes) {
        }
    }

    public static class BufferSample extends MediaSample {
        public final ByteBuffer buffer;
        public final int offset;
        public final int size;
        public byte[] bytes;
        public boolean keyFrame;

        public SampleStamp stamp;

        public BufferSample(final MediaCodec.BufferInfo bufferInfo, final int trackIndex, final ByteBuffer buffer,
                            final int flags, final int size) {
            super(bufferInfo, trackIndex);
            this.buffer = buffer;
            this.offset = flags;
            this.size = size;
        }

        @Override
        public boolean hasBuffer() {
            return buffer != null;
        }

        @Override
        public void setBytes(final byte[] bytes) {
            this.bytes = bytes;
        }
    }

    public static final class SampleStamp {

        public final long timestamp;
        public final AtomicBoolean released = new AtomicBoolean();

        public SampleStamp(final long timestamp) {
            this.timestamp = timestamp;
        }
    }
}
