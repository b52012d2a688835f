package app.playback;

/**
 * A drawing target of the given size (a view sink in preview, the offscreen layer output in
 * production); handed through PlaybackController and EditingManager to the renderer.
 */
public class RenderTarget {

    public final int width;
    public final int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
