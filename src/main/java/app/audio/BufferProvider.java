package app.audio;

/**
 * Supplies mixed PCM chunks to the AudioRenderer's thread.
 */
public interface BufferProvider {

    /** May return null when nothing is ready. */
    AudioBuffer nextBuffer();

    void onEndOfStream();
}
