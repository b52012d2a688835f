/*
 * Maps between byte positions and times in an MP3 stream using the Xing table of contents, whose
 * 100 entries give the position, in 256ths of dataSize, at each percent of the duration.
 * getSeekPoints goes from a time to a byte position by interpolating between neighbouring entries,
 * and getTimeUs does the reverse. Without a table the stream is not seekable: getSeekPoints
 * returns the first frame and getTimeUs returns 0.
 */
package app.seek;

import app.extractor.LayerPlan;
import app.extractor.LayerResource;
import app.util.AssetPathResolver;
import app.util.SlotRef;

public final class XingSeekMap implements Equality {
    public final int bitrate;
    public final long dataEnd;
    public final long dataStart;
    public final long durationUs;
    public final long dataSize;
    public final long[] tableOfContents;
    public final int headerLength;

    public XingSeekMap(long dataStart, int frameSize, long durationUs, int bitrate, long xingDataSize, long[] tableOfContents) {
        this.dataStart = dataStart;
        this.headerLength = frameSize;
        this.durationUs = durationUs;
        this.bitrate = bitrate;
        this.dataSize = xingDataSize;
        this.tableOfContents = tableOfContents;
        // dataEnd is -1 when the data size is unknown.
        this.dataEnd = xingDataSize != -1L ? dataStart + xingDataSize : -1L;
    }

    public static XingSeekMap create(XingInfo xingInfo, long position) {
        long durationUs = xingInfo.getDurationUs();
        // No seek map without a duration, i.e. when the frame count is missing or zero.
        if (durationUs == -9223372036854775807L) {
            return null;
        }
        return new XingSeekMap(position, xingInfo.format.frameSize, durationUs, xingInfo.format.bitrate, xingInfo.dataSize, xingInfo.tableOfContents);
    }

    @Override
    public long getTimeUs(long value) {
        long diffBytes = value - this.dataStart;
        // Positions inside the header frame map to time 0.
        if (!isSeekable() || diffBytes <= this.headerLength) {
            return 0L;
        }
        long[] tableOfContents = (long[]) AssetPathResolver.checkNotNull(this.tableOfContents);
        // The position scaled to 0..256 of the data size, the table's units; e.g. a quarter of the
        // way in gives 64.
        double bytePercent = (diffBytes * 256.0) / this.dataSize;
        int entryIndex = SlotRef.binarySearchFloor(tableOfContents, (long) bytePercent, true, true);
        // The time is interpolated linearly between this entry's time and the next entry's time,
        // by where the position falls between their table values.
        long entryStartTimeUs = getTimeForEntry(entryIndex);
        long nextEntryTimeUs = getTimeForEntry(entryIndex + 1);
        long countSegmentStartPosition = tableOfContents[entryIndex];
        // After the last entry the segment runs to 256, the end of the data.
        long countSegmentEndPosition = entryIndex == 99 ? 256L : tableOfContents[entryIndex + 1];
        // Equal neighbouring entries give an offset of 0 instead of dividing by zero.
        double offsetPercentInCurrentSegment = countSegmentStartPosition == countSegmentEndPosition ? 0.0d : (bytePercent - countSegmentStartPosition) / (countSegmentEndPosition - countSegmentStartPosition);
        return entryStartTimeUs + Math.round(offsetPercentInCurrentSegment * (nextEntryTimeUs - entryStartTimeUs));
    }

    @Override
    public long getEndPosition() {
        return this.dataEnd;
    }

    @Override
    public boolean isSeekable() {
        return this.tableOfContents != null;
    }

    public final long getTimeForEntry(int i) {
        // Entry i marks i percent of the duration.
        return (this.durationUs * i) / 100L;
    }


    @Override
    public LayerResource.SeekPoints getSeekPoints(long timeUs) {
        if (!isSeekable()) {
            // An unseekable stream always restarts at the first frame, at time 0.
            return new LayerResource.SeekPoints(new LayerPlan(0L, this.dataStart + headerLength));
        }
        timeUs = SlotRef.constrainValue(timeUs, 0L, this.durationUs);
        // d is the percent of the duration; e.g. 37.5 with table[37] = 90 and table[38] = 100
        // gives 90 + 0.5 × 10 = 95, i.e. 95/256 of the data size.
        double d = (timeUs * 100.0d) / this.durationUs;
        double d2 = 0.0d;
        if (!(d <= 0.0d)) {
            if (d >= 100.0d) {
                d2 = 256.0d;
            } else {
                int floor = (int) d;
                long[] table = (long[]) AssetPathResolver.checkNotNull(this.tableOfContents);
                double d3 = table[floor];
                d2 = d3 + ((d - floor) * ((floor == 99 ? 256.0d : table[floor + 1]) - d3));
            }
        }
        return new LayerResource.SeekPoints(new LayerPlan(timeUs,
                this.dataStart + SlotRef.constrainValue(Math.round((d2 / 256.0d) * this.dataSize), (long) headerLength, this.dataSize - 1)));
    }

    @Override
    public long getDurationUs() {
        return this.durationUs;
    }

    @Override
    public long getFirstFramePosition() {
        return this.dataStart + headerLength;
    }

    @Override
    public int getBitrate() {
        return this.bitrate;
    }

}
