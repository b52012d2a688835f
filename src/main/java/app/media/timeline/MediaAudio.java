/*
 * create picks the MusicAudio subclass when isMusic is true and the plain class otherwise; the two
 * differ only in their toString label.
 */
package app.media.timeline;

public class MediaAudio
    extends MediaAsset
{
    public static MediaAudio create(boolean isMusic)
    {
        return isMusic ? new MusicAudio() : new MediaAudio();
    }

    public String toString()
    {
        return "[MediaAudio " + hashCode() + " " + getPath() + "]";
    }

    public static final class MusicAudio
        extends MediaAudio
    {
        public String toString()
        {
            return "[MediaAudio.Music " + hashCode() + " " + getPath() + "]";
        }
    }
}
