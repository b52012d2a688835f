/*
 * Wraps one editing engine, built from the app context and a mode, together with a released flag;
 * release sets the flag and then detaches every listener and the engine callback.
 */
package app.pipeline;

import app.context.AppContextHolder;
import app.render.EditingManager;

public abstract class BasePipeline {
    /**
     * Volatile because engine callbacks on other threads read it without locking.
     */
    public volatile boolean released = false;
    public final EditingManager engine;

    public BasePipeline(EditingManager.Mode mode) {
        this(mode, false);
    }

    public BasePipeline(EditingManager.Mode mode, boolean useOpenGl) {
        engine = new EditingManager(AppContextHolder.getContext(), mode, useOpenGl, true);
    }

    public void release() {
        // The flag is set first, so a callback that checks it while the listeners are being
        // cleared already sees the pipeline as released.
        released = true;
        engine.setPreparedListener(null);
        engine.setSeekListener(null);
        engine.setProductionCompleteListener(null);
        engine.registerErrorHandler(null);
        engine.registerFrameListener(null);
        engine.setProgressListener(null);
        engine.setPausedListener(null);
        engine.setStartedListener(null);
        engine.setMetadataListener(null);
        engine.setBitmapListener(null);
        engine.setEngineCallback(null);
    }
}
