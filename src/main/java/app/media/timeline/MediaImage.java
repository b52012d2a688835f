/*
 * Media asset that adds only a toString showing its path.
 */
package app.media.timeline;

public class MediaImage
    extends MediaAsset
{
    public String toString()
    {
        return "[MediaAsset " + hashCode() + " " + getPath() + "]";
    }
}
