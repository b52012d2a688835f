package app.facemask;

/** A face-mask filter handed through RenderEngine to the renderer. */
public interface FaceMaskFilter {
}
