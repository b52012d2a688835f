/*
 * A writable byte channel whose typed write methods each return a BufferSink, so writes can be
 * chained; buffer exposes a FaceConfig.
 */
package io.buffer;

import java.nio.channels.WritableByteChannel;

public interface BufferSink extends MaskTexture, WritableByteChannel {
    BufferSink emit();

    BufferSink emitCompleteSegments();

    @Override
    void flush();

    FaceConfig buffer();

    BufferSink writeBytes(byte[] source);

    BufferSink writeBytesRange(byte[] source, int offset, int byteCount);

    /**
     * Unlike the other writes, it returns a long instead of a sink.
     */
    long writeAll(MatchingRecognizer source);

    BufferSink writeByte(int value);

    BufferSink writeByteString(ByteString byteString);

    BufferSink writeDecimalLong(long value);

    BufferSink writeInt(int value);

    BufferSink writeLong(long value);

    BufferSink writeShort(int value);

    BufferSink writeUtf8(String text);
}
