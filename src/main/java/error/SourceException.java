package error;

/**
 * A media source the engine could not use, named by sourceId (its path). PlaybackController
 * reports each source once per five seconds.
 */
public class SourceException extends Exception {

    public final String sourceId;

    public SourceException(String message, String sourceId) {
        super(message);
        this.sourceId = sourceId;
    }
}
