package app.media.timeline;

/**
 * An item of a timeline segment: a cut, an effect or a transition.
 */
public interface SegmentItem {
}
