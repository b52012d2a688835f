/*
 * Holds three int settings for text: colour, size and shadow, with defaults set in the
 * constructor. The setters accept any int without range checks.
 */
package app.media.timeline;

public class TextStyle
{
    public int color;
    public int size;
    public int shadow;

    public TextStyle()
    {
        color = 0xff000000;
        size = 16;
        shadow = 0x9;
    }

    public int getShadow()
    {
        return shadow;
    }

    public int getSize()
    {
        return size;
    }

    public int getColor()
    {
        return color;
    }

    public void setShadow(int x)
    {
        shadow = x;
    }

    public void setSize(int x)
    {
        size = x;
    }

    public void setColor(int x)
    {
        color = x;
    }
}
