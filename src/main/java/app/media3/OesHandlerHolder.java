package app.media3;

/**
 * ResourceCacheManager's name for the per-cut frame tracker over a GL texture handler
 * (OesFrameHandler of this package).
 */
public class OesHandlerHolder extends OesFrameHandler {

    public OesHandlerHolder(cesar.params.OesFrameHandler surfaceTexture) {
        super(surfaceTexture);
    }
}
