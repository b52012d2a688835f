package app.exceptions;

/** A clip's file is gone; ErrorHandler reports MEDIA_NOT_FOUND with the path. */
public class MediaNotFoundException extends Exception {
    public final String path;

    public MediaNotFoundException(String path) {
        super("Media not found: " + path);
        this.path = path;
    }
}
