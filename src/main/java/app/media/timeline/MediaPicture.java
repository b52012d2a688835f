/*
 * Picture asset that stores indexed metadata paths under the keys "clmeta-path", "clmeta-path1",
 * "clmeta-path2" and so on. count holds the highest slot used plus one, and duration defaults to
 * 100000.
 */
package app.media.timeline;

public class MediaPicture extends MediaAsset {

    /** image sequence 수 **/
    public int count = 0;

    public long duration = 100000;

    public MediaPicture() {
    }

    public long getDuration() {
        return duration;
    }

    public String getMetaPath(final int index) {
        String key = "clmeta-path";
        if (index != 0) {
            key += index;
        }
        return getMeta(key);
    }

    public int getCount() {
        return count;
    }

    public final void updateCount(final int index) {
        // count only grows. Setting index 4 makes it 5, and a later index 2 leaves it at 5.
        if (index + 1 > count) {
            count = index + 1;
        }
    }

    public void setDuration(final long duration) {
        this.duration = duration;
    }

    public void setMetaPath(final int index, final String path) {
        String key = "clmeta-path";
        if (index != 0) {
            key += index;
        }
        this.metadata.put(key, path);
        updateCount(index);
    }

    @Override
    public String toString() {
        return "[MediaImage " + hashCode() + " " + getPath() + "]";
    }

}
