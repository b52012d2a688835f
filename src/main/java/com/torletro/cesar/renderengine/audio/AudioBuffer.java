/*
 * Byte storage for PCM audio with a logical write cursor. write copies bytes at the cursor and
 * advances it, and remaining is capacity minus cursor. When a write doesn't fit, the storage is
 * replaced by one of exactly the write size. setPosition and advance move the cursor without range
 * checks, so callers keep it within 0..capacity. The public ready, sampleOffset, timeUs and
 * endOfStream fields carry metadata that this class stores but never reads.
 */
package com.torletro.cesar.renderengine.audio;

import java.nio.ByteBuffer;

public class AudioBuffer
{
    private ByteBuffer buffer;
    private int capacity;
    private int position;
    public boolean ready;
    public int sampleOffset;
    public long timeUs;
    public boolean endOfStream;

    public AudioBuffer()
    {
        buffer = null;
        capacity = 0;
        position = 0;
        sampleOffset = 0;
        timeUs = 0L;
        endOfStream = false;
    }

    public AudioBuffer(int size)
    {
        buffer = null;
        capacity = 0;
        position = 0;
        sampleOffset = 0;
        timeUs = 0L;
        endOfStream = false;
        allocate(size);
    }

    public void advance(int count)
    {
        position += count;
    }

    public void allocate(int size)
    {
        // Storage from allocateDirect starts zero-filled, so unwritten regions read as zero bytes;
        // the renderer's silence padding relies on this.
        buffer = ByteBuffer.allocateDirect(size);
        position = 0;
        capacity = size;
    }

    public void append(AudioBuffer source, int size)
    {
        // Copies size bytes starting at the source's cursor, arrayOffset included; the source's
        // own cursor does not move.
        write(source.getArray(), source.getPosition(), size);
    }

    public void fill(byte value)
    {
        byte array[] = buffer.array();
        // Fills from the cursor up to capacity and leaves the cursor at capacity. For example,
        // capacity 100 and cursor 40 write 60 bytes.
        int count = capacity - position;
        int start = getPosition();
        for (int k = 0; k < count; k++)
        {
            array[start + k] = value;
        }
        position += count;
    }

    public final byte[] getArray()
    {
        if (null != buffer)
        {
            return buffer.array();
        } else
        {
            return null;
        }
    }

    public ByteBuffer getBuffer()
    {
        return buffer;
    }

    public int getCapacity()
    {
        return capacity;
    }

    public int getPosition()
    {
        // Returns an index into the backing array rather than the logical cursor, so pass it to
        // array copies but not back to setPosition.
        return buffer.arrayOffset() + position;
    }

    public int remaining()
    {
        return capacity - position;
    }

    public void setPosition(int newPosition)
    {
        position = newPosition;
    }

    public void write(byte data[], int offset, int size)
    {
        // Checks the source range first. A missing buffer, or one whose remaining space is below
        // size, is replaced by a fresh one of exactly size bytes, so earlier data is lost and
        // writing starts at 0.
        int available = data.length - offset;
        if (size > available)
        {
            throw new IllegalArgumentException((new StringBuilder()).append("Size ").append(size).append(" exceeded over ").append(available).toString());
        }
        if (offset < 0 || offset > data.length)
        {
            throw new ArrayIndexOutOfBoundsException((new StringBuilder()).append("Unexpected value of ").append(offset).append("/").append(data.length).toString());
        }
        if (null == buffer || capacity - position < size)
        {
            allocate(size);
        }
        System.arraycopy(data, offset, buffer.array(), position + buffer.arrayOffset(), size);
        position = size + position;
    }
}
