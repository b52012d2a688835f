/*
 * Segment item applying one effect to a list of sub-items chosen by the caller, kept by reference.
 * TimelineBuilder uses it for group blending effects over cut or transition items.
 */
package app.media.timeline;

import cesar.params.Effect;

import java.util.Collections;
import java.util.List;

public class SegmentEffect implements SegmentItem   {

    public Effect   effect;
    public List  subItems;

    public SegmentEffect(final Effect effect, final List subItems) {
        Collections.emptyList();

        this.effect         = effect;
        this.subItems       = subItems;
    }

    public Effect getEffect() {
        return effect;
    }

    public List getSubItems() {
        return subItems;
    }

    @Override
    public String toString() {
        return "[SegmentEffect " + hashCode() + ", effect " + (effect == null ? "null" : effect.getName()) + "]";
    }

}
