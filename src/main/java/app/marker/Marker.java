package app.marker;

/**
 * Empty marker interface.
 */
public interface Marker {
}
