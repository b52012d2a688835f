/*
 * Video asset that only customises its string form.
 */
package app.media.timeline;

public class MediaVideo extends MediaAsset {

    @Override
    public String toString() {
        return "[MediaVideo " + hashCode() + " " + getPath() + "]";
    }

}
