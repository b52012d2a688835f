/*
 * Segment item for a transition effect and the segment cut items it blends. effects defaults to a
 * shared empty list.
 */
package app.media.timeline;

import cesar.params.Effect;

import java.util.Collections;
import java.util.List;

public class SegmentTransition implements SegmentItem  {

    public Effect effect;
    public List effects = Collections.emptyList();

    public SegmentTransition(final Effect effect, final List entities) {

        this.effect     = effect;
        // An empty list keeps the default. A null list throws here, since isEmpty is called on it.
        if (!entities.isEmpty()) {
            this.effects = entities;
        }
    }

    public Effect getEffect() {
        return effect;
    }

    public List getEffects() {
        return effects;
    }

    @Override
    public String toString() {
        return "[SegmentEffect " + hashCode() + ", effect " + (effect == null ? "null" : effect.getName()) + "]";
    }

}
