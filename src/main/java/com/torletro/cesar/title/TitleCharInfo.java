package com.torletro.cesar.title;

/**
 * Holds a title character's position, scale, rotation and alpha as floats. Its constructor takes
 * int values, and toFloatArray packs the fields back into six floats in the constructor's order.
 */
public class TitleCharInfo {
    public float x;
    public float y;
    public float scaleX;
    public float scaleY;
    public float rotation;
    public float alpha;

    public TitleCharInfo(int x, int y, int scaleX, int scaleY, int rotation, int alpha) {
        this.x = x;
        this.y = y;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.rotation = rotation;
        this.alpha = alpha;
    }

    public float[] toFloatArray() {
        return new float[] { x, y, scaleX, scaleY, rotation, alpha };
    }
}
