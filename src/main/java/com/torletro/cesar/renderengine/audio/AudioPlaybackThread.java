/*
 * Plays 16-bit PCM at 48 kHz through a streaming AudioTrack on its own thread, pulling chunks from
 * an AudioDataSource. The render loop blocks on lock while the state is stopped or paused, and
 * play() sets the state to playing and wakes it. Each write runs with the writing flag set, so
 * release() can wait out a write in progress before freeing the track. Playback position is the
 * track's head position converted to microseconds and added to the timestamp set by seek.
 */
package com.torletro.cesar.renderengine.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.os.Build;

class AudioPlaybackThread extends Thread {

    private final AudioDataSource source;
    /**
     * Microseconds added to the head-position time; replaced by seek.
     */
    private long baseTimestamp = 0;
    /**
     * Guards state and writing, and the track calls shared by the render loop and the control
     * methods.
     */
    private final Object lock = new Object();
    // 1 = stopped, 2 = paused, 3 = playing
    private int state = 1;
    /**
     * Set once by release(); the loop exits when it sees it.
     */
    private boolean released = false;
    /**
     * True while a write runs outside the lock; release() waits for it to clear.
     */
    private boolean writing = false;
    private final AudioTrack audioTrack;

    @Override
    public void run() {
        renderLoop();
    }

    AudioPlaybackThread(AudioDataSource source) {
        super("AudioRenderer");
        this.source = source;
        audioTrack = createAudioTrack();
    }

    /**
     * Counts 1, 2, 4 and 5 have their own masks, and any other count gets CHANNEL_OUT_DEFAULT.
     */
    private static int getChannelMask(int channelCount) {
        switch (channelCount) {
            case 1 :
                return AudioFormat.CHANNEL_OUT_MONO;
            case 2 :
                return AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT;
            case 4 :
                return AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT |
                   AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
            case 5 :
                return AudioFormat.CHANNEL_OUT_STEREO;
            default :
                break;
        }
        return AudioFormat.CHANNEL_OUT_DEFAULT;
    }

    /**
     * With 2 channels of 2-byte samples, the floor is 100 * 48 * 2 * 2 = 19200 bytes, which is
     * 4800 frames, or 100 ms at 48000 Hz.
     */
    private static AudioTrack createAudioTrack() {
        int channelCount = 2;
        int channelMask = getChannelMask(channelCount);

        int minBufferSize =
            AudioTrack.getMinBufferSize(
                48000, channelMask, AudioFormat.ENCODING_PCM_16BIT);

        // Room for at least 100ms of 16-bit audio frames at 48kHz.
        int underworkedBufferSize = 100 * 48 * channelCount * 2; // bytes

        int audioBufferSize = Math.max(minBufferSize, underworkedBufferSize);

        try {
            return new AudioTrack(AudioManager.STREAM_MUSIC,
                48000, channelMask, AudioFormat.ENCODING_PCM_16BIT,
                audioBufferSize, AudioTrack.MODE_STREAM);
        }
        catch (IllegalArgumentException ex) {
            // The minimum buffer size is added to the rethrown message.
            String ss = ex.getLocalizedMessage() + ": " + minBufferSize;
            throw new IllegalArgumentException(ss, ex);
        }
    }

    private void renderLoop() {
        while (!released) {

            // Wait while paused or stopped
            synchronized (lock) {
                // Interrupts are swallowed, so only play() or release() ends this wait.
                while ((state == 2 || state == 1) &&
                       !released)
                {
                    try {
                        lock.wait();
                    }
                    catch (InterruptedException e) {
                    }
                }
            }

            // release() may have run during the wait, so the loop exits before asking the source
            // for more data.
            if (released) {
                return;
            }

            // Get the next frame...
            AudioBuffer buffer = source.nextChunk();

            // A null chunk sends the loop straight back to the state check.
            if (buffer == null) {
                // Nothing to render, try again until we are shut down
                continue;
            }

            // Process the buffer

            if (buffer.getBuffer() == null) {
                // End of stream
                if ((buffer.sampleOffset & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    // The pause is skipped once released, because release() may already have freed
                    // the track.
                    synchronized (lock) {
                        if (!released && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                            audioTrack.pause();
                        }
                    }
                    source.onEndOfStream();
                }
                // A chunk with no buffer and no end-of-stream flag is dropped.
                continue;
            }

            // Ready to play
            try {
                synchronized (lock) {
                    // Checking released under the lock before setting writing means release()
                    // either sees the flag or this returns, so a freed track is never written.
                    if (released) {
                        return;
                    }
                    writing = true;
                }
                try {
                    // The write runs outside the lock, so pause, reset and release can act on the
                    // track while it blocks.
                    audioTrack.write(buffer.getBuffer().array(), buffer.getPosition(), buffer.remaining());
                } finally {
                    synchronized (lock) {
                        // notifyAll wakes release() if it is waiting for this write to finish.
                        writing = false;
                        lock.notifyAll();
                    }
                }
            }
            catch (Exception e) {
                // Write failures are ignored
            }
        }
    }

    /**
     * Returns 1 for stopped, 2 for paused or 3 for playing.
     */
    synchronized int currentState() {
        synchronized (lock) {
            return state;
        }
    }

    public synchronized void seek(long newTimeUs) {
        baseTimestamp = newTimeUs;
        // A playing track ignores flush, so it is paused around it.
        boolean playing = audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        if (playing) {
            audioTrack.pause();
        }
        // Queued data from before the seek is dropped, so playback continues from the new
        // position.
        audioTrack.flush();
        if (playing) {
            audioTrack.play();
        }
    }

    synchronized void setMuted(boolean muted) {
        synchronized (lock) {
            // setVolume(float) needs API 21, so below that, muting has no effect.
            if (Build.VERSION.SDK_INT >= 21) {
                audioTrack.setVolume(muted ? 0.0f : 1.0f);
            }
        }
    }

    synchronized long getPlaybackPositionUs() {
        long timeUs = 0;

        try {
            // For example, a head position of 24000 frames at 48000 Hz is 0.5 s, so 500000 µs is
            // added to baseTimestamp. Any failure returns 0.
            timeUs = baseTimestamp + (long)((double)audioTrack.getPlaybackHeadPosition() / audioTrack.getSampleRate() * 1E6);
        }
        catch (Throwable t) {
        }

        return timeUs;
    }

    synchronized void pause() {
        synchronized (lock) {
            // The render loop blocks at its next pass through the wait.
            state = 2;
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.pause();
            }
        }
    }

    synchronized void play() {
        synchronized (lock) {
            state = 3;
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.play();
            }
            // Wakes the render loop from its wait on lock.
            lock.notifyAll();
        }
    }

    synchronized void release() {
        // Setting this before taking the lock lets a loop that is between steps see it and stop.
        released = true;
        synchronized (lock) {
            reset();
            // The flush frees a write blocked on the paused track; the track is released after it.
            while (writing) {
                try {
                    lock.wait();
                }
                catch (InterruptedException e) {
                }
            }
            audioTrack.release();
            // Wakes a render loop still waiting, so it sees released and returns.
            lock.notify();
        }
    }

    synchronized void reset() {
        synchronized (lock) {
            // Setting the state to stopped holds the loop until the next play().
            state = 1;
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.pause();
                audioTrack.flush();
            }
        }
    }
}
