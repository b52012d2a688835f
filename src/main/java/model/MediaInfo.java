package model;

/**
 * What the app knows of one local media item: its kind (0 image, 1 video), where it is, its MIME
 * type, display size, rotation and duration in microseconds.
 */
public class MediaInfo {
    public long mediaType = -1L;
    public String path;
    public String mimeType;
    public int width;
    public int height;
    public int rotation;
    public long duration;

    public String getFilePath() {
        return path;
    }

    /** The location a player opens: a file path, a content:// URI or an assets:// path, as given. */
    public String getUri() {
        return path;
    }

    public String getMimeType() {
        return mimeType;
    }
}
