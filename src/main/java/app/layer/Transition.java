/*
 * A transition effect with a duration in microseconds, 4,000,000 by default. A copy calls copy on
 * the effect instead of sharing it.
 */
package app.layer;

import com.google.gson.annotations.SerializedName;
import cesar.params.Effect;

public class Transition implements Cloneable {

    public static final Transition DEFAULT = new Transition();
    @SerializedName("glfx")
    public Effect effect;
    @SerializedName("durationUs")
    private long durationUs = 4000000;

    public Transition() {
    }

    /**
     * Returns null only if clone throws, which super.clone does not do for a Cloneable class.
     */
    public Transition copy() {
        try {
            return (Transition) clone();
        } catch (CloneNotSupportedException e) {
        }
        return null;
    }

    public long getDurationUs() {
        return this.durationUs;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Transition tran = (Transition) super.clone();
        if (this.effect != null) {
            tran.effect = this.effect.copy();
        }
        return tran;
    }

    public void setDurationUs(long durationUs) {
        this.durationUs = durationUs;
    }

    public Transition(Effect effect) {
        this.effect = effect;
    }
}
