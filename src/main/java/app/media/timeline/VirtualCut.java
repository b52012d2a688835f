/*
 * A Cut tied to a single frame time, 0 by default; its toString shows the parent cut rather than
 * the media.
 */
package app.media.timeline;

public class VirtualCut
    extends Cut
{
    public long frameTime = 0L;

    public long getFrameTime()
    {
        return frameTime;
    }

    public void setFrameTime(long frameTime)
    {
        this.frameTime = frameTime;
    }

    public String toString()
    {
        return "[CutVirtual " + hashCode() + ", " + "TimelineTime " + timelineStart + " ~ " + timelineEnd + ", " + "FrameTime " + frameTime + ", " + "Parent cut " + parentCut + "]";
    }
}
