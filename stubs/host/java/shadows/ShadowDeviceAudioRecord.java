// Stand-in, under Robolectric, for the device's microphone behind android.media.AudioRecord: a read waits until the
// samples it takes are due in real time at the record's rate (Robolectric's AudioRecord answers at once). The samples
// come from Robolectric's AudioRecord source: silence, unless a test sets one (ShadowAudioRecord.setSource).
package shadows;

import android.media.AudioFormat;
import android.media.AudioRecord;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

@Implements(AudioRecord.class)
public class ShadowDeviceAudioRecord {
    @RealObject private AudioRecord record;
    private long startedAt;
    private long bytesRead;
    private volatile boolean stopped;

    /** A quarter of a second of whole frames (-2, bad value, for an encoding other than 16-bit or float PCM). */
    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        int bytes = audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 2 : audioFormat == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 0;
        return bytes == 0 ? AudioRecord.ERROR_BAD_VALUE : sampleRate / 4 * channelCount * bytes;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        startedAt = System.nanoTime();
        bytesRead = 0;
        stopped = false;
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected boolean native_setInputDevice(int deviceId) {
        return true;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
        return inTime(source().readInByteArray(data, offset, size, blocking), 1, blocking);
    }

    @Implementation
    protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
        return inTime(source().readInShortArray(data, offset, size, blocking), 2, blocking);
    }

    @Implementation
    protected int native_read_in_float_array(float[] data, int offset, int size, boolean blocking) {
        return inTime(source().readInFloatArray(data, offset, size, blocking), 4, blocking);
    }

    @Implementation
    protected int native_read_in_direct_buffer(Object buffer, int size, boolean blocking) {
        return inTime(source().readInDirectBuffer(((ByteBuffer) buffer).duplicate(), size, blocking), 1, blocking);
    }

    private ShadowAudioRecord.AudioRecordSource source() {
        AtomicReference<ShadowAudioRecord.AudioRecordSourceProvider> provider =
                ReflectionHelpers.getStaticField(ShadowAudioRecord.class, "audioRecordSourceProvider");
        return provider.get().get(record);
    }

    @Implementation
    protected void native_stop() {
        stopped = true;
    }

    /**
     * Waits until the units read (of unitBytes each) are due since the start, then hands their count on; a read that
     * does not block, or one waiting when the record stops, ends with the whole frames due by then.
     */
    private int inTime(int units, int unitBytes, boolean blocking) {
        if (units <= 0) return units;
        int frame = record.getChannelCount() * (record.getAudioFormat() == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2);
        long bytesPerSecond = (long) record.getSampleRate() * frame;
        long due = startedAt + (bytesRead + (long) units * unitBytes) * 1_000_000_000L / bytesPerSecond;
        try {
            for (long wait; blocking && !stopped && (wait = due - System.nanoTime()) > 0; ) Thread.sleep(Math.min(10, wait / 1_000_000 + 1));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!blocking || stopped) {
            long dueBytes = (System.nanoTime() - startedAt) * bytesPerSecond / 1_000_000_000L;
            units = (int) Math.min(units, Math.max(0, dueBytes - bytesRead) / frame * frame / unitBytes);
        }
        bytesRead += (long) units * unitBytes;
        return units;
    }
}
