package app.exceptions;

/** A video cut could not be handled; ErrorHandler reports it as unsupported with the path. */
public class VideoCutException extends Exception {
    private final String path;

    public VideoCutException(String message, String path) {
        super(message);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
