/*
 * Holds PCM bytes in a ByteBuffer that exposes its backing array, with its own write cursor
 * (position) and end (limit) kept apart from the ByteBuffer's cursor. Callers append or fill bytes
 * at the cursor, move the cursor with advance or setPosition, and read the backing array directly
 * through getArray and getWritePosition. allocate replaces the storage and resets the cursor, so
 * bytes written before it are dropped.
 */
package app.audio;

import java.nio.ByteBuffer;

public class AudioBuffer {

    public ByteBuffer buffer = null;
    public int position = 0;
    public int limit = 0;
    public int flags = 0;
    public long timeUs = 0;
    public boolean isEndOfStream = false;
    public boolean isDecodeOnly = false;

    public AudioBuffer() {
    }

    public AudioBuffer(int size) {
        // allocate up front so the buffer is never null
        allocate(size);
    }

    /**
     * Swaps in a new buffer rather than growing the old one; limit becomes newLength and position
     * returns to zero.
     */
    public void allocate(int newLength) {
        final ByteBuffer direct = ByteBuffer.allocateDirect(newLength);
        // ART backs direct buffers with an array; a host JVM does not, and array() is used below.
        this.buffer = direct.hasArray() ? direct : ByteBuffer.allocate(newLength);
        position = 0;
        limit = newLength;
    }

    /**
     * Reads from the source's cursor onward without moving the source's cursor.
     */
    public void appendFrom(AudioBuffer srcBuffer, int size) {
        final byte[] src = srcBuffer.getArray();
        final int offset = srcBuffer.getWritePosition();
        append(src, offset, size);
    }

    public void append(byte[] src, int srcOffset, int size) {
        // size, srcOffset cannot be over srcSize
        if (size > src.length - srcOffset) {
            throw new IllegalArgumentException(
                    "Size " + size + " exceeded over " + (src.length - srcOffset));
        }

        if (srcOffset < 0 || srcOffset > src.length) {
            throw new ArrayIndexOutOfBoundsException(
                    "Unexpected value of " + srcOffset + "/" + src.length);
        }

        // When the free space is smaller than size, a fresh buffer of exactly size bytes replaces
        // the old one and the copy lands at index zero; e.g. position 90, limit 100, size 20
        // reallocates to 20 bytes and drops the earlier content.
        if (buffer == null || limit - position < size) {
            allocate(size);
        }

        final byte[] dest = buffer.array();
        // arrayOffset is added because the backing array need not start at index zero of the
        // buffer.
        final int destOffset = buffer.arrayOffset() + position;
        System.arraycopy(src, srcOffset, dest, destOffset, size);
        position += size;
    }

    /**
     * Writes value into every byte from the cursor to limit and leaves the cursor at limit.
     */
    public void fill(byte value) {
        final byte[] dest = buffer.array();
        final int fillSize = limit - position;
        final int destOffset = getWritePosition();

        for (int i = 0; i < fillSize; i++) {
            dest[destOffset + i] = value;
        }

        position += fillSize;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getCapacity() {
        return limit;
    }

    /**
     * An index into the backing array, not into the ByteBuffer, since arrayOffset is included.
     */
    public int getWritePosition() {
        return buffer.arrayOffset() + position;
    }

    public final byte[] getArray() {
        if (buffer != null) {
            return buffer.array();
        } else {
            return null;
        }
    }

    public int remaining() {
        return limit - position;
    }

    /**
     * Neither this nor setPosition is checked against limit, so remaining() can go negative.
     */
    public void advance(int offset) {
        position += offset;
    }

    public void setPosition(int newPosition) {
        this.position = newPosition;
    }

}
