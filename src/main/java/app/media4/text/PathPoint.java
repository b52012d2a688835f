package app.media4.text;

/**
 * Where a character sits on a title path at some progress: position, then four shaping values
 * (the last one carries the character's opacity 0..255).
 */
public class PathPoint {

    public final float x;
    public final float y;
    public final float tangentX;
    public final float tangentY;
    public final float normalX;
    public final float normalY;

    public PathPoint(float[] point) {
        x = point[0];
        y = point[1];
        tangentX = point[2];
        tangentY = point[3];
        normalX = point[4];
        normalY = point[5];
    }
}
