/*
 * Segment item placing a cut on the timeline between timelineStart and timelineEnd, together with
 * the effects that apply to it there. A null effect list becomes an empty one, so getEffects never
 * returns null.
 */
package app.media.timeline;

import java.util.Collections;
import java.util.List;

public class SegmentCut implements SegmentItem {

    public final Cut    cut;
    public final long      timelineStart;
    public final long      timelineEnd;
    public final List   effects;

    /**
     * TimelineBuilder passes the segment's begin and end times here, not the cut's own timeline
     * range.
     */
    public SegmentCut(final Cut cut, final long timelineTime, final long timelineEnd, final List entities) {
        this.cut            = cut;
        this.timelineStart   = timelineTime;
        this.timelineEnd    = timelineEnd;
        this.effects    = entities == null ? Collections.emptyList() : entities;
    }

    public Cut getCut() {
        return cut;
    }

    public List getEffects() {
        return effects;
    }

    public long getTimelineEnd() {
        return timelineEnd;
    }

    public long getTimelineStart() {
        return timelineStart;
    }

    @Override
    public String toString() {
        return "[SegmentCut " + hashCode() + ", cut " + cut + ", TimelineTime " + timelineStart + " ~ " + timelineEnd + "]";
    }

}
