/*
 * Six detection settings each carry an integer code from 0 to 5 that matches their declaration
 * position, and allValues returns a new array of all six in that order.
 */
package facerecognition.model;

/**
 * enum for setting dectection parameters
 */
public enum DetectionParameter {
    MIN_FACE_WIDTH(0),
    MAX_FACE_WIDTH(1),
    DETECTION_SPEED_LEVEL(2),
    DETECTION_OUTPUT_ORDER(3),
    DETECTION_MODE(4),
    TRACKING_MODE(5);

    public final int value;

    DetectionParameter(int value) {
        this.value = value;
    }

    public static DetectionParameter[] allValues() {
        return new DetectionParameter[]{
                MIN_FACE_WIDTH,
                MAX_FACE_WIDTH,
                DETECTION_SPEED_LEVEL,
                DETECTION_OUTPUT_ORDER,
                DETECTION_MODE,
                TRACKING_MODE
        };
    }
}
