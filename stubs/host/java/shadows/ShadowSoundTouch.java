// Stand-in for the SoundTouch native library (libSoundTouch, loaded by
// com.torletro.cesar.renderengine.audio.SoundTouch): a Robolectric shadow of the JNI methods that
// time-stretches 16-bit PCM by overlap-add, keeping the pitch, one pipeline per handle.
package shadows;

import com.torletro.cesar.renderengine.audio.SoundTouch;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoundTouch.class)
public class ShadowSoundTouch {
    private static final Map<Integer, Stretcher> pipelines = new HashMap<>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized void setup(int handle, int channels, int sampleRate, int bytesPerSample, float tempo, float pitch) {
        // The pitch argument is ignored, so the output always keeps the input pitch, whereas the
        // SoundTouch library shifts pitch by that factor; bytesPerSample is ignored as well, and
        // input is always read as 16-bit little-endian samples.
        pipelines.put(handle, new Stretcher(channels, sampleRate, tempo));
    }

    @Implementation
    protected static synchronized void setTempo(int handle, float tempo) {
        pipelines.get(handle).tempo = tempo;
    }

    @Implementation
    protected static synchronized void putBytes(int handle, byte[] buffer, int numSamples) {
        pipelines.get(handle).put(buffer, numSamples);
    }

    @Implementation
    protected static synchronized int getBytes(int handle, byte[] output, int maxSamples) {
        return pipelines.get(handle).take(output, maxSamples);
    }

    @Implementation
    protected static synchronized void clearBytes(int handle) {
        pipelines.get(handle).clear();
    }

    /**
     * Overlap-add: segments of 40 ms are taken every (segment - overlap) * tempo input frames and
     * written every (segment - overlap) output frames, cross-fading the overlap. At tempo 1 the
     * output equals the input.
     */
    static final class Stretcher {
        final int channels;
        final int segment;
        final int overlap;
        float tempo;
        private short[] in = new short[0];
        private int inFrames;
        private double position;
        private short[] tail;
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Stretcher(int channels, int sampleRate, float tempo) {
            this.channels = Math.max(1, channels);
            this.segment = Math.max(8, sampleRate / 25);
            this.overlap = segment / 4;
            this.tempo = tempo;
        }

        void put(byte[] bytes, int count) {
            int samples = count / 2;
            if ((inFrames * channels + samples) > in.length) {
                short[] grown = new short[Math.max(in.length * 2, inFrames * channels + samples)];
                System.arraycopy(in, 0, grown, 0, inFrames * channels);
                in = grown;
            }
            for (int i = 0; i < samples; i++) {
                in[inFrames * channels + i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
            }
            inFrames += samples / channels;
            process();
        }

        private void process() {
            int hop = segment - overlap;
            while ((int) position + segment <= inFrames) {
                int start = (int) position;
                for (int f = 0; f < hop; f++) {
                    for (int c = 0; c < channels; c++) {
                        int s = in[(start + f) * channels + c];
                        if (f < overlap && tail != null) {
                            double w = (double) f / overlap;
                            s = (int) Math.round(tail[f * channels + c] * (1 - w) + s * w);
                        }
                        out.write(s & 0xff);
                        out.write((s >> 8) & 0xff);
                    }
                }
                tail = new short[overlap * channels];
                System.arraycopy(in, (start + hop) * channels, tail, 0, overlap * channels);
                position += hop * tempo;
            }
            int drop = Math.min((int) position, inFrames);
            System.arraycopy(in, drop * channels, in, 0, (inFrames - drop) * channels);
            inFrames -= drop;
            position -= drop;
        }

        int take(byte[] output, int max) {
            byte[] ready = out.toByteArray();
            int n = Math.min(Math.min(max, output.length), ready.length) & ~1;
            System.arraycopy(ready, 0, output, 0, n);
            out.reset();
            out.write(ready, n, ready.length - n);
            return n;
        }

        void clear() {
            inFrames = 0;
            position = 0;
            tail = null;
            out.reset();
        }
    }
}
