/*
 * A Cut that also carries an optional blending Effect, null by default, which toString appends
 * after the timeline and media ranges.
 */
package app.media.timeline;

public class BlendingCut
    extends Cut
{
    public Effect blending = null;

    public Effect getBlending()
    {
        return blending;
    }

    public void setBlending(Effect blending)
    {
        this.blending = blending;
    }

    public String toString()
    {
        return "[CutPInP " + hashCode() + ", mMedia=" + media + ", " + "TimelineTime " + timelineStart + " ~ " + timelineEnd + ", " + "MediaTime " + mediaStart + " ~ " + mediaEnd + ", " + "BlendingEffect " + blending + "]";
    }
}
