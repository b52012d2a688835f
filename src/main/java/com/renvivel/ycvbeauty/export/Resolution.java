/*
 * Width and height pair with five landscape presets, from 854 x 480 up to 3840 x 2160. The fields
 * are set only in the constructor, so an instance keeps its size and the shared presets stay
 * fixed.
 */
package com.renvivel.ycvbeauty.export;

public class Resolution implements VideoDimensions
{
    public static final Resolution P480 = new Resolution(854, 480);
    public static final Resolution P720 = new Resolution(1280, 720);
    public static final Resolution P1080 = new Resolution(1920, 1080);
    public static final Resolution P2K = new Resolution(2048, 1152);
    public static final Resolution P4K = new Resolution(3840, 2160);

    private int width;

    private int height;

    public Resolution(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns a new instance with the sides swapped and leaves the original as is; for example,
     * P720.rotated() gives 720 x 1280.
     */
    public Resolution rotated()
    {
        return new Resolution(height, width);
    }

    @Override
    public int getHeight()
    {
        return height;
    }

    @Override
    public int getWidth()
    {
        return width;
    }

    @Override
    public String toString()
    {
        return width + " x " + height;
    }
}
