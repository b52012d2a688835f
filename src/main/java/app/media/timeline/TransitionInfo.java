package app.media.timeline;

import cesar.params.FloatParam;

import java.util.List;

/**
 * Describes a transition over a start to end time span, holding one effect object plus a separate
 * list reached through getEffects and setEffects.
 */
public class TransitionInfo
{
    public long startTime;
    public long endTime;
    public List transitionList;
    public cesar.params.Effect transition;

    public List getEffects()
    {
        return transitionList;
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

    /**
     * True only for a non-null effect whose ID is "0" and whose name is "NoTransition"; null gives
     * false.
     */
    public static boolean isNoTransition(cesar.params.Effect transition)
    {
        return transition != null && "0".equals(transition.getID()) && "NoTransition".equals(transition.getName());
    }

    /**
     * Does nothing when there is no transition or it lacks the percentage parameter. Otherwise it
     * sets offset to start, range to end minus start, and keyframes (0, start) and (1, end); for
     * example start 0.2 and end 0.8 give offset 0.2 and range 0.6.
     */
    public void updatePercentage(float start, float end)
    {
        if (transition == null) {
            return;
        }
        // The cast throws ClassCastException if the parameter under this key is not a FloatParam.
        FloatParam percentage = (FloatParam)transition.getParameter("IDS_Tr_Param_Percentage_Name");
        if (percentage != null) {
            percentage.setOffset(start);
            percentage.setRange(end - start);
            percentage.addKeyframe(0f, start);
            percentage.addKeyframe(1f, end);
        }
    }

    public void setEffects(List effects)
    {
        transitionList = effects;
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
        return "[Transition " + hashCode() + ", " + (transition == null ? "No Effect" : transition.getName()) + ", " + "TimelineTime " + startTime + " ~ " + endTime + "]";
    }
}
