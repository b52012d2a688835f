/*
 * A readable byte channel with typed reads of bytes, numbers, byte strings and UTF-8 text, plus
 * exhausted, require, rangeEquals and indexOf checks.
 */
package io.buffer;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;

public interface BufferSource extends MatchingRecognizer, ReadableByteChannel {
    boolean exhausted();

    FaceConfig buffer();

    byte[] readByteArray(long byteCount) throws EOFException;

    byte readByte() throws EOFException;

    ByteString readByteString(long byteCount) throws EOFException;

    long readDecimalLong() throws EOFException;

    int readInt() throws EOFException;

    int readIntLe() throws EOFException;

    long readLong() throws EOFException;

    long readLongLe() throws EOFException;

    short readShort() throws EOFException;

    short readShortLe() throws EOFException;

    /**
     * readUtf8, readUtf8Line, rangeEquals and skip declare no EOFException, unlike most reads.
     */
    String readUtf8(long byteCount);

    String readUtf8Line();

    void readFully(byte[] sink) throws EOFException;

    void readTo(FaceConfig faceConfig, long byteCount) throws EOFException;

    void require(long byteCount) throws EOFException;

    boolean rangeEquals(long offset, ByteString byteString);

    void skip(long byteCount);

    InputStream inputStream();

    long indexOf(byte b);
}
