/*
 * Media asset holding a TextStyle whose colour toString prints in hex; toString needs a non-null
 * pattern.
 */
package app.media.timeline;

public class MediaColorPattern
    extends MediaAsset
{
    public TextStyle pattern;

    public TextStyle getPattern()
    {
        return pattern;
    }

    public void setPattern(TextStyle pattern)
    {
        this.pattern = pattern;
    }

    public String toString()
    {
        return String.format("[MediaColorPattern %d 0x%X]", new Object[]{ hashCode(), pattern.getColor() });
    }
}
