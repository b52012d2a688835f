package app.overlay;

/** An overlay drawn over the preview, handed through EditingManager to RenderEngine. */
public interface Overlay {
}
