/*
 * One time slice of a built timeline, from startTime to endTime. Its mutable effects list is
 * filled by TimelineBuilder with the cut, transition and effect items active in that slice.
 */
package app.media.timeline;

import java.util.ArrayList;
import java.util.List;

public class Segment {

    public final long startTime;
    public final long endTime;
    public final List effects = new ArrayList();

    public Segment(final long startTime, final long endTime) {
        this.startTime  = startTime;
        this.endTime   = endTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public List getEffects() {
        return effects;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        return "[Segment " + hashCode() + ", time " + startTime + " ~ " + endTime + "]";
    }

}
