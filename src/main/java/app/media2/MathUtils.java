package app.media2;

public abstract class MathUtils {
    /**
     * If low exceeds high, the result is high, because min is applied last.
     */
    public static float clampFloat(float value, float low, float high) {
        return Math.min(Math.max(low,value),high);
    }

    public static  int clampInt(int value, int low, int high) {
        return Math.min(Math.max(low,value),high);
    }

    /**
     * A title's shadow distance from a text-art shadow offset: its size, rounded up, so any offset
     * that turns the shadow on gives a visible distance.
     */
    public static int toShadowDistance(float offset) {
        return (int) Math.ceil(Math.abs(offset));
    }
}
