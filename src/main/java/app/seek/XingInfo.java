/*
 * Reads the fields of a Xing/Info header that follows an MP3 frame header. A flags word says which
 * of frame count, data size, a 100-entry table of contents and a quality field come next, in that
 * order, and an optional later block holds encoder delay and padding. Absent values are stored as
 * -1, or as null for the table. getDurationUs turns the frame count into a duration.
 */
package app.seek;

import app.extractor.TrackFormat;
import app.util.ParsableByteArray;
import app.util.SlotRef;

public final class XingInfo {
    public final TrackFormat.Format format;
    public final long dataSize;
    public final long[] tableOfContents;
    public final int encoderDelay;
    public final int encoderPadding;
    public final long frameCount;

    public XingInfo(TrackFormat.Format metadata, long frameCount, long dataSize, long[] tableOfContents, int encoderDelay, int encoderPadding) {
        this.format = new TrackFormat.Format(metadata);
        this.frameCount = frameCount;
        this.dataSize = dataSize;
        this.tableOfContents = tableOfContents;
        this.encoderDelay = encoderDelay;
        this.encoderPadding = encoderPadding;
    }

    public long getDurationUs() {
        if (this.frameCount == -1L || this.frameCount == 0L) {
            // Unknown or zero frame counts return Long.MIN_VALUE + 1, the value XingSeekMap.create
            // tests for.
            return -9223372036854775807L;
        }
        // Index of the last sample; e.g. 100 frames of 1 152 samples gives 115 199, which is then
        // scaled by the sample rate.
        long lastFrameSample = this.frameCount * this.format.samplesPerFrame - 1L;
        return SlotRef.scaleLargeTimestamp(lastFrameSample, this.format.sampleRate);
    }

    public static XingInfo parse(TrackFormat.Format metadata, ParsableByteArray header) {
        long frameCount;
        long dataSize;
        long[] offsets;
        int flags = header.readInt();
        // frame count present
        if ((flags & 1) != 0) {
            frameCount = header.readUnsignedIntToInt();
        } else {
            frameCount = -1;
        }
        // data size present
        if ((flags & 2) != 0) {
            dataSize = header.readUnsignedInt();
        } else {
            dataSize = -1;
        }
        // table of contents present
        if ((flags & 4) == 4) {
            // Each byte from 0 to 255 gives the data position, in 256ths of the data size, at one
            // percent of the duration.
            offsets = new long[100];
            for (int i = 0; i < 100; i++) {
                offsets[i] = header.readUnsignedByte();
            }
        } else {
            offsets = null;
        }
        // quality indicator present
        if ((flags & 8) != 0) {
            header.skipBytes(4);
        }
        int encoderDelay;
        int encoderPadding;
        // After 21 skipped bytes, three bytes hold delay and padding; e.g. 0x240A50 gives delay
        // 576 and padding 2640.
        if (header.bytesLeft() >= 24) {
            header.skipBytes(21);
            // 12 bits of encoder delay followed by 12 bits of encoder padding
            int delaysAndPadding = header.readUnsignedInt24();
            encoderPadding = delaysAndPadding & 0xfff;
            encoderDelay = (0xfff000 & delaysAndPadding) >> 12;
        } else {
            encoderDelay = -1;
            encoderPadding = -1;
        }
        return new XingInfo(metadata, frameCount, dataSize, offsets, encoderDelay, encoderPadding);
    }

}
