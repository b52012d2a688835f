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
}
