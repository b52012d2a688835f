package app.render;

/** A surface a filter pipeline draws to; carried by FilterPipeline to the renderer. */
public interface RenderSurface {
}
