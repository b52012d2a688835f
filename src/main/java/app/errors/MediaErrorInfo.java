package app.errors;

import error.SourceException;

/** A clip that cannot be loaded: its path, where it starts on the timeline and what kind it is. */
public class MediaErrorInfo extends SourceException {

    public enum Kind { MEDIA, DRAWABLE }

    public final String path;
    public final long timelineStartUs;
    public final Kind kind;

    public MediaErrorInfo(String path, long timelineStartUs, Kind kind) {
        super(kind + " cannot be loaded: " + path + " at " + timelineStartUs, path);
        this.path = path;
        this.timelineStartUs = timelineStartUs;
        this.kind = kind;
    }
}
