package app.media3;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The frames a texture handler has captured, by token. The newest registered is current; a
 * texture frame becomes ready when the GL side reports its token; a raw frame is done when its
 * buffer has been handed back.
 */
public final class HandleStore {

    private final Map<Long, DecodedFrame> frames = new LinkedHashMap<>();
    private long nextToken = 1L;
    private DecodedFrame current;
    private DecodedFrame ready;

    /** Stores the frame and returns its token. Older pending texture frames can no longer become ready. */
    public synchronized long register(DecodedFrame frame) {
        if (frame.bufferKind == DecodedFrame.BufferKind.TEXTURE) {
            for (DecodedFrame old : frames.values()) {
                if (old.bufferKind == DecodedFrame.BufferKind.TEXTURE && old.getState() == DecodedFrame.FrameState.PENDING) {
                    old.setState(DecodedFrame.FrameState.INVALIDATED);
                }
            }
            frames.values().removeIf(f -> f.getState() == DecodedFrame.FrameState.INVALIDATED);
        }
        long token = nextToken++;
        frame.token = token;
        frames.put(token, frame);
        current = frame;
        return token;
    }

    /**
     * The frame whose token the texture now shows, marked ready; null for an unknown token.
     * Throws IllegalStateException for a frame that was already invalidated.
     */
    public synchronized DecodedFrame find(long token) {
        DecodedFrame frame = frames.get(token);
        if (frame == null) return null;
        if (frame.getState() == DecodedFrame.FrameState.INVALIDATED) {
            throw new IllegalStateException("Frame token " + token + " was invalidated");
        }
        frame.setState(DecodedFrame.FrameState.READY);
        if (ready != null && ready != frame) {
            frames.remove(ready.token);
        }
        ready = frame;
        return frame;
    }

    public synchronized DecodedFrame peekReady() {
        return ready;
    }

    public synchronized DecodedFrame peekCurrent() {
        return current;
    }

    /** Ends a raw frame after its buffer went back to the codec; returns it invalidated, or null if unknown. */
    public synchronized DecodedFrame takeRaw(DecodedFrame frame) {
        DecodedFrame stored = frames.remove(frame.token);
        if (stored == null) return null;
        stored.setState(DecodedFrame.FrameState.INVALIDATED);
        if (current == stored) current = null;
        return stored;
    }
}
