package app.error;

/** Rendering a frame of the media at path failed during production. */
public class MediaRenderException extends RuntimeException {
    public final String path;

    public MediaRenderException(String path, String message, Throwable cause) {
        super(message + " (" + path + ")", cause);
        this.path = path;
    }
}
