package cesar.params;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out the texture handlers a renderer's cuts are loaded into, each with a label unique in
 * this pool (the name the GL side samples it under). The render thread keeps a few decoder
 * handlers made ahead (fillPool, addNewHandler while idle) so acquire needn't build one.
 */
public class OesHandlerPool {

    private static final int POOL_SIZE = 2;

    private final AtomicInteger count = new AtomicInteger();
    private final ArrayDeque<OesFrameHandler> ready = new ArrayDeque<>();

    /** A handler for a decoder's output. */
    public OesFrameHandler acquire() {
        synchronized (ready) {
            OesFrameHandler handler = ready.poll();
            if (handler != null) return handler;
        }
        return new OesFrameHandler("oes" + count.incrementAndGet());
    }

    /** A handler for still pictures. */
    public FboOesFrameHandler createFboHandler() {
        return new FboOesFrameHandler("fbo" + count.incrementAndGet());
    }

    /** Render thread, at its start: makes handlers up to the pool's size. */
    public void fillPool() {
        while (addNewHandler()) {
        }
    }

    /** Makes one handler ahead if the pool is short of one; false when it is full. */
    public boolean addNewHandler() {
        synchronized (ready) {
            if (ready.size() >= POOL_SIZE) return false;
            ready.add(new OesFrameHandler("oes" + count.incrementAndGet()));
            return true;
        }
    }

    /** Render thread: a handler no cut uses any more gives up its GL texture and surface and leaves the pool. */
    public void discard(OesFrameHandler handler) {
        synchronized (ready) {
            ready.remove(handler);
        }
        handler.resetBoundTexture();
        handler.release();
    }

    /** Render thread, at its end: drops the handlers made ahead. */
    public void stop() {
        synchronized (ready) {
            for (OesFrameHandler handler : ready) {
                handler.resetBoundTexture();
                handler.release();
            }
            ready.clear();
        }
    }
}
