package app.media3;

/**
 * One decoded frame as a texture handler tracks it: who decoded it (owner and generation), its
 * time, and where its pixels are - a codec output buffer range (RAW_BUFFER) or the handler's
 * texture (TEXTURE) - and how far it has got.
 */
public final class DecodedFrame {

    public enum BufferKind { RAW_BUFFER, TEXTURE }

    public enum FrameState { PENDING, CAPTURED, READY, INVALIDATED }

    public final String owner;
    public final long generation;
    public final long presentationTimeUs;
    public final BufferKind bufferKind;
    public final int bufferIndex;
    public final int offset;
    public final int end;
    public final int textureId;
    public final FrameFactory.DecoderFormat format;
    private FrameState state;
    long token = -1L;

    DecodedFrame(String owner, long generation, long presentationTimeUs, BufferKind kind, int bufferIndex,
                 int offset, int end, int textureId, FrameFactory.DecoderFormat format, FrameState state) {
        this.owner = owner;
        this.generation = generation;
        this.presentationTimeUs = presentationTimeUs;
        this.bufferKind = kind;
        this.bufferIndex = bufferIndex;
        this.offset = offset;
        this.end = end;
        this.textureId = textureId;
        this.format = format;
        this.state = state;
    }

    public BufferKind getBufferKind() {
        return bufferKind;
    }

    public synchronized FrameState getState() {
        return state;
    }

    synchronized void setState(FrameState state) {
        this.state = state;
    }

    public long getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "[DecodedFrame " + owner + "#" + generation + " " + presentationTimeUs + "us " + bufferKind + " " + getState() + "]";
    }
}
