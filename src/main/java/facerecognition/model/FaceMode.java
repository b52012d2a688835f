/*
 * Two face modes, IMAGE and VIDEO, carry integer codes 0 and 1, and allValues returns both.
 */
package facerecognition.model;

public enum FaceMode {
    IMAGE(0),
    VIDEO(1);

    public final int value;

    FaceMode(int value) {
        this.value = value;
    }

    public static FaceMode[] allValues() {
        return new FaceMode[]{
                IMAGE,
                VIDEO
        };
    }
}
