/*
 * Groups two tracks with lists of transitions and effects for one layer. The setters store the
 * given references as they are, so a caller that later changes a passed list also changes what
 * this layer returns.
 */
package app.media.timeline;

import java.util.List;

public class Layer
{
    public List effects;
    public List transitions;
    public Track track1;
    public Track track2;

    public List getEffects()
    {
        return effects;
    }

    public Track getTrack1()
    {
        return track1;
    }

    public Track getTrack2()
    {
        return track2;
    }

    public List getTransitions()
    {
        return transitions;
    }

    public void setEffects(List effects)
    {
        this.effects = effects;
    }

    public void setTrack1(Track track)
    {
        track1 = track;
    }

    public void setTrack2(Track track)
    {
        track2 = track;
    }

    public void setTransitions(List transitions)
    {
        this.transitions = transitions;
    }

    public String toString()
    {
        return "Layer " + "[mTrack1=" + track1 + ", " + "mTrack2=" + track2 + ", " + "mTransitionList=" + transitions + ", " + "mEffectList=" + effects + "]";
    }
}
