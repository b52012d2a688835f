package app.media4.text;

/**
 * A laid-out character as a title path takes it: its place, size and baseline point.
 */
public class Glyph {

    public final float x;
    public final float y;
    public final float width;
    public final float height;
    public final float baselineX;
    public final float baselineY;

    public Glyph(float x, float y, float width, float height, float baselineX, float baselineY) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.baselineX = baselineX;
        this.baselineY = baselineY;
    }

    /**
     * The six values in constructor order.
     */
    public float[] toArray() {
        return new float[] {x, y, width, height, baselineX, baselineY};
    }
}
