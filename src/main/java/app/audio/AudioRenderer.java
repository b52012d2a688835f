/*
 * Runs a dedicated thread that pulls chunks from the provider and writes them to a streaming
 * AudioTrack only while the state is PLAYING, and parks on the lock otherwise. play, pause, stop
 * and seek change the state and the track under that same lock, and play wakes the thread.
 * getPosition adds the track's head position to the base time that seek last set. start must run
 * once before playback, and release ends the thread and frees the track.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;

/**
 * Plays the mixed 48 kHz, 16-bit stereo chunks of a BufferProvider through an AudioTrack on its
 * own thread; the track's head position is the playback clock. The audio form of
 * com.torletro.cesar.renderengine.audio.AudioPlaybackThread for app.audio buffers.
 */
public class AudioRenderer implements Runnable {

    public static final int STATE_STOPPED = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_PLAYING = 3;

    private final Thread thread;
    private final BufferProvider provider;
    private final Object lock = new Object();
    private final AudioTrack audioTrack;
    private long baseTimeUs = 0;
    private int state = STATE_STOPPED;
    private volatile boolean released = false;

    public AudioRenderer(BufferProvider provider) {
        thread = new Thread(this, "AudioRenderer");
        this.provider = provider;
        int mask = AudioFormat.CHANNEL_OUT_STEREO;
        // At 48000 Hz stereo 16-bit, the floor below is 19200 bytes, that is 100 ms × 48 frames
        // per ms × 2 channels × 2 bytes; a larger platform minimum wins.
        int minSize = AudioTrack.getMinBufferSize(48000, mask, AudioFormat.ENCODING_PCM_16BIT);
        // At least 100 ms of audio.
        int size = Math.max(minSize, 100 * 48 * 2 * 2);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, mask,
                AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
    }

    @Override
    public void run() {
        while (!released) {
            synchronized (lock) {
                // A while loop, not an if, so a wake-up without play or release goes back to
                // waiting.
                while (state != STATE_PLAYING && !released) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            if (released) return;
            AudioBuffer buffer = provider.nextBuffer();
            if (buffer == null) continue;
            if (buffer.getBuffer() == null) {
                // A data-less buffer with the end-of-stream flag pauses the track but leaves the
                // state PLAYING, so after onEndOfStream the loop keeps asking the provider.
                if ((buffer.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    synchronized (lock) {
                        if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) audioTrack.pause();
                    }
                    provider.onEndOfStream();
                }
                continue;
            }
            try {
                audioTrack.write(buffer.getArray(), buffer.getWritePosition(), buffer.remaining());
            } catch (Exception e) {
                // a failed write drops the chunk
            }
        }
    }

    public void start() {
        // Thread.start throws if it is called a second time; the thread then waits until play.
        thread.start();
    }

    public int getState() {
        synchronized (lock) {
            return state;
        }
    }

    /** Counts the clock from timeUs and drops what the track still holds. */
    public void seek(long timeUs) {
        synchronized (lock) {
            baseTimeUs = timeUs;
            boolean playing = audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
            // The track is paused only if it was playing and is resumed after flush, so seeking
            // keeps the play state.
            if (playing) audioTrack.pause();
            audioTrack.flush();
            if (playing) audioTrack.play();
        }
    }

    /** True mutes the track. */
    public void setFlag(boolean muted) {
        synchronized (lock) {
            audioTrack.setVolume(muted ? 0f : 1f);
        }
    }

    public long getPosition() {
        try {
            // Example: 96000 frames played at 48000 Hz adds 2000000 µs, so after seek(5000000) the
            // result is 7000000. Any failure reads as 0.
            return baseTimeUs + (long) ((double) audioTrack.getPlaybackHeadPosition() / audioTrack.getSampleRate() * 1E6);
        } catch (Throwable t) {
            return 0L;
        }
    }

    public void pause() {
        synchronized (lock) {
            state = STATE_PAUSED;
            // AudioTrack throws IllegalStateException on pause or play when it is not initialized,
            // hence the check.
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) audioTrack.pause();
        }
    }

    public void play() {
        synchronized (lock) {
            state = STATE_PLAYING;
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) audioTrack.play();
            lock.notifyAll();
        }
    }

    public void stop() {
        synchronized (lock) {
            state = STATE_STOPPED;
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.pause();
                audioTrack.flush();
            }
        }
    }

    public void release() {
        // Set before taking the lock so the thread's loops stop at their next check; notifyAll
        // then wakes the thread if it is waiting.
        released = true;
        synchronized (lock) {
            stop();
            audioTrack.release();
            lock.notifyAll();
        }
    }
}
