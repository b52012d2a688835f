/*
 * Three output orderings, NO_ORDER, CONFIDENCE and FACE_WIDTH, carry codes 0 to 2 in declaration
 * order, readable through value or getValue.
 */
package facerecognition.model;

public enum OutputOrder {
    NO_ORDER(0),
    CONFIDENCE(1),
    FACE_WIDTH(2);

    public final int value;

    OutputOrder(int value) {
        this.value = value;
    }

    public static OutputOrder[] allValues() {
        return new OutputOrder[]{
                NO_ORDER,
                CONFIDENCE,
                FACE_WIDTH
        };
    }

    public int getValue() {
        return value;
    }
}
