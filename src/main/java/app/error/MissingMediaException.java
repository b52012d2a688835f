package app.error;

/** A file the timeline uses is gone: its path, where its cut starts and the step that found it. */
public class MissingMediaException extends RuntimeException {

    public enum Stage { PREPARE, PRODUCE }

    public final String path;
    public final long timelineStartUs;
    public final Stage stage;

    public MissingMediaException(String path, long timelineStartUs, Stage stage) {
        super("Missing media at " + stage + ": " + path + " (" + timelineStartUs + " us)");
        this.path = path;
        this.timelineStartUs = timelineStartUs;
        this.stage = stage;
    }
}
