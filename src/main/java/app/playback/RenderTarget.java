package app.playback;

/**
 * Where the engine draws a layer (a view sink); handed through PlaybackController and
 * EditingManager to the renderer, which owns its drawing.
 */
public interface RenderTarget {
}
