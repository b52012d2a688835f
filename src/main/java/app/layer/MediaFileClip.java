package app.layer;

/**
 * A timeline clip backed by a media file: what the movie builder reads to make its layers.
 */
public interface MediaFileClip {

    enum MediaType {
        VIDEO, PICTURE, MUSIC, STICKER, DRAWABLE, ASSETS, PARTICLE, OTHER
    }

    String getFilePath();

    MediaType getMediaType();

    int getWidth();

    int getHeight();

    long getInTimeUs();

    long getOutTimeUs();
}
