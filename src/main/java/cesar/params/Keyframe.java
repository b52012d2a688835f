/*
 * Stores a keyframe's progress and up to four float values; the shorter constructors chain into
 * the five-value one, which sets any omitted values to 0.
 */
package cesar.params;

/**
 * One keyframe of a KeyframeListParam: a progress (0..1) and up to four values.
 */
public class Keyframe {

    public float progress;
    public float value;
    public float value2;
    public float value3;
    public float value4;

    public Keyframe(float progress, float value) {
        this(progress, value, 0f, 0f, 0f);
    }

    public Keyframe(float progress, float value, float value2) {
        this(progress, value, value2, 0f, 0f);
    }

    public Keyframe(float progress, float value, float value2, float value3, float value4) {
        this.progress = progress;
        this.value = value;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
    }

    /**
     * Copies all five fields of src, so later changes to either keyframe leave the other
     * unchanged.
     */
    public Keyframe(Keyframe src) {
        this(src.progress, src.value, src.value2, src.value3, src.value4);
    }
}
