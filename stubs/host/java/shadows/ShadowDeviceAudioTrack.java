// Stand-in for the device's audio output (a Robolectric shadow over Robolectric's AudioTrack): the playback head
// moves with the time the track has been playing, never past what was written, holds while paused or stopped and
// restarts from 0 on flush; a write takes what the track's buffer has room for, a blocking one waiting for room
// until a pause, stop or flush wakes it with what it took so far.
package shadows;

import android.media.AudioTrack;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowDeviceAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    /** Frames written and played since the last flush. */
    private long written;
    private double played;
    /** System.nanoTime() of the last update while playing, -1 while not playing. */
    private long since = -1;
    /** Counts pauses, stops and flushes, each of which wakes a blocked write. */
    private long wakes;

    /** Counts the frames played since the last update, as far as the written ones reach. */
    private synchronized void update(boolean playing) {
        long now = System.nanoTime();
        if (since >= 0) played = Math.min(written, played + (now - since) * 1e-9 * track.getSampleRate());
        since = playing ? now : -1;
    }

    @Implementation
    protected void native_start() {
        update(true);
    }

    @Implementation
    protected synchronized void native_pause() {
        update(false);
        wakes++;
    }

    @Implementation
    protected synchronized void native_stop() {
        update(false);
        wakes++;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        synchronized (this) {
            written = 0;
            played = 0;
            wakes++;
            if (since >= 0) since = System.nanoTime();
        }
    }

    @Implementation
    @Override
    protected synchronized int getPlaybackHeadPosition() {
        update(since >= 0);
        return (int) played;
    }

    @Implementation
    @Override
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        return super.native_write_byte(data, offset, room(size, blocking), format, blocking);
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        return super.native_write_native_bytes(data, position, room(size, blocking), format, blocking);
    }

    /** The bytes of size the buffer takes; blocking, it waits for the head to make room until all fit. */
    private int room(int size, boolean blocking) {
        int frameSize = Math.max(1, track.getFormat().getFrameSizeInBytes());
        long frames = size / frameSize, taken = 0, woken;
        synchronized (this) {
            woken = wakes;
        }
        while (true) {
            synchronized (this) {
                if (wakes != woken) break;
                update(since >= 0);
                long n = Math.min(frames - taken, track.getBufferSizeInFrames() - (written - (long) played));
                if (n > 0) {
                    written += n;
                    taken += n;
                }
            }
            if (taken == frames || !blocking || track.getState() != AudioTrack.STATE_INITIALIZED) break;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return (int) (taken * frameSize);
    }
}
