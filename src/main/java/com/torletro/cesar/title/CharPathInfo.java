package com.torletro.cesar.title;

/**
 * Holds one character's placement on a path, unpacked from six floats: position, size, angle, and
 * an alpha truncated to a short.
 */
public class CharPathInfo {

    public float x;
    public float y;
    public float width;
    public float height;
    public float angle;
    public short alpha;

    public CharPathInfo(float[] data) {
        x = data[0];
        y = data[1];
        width = data[2];
        height = data[3];
        angle = data[4];
        alpha = (short) data[5];
    }
}
