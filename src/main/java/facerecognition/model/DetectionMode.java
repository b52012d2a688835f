/*
 * Two detection modes, NORMAL and FAST, carry integer codes 0 and 1, and allValues returns a new
 * array holding both in that order.
 */
package facerecognition.model;

public enum DetectionMode {
    NORMAL(0),
    FAST(1);

    public final int value;

    DetectionMode(int value) {
        this.value = value;
    }

    public static DetectionMode[] allValues() {
        return new DetectionMode[]{
                NORMAL,
                FAST
        };
    }

    public int getValue() {
        return value;
    }
}
