/*
 * Four speed levels from DEFAULT to ULTRA_HIGH carry codes 0 to 3 in declaration order, and
 * allValues returns them in that order.
 */
package facerecognition.model;

public enum SpeedLevel {
    DEFAULT(0),
    STANDARD(1),
    HIGH(2),
    ULTRA_HIGH(3);

    public final int value;

    SpeedLevel(int value) {
        this.value = value;
    }

    public static SpeedLevel[] allValues() {
        return new SpeedLevel[]{
                DEFAULT,
                STANDARD,
                HIGH,
                ULTRA_HIGH
        };
    }

    public int getValue() {
        return value;
    }
}
