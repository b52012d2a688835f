package cesar.params;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out the texture handlers a renderer's cuts are loaded into, each with a label unique in
 * this pool (the name the GL side samples it under).
 */
public class OesHandlerPool {

    private final AtomicInteger count = new AtomicInteger();

    /** A handler for a decoder's output. */
    public OesFrameHandler acquire() {
        return new OesFrameHandler("oes" + count.incrementAndGet());
    }

    /** A handler for still pictures. */
    public FboOesFrameHandler createFboHandler() {
        return new FboOesFrameHandler("fbo" + count.incrementAndGet());
    }
}
