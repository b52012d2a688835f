package app.render;

import app.overlay.Overlay;

/** A surface a filter pipeline draws over the frame (the renderer's overlay); carried by FilterPipeline. */
public interface RenderSurface extends Overlay {
}
