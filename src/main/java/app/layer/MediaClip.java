package app.layer;

/**
 * A visual clip that may be a generated colour pattern instead of a file.
 */
public interface MediaClip {

    boolean isColorPattern();
}
