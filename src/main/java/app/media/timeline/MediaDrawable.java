/*
 * Media asset that adds only a toString showing its path.
 */
package app.media.timeline;

public class MediaDrawable
    extends MediaAsset
{
    public String toString()
    {
        return "[MediaDrawable " + hashCode() + " " + getPath() + "]";
    }
}
