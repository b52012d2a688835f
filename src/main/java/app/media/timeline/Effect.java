/*
 * A timed entry with start and end times that can hold a transition, an audio fade setting, or
 * both.
 */
package app.media.timeline;

import app.fade.FadeSettings;

public class Effect
{
    public long startTime;
    public long endTime;
    public cesar.params.Effect transition;
    public FadeSettings audioEffect;

    /**
     * Copies the times and asks each non-null part for its own copy, so the result shares neither
     * part with this effect; null parts stay null.
     */
    public Effect copy()
    {
        Effect copy = new Effect();
        copy.startTime = startTime;
        copy.endTime = endTime;
        if (transition != null) {
            copy.transition = transition.copy();
        }
        if (audioEffect != null) {
            copy.audioEffect = audioEffect.copy();
        }
        return copy;
    }

    public FadeSettings getAudioEffect()
    {
        return audioEffect;
    }

    public cesar.params.Effect getTransition()
    {
        return transition;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setAudioEffect(FadeSettings audioEffect)
    {
        this.audioEffect = audioEffect;
    }

    public void setTransition(cesar.params.Effect transition)
    {
        this.transition = transition;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public String toString()
    {
        // When an audio fade is set, it is printed in place of the transition name.
        if (audioEffect != null) {
            return "[Effect " + hashCode() + ", " + "audioEffect " + audioEffect + ", " + "TimelineTime " + startTime + " ~ " + endTime + "]";
        }
        return "[Effect " + hashCode() + ", " + (transition == null ? "No Effect" : transition.getName()) + ", " + "TimelineTime " + startTime + " ~ " + endTime + "]";
    }
}
