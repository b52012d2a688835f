/*
 * Wraps a timeline unit built from a media item; the holder keeps only the unit.
 */
package com.renvivel.ycvbeauty.eventchannel;

import com.renvivel.ycvbeauty.media.store.MediaInfo;
import com.renvivel.ycvbeauty.movie.gson.TimelineUnit;
import com.renvivel.ycvbeauty.movie.gson.TimelineVideoClip;

public final class TimelineUnitHolder
{
    public final TimelineUnit timelineUnit;

    private TimelineUnitHolder(MediaInfo unitGroupHeader, TimelineUnit timelineUnit, int mode)
    {
        this.timelineUnit = timelineUnit;
    }

    public static TimelineUnitHolder of(MediaInfo unitGroupHeader)
    {
        // Multiplying by 1.0f forces float division: 1920 by 1080 gives about 1.78, where int
        // division would give 1. A height of 0 yields infinity or NaN, not an exception.
        final float aspectRatio = unitGroupHeader.getWidth() * 1.0f / unitGroupHeader.getHeight();
        return of(unitGroupHeader, aspectRatio);
    }

    public static TimelineUnitHolder of(MediaInfo unitGroupHeader, float aspectRatio)
    {
        final long mediaId = unitGroupHeader.getId();
        // The factory builds the unit with its time set to 0, and the cast below assumes its clip
        // is a TimelineVideoClip.
        TimelineUnit timelineUnit = TimelineUnitFactory.createUnit(0L, unitGroupHeader);
        TimelineVideoClip timelineClip = (TimelineVideoClip) timelineUnit.getTimelineClip();
        return new TimelineUnitHolder(unitGroupHeader, timelineUnit, 1);
    }
}
