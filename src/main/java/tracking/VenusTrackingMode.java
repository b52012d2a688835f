package tracking;

/** Tracking modes of the makeup engine; swigValue is the value the engine takes. */
public enum VenusTrackingMode {
    VN_VIDEO_TRACKING_MODE(1);

    private final int swigValue;

    VenusTrackingMode(int swigValue) {
        this.swigValue = swigValue;
    }

    public int swigValue() {
        return swigValue;
    }
}
