package app.fade;

/**
 * A fade span in media time (microseconds); start -1 means no fade.
 */
public class FadeRegion {

    public final long start;
    public final long end;

    public FadeRegion(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
