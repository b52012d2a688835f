/*
 * A single preference, NONE, carries code 0, and allValues returns a one-element array.
 */
package facerecognition.model;

public enum Preference {
    NONE(0);

    public final int value;

    Preference(int value) {
        this.value = value;
    }

    public static Preference[] allValues() {
        return new Preference[]{
                NONE
        };
    }
}
