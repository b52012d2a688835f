// Stand-in for the native library "claudmixer" (com.torletro.audio.AudMixer) under Robolectric:
// mixes 16-bit PCM inputs in Java, each scaled by its volume percent and linear fades, clipped.
package shadows;

import com.torletro.audio.AudMixer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudMixer.class)
public class ShadowAudMixer {
    private int sampleRate = 48000;
    private int channels = 2;
    private int bytesPerSample = 2;
    private int count;
    private short[][] pending = new short[0][];
    private int[] pendingPtsMs = new int[0];
    private int[] volume = new int[0];
    private int[][] fadeIn = new int[0][];
    private int[][] fadeOut = new int[0][];

    /**
     * With this empty body Robolectric runs none of AudMixer's own static initializer, so nothing
     * that class does when it is loaded happens under test.
     */
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected long init() {
        return System.identityHashCode(this) | 1L;
    }

    @Implementation
    protected boolean setFormat(int rate, int channelCount, int bits) {
        if (rate <= 0 || channelCount <= 0 || bits != 16) return false;
        sampleRate = rate;
        channels = channelCount;
        bytesPerSample = bits / 8;
        return true;
    }

    @Implementation
    protected void setInputCount(int n) {
        count = n;
        pending = new short[n][];
        pendingPtsMs = new int[n];
        volume = new int[n];
        Arrays.fill(volume, 100);
        fadeIn = new int[n][];
        fadeOut = new int[n][];
    }

    @Implementation
    protected void setVolume(int i, int percent) {
        if (i < count) volume[i] = percent;
    }

    @Implementation
    protected void setFadeIn(int i, int startMs, int endMs) {
        if (i < count) fadeIn[i] = new int[] {startMs, endMs};
    }

    @Implementation
    protected void setFadeOut(int i, int startMs, int endMs) {
        if (i < count) fadeOut[i] = new int[] {startMs, endMs};
    }

    /** Takes sampleCount frames of input i, starting at the buffer's index 0, stamped ptsMs. */
    @Implementation
    protected void input(int i, ByteBuffer src, int sampleCount, int ptsMs) {
        if (i >= count) return;
        int n = Math.min(sampleCount * channels, src.capacity() / bytesPerSample);
        short[] s = new short[n];
        for (int k = 0; k < n; k++) {
            int lo = src.get(2 * k) & 0xff;
            int hi = src.get(2 * k + 1);
            s[k] = (short) ((hi << 8) | lo);
        }
        pending[i] = s;
        pendingPtsMs[i] = ptsMs;
    }

    /** Writes the mix of every pending input from index 0 and returns its frame count. */
    @Implementation
    protected int output(ByteBuffer dst) {
        int len = 0;
        for (short[] s : pending) if (s != null) len = Math.max(len, s.length);
        len = Math.min(len, dst.capacity() / bytesPerSample);
        for (int k = 0; k < len; k++) {
            double sum = 0;
            for (int i = 0; i < count; i++) {
                short[] s = pending[i];
                if (s == null || k >= s.length) continue;
                double tMs = pendingPtsMs[i] + (k / channels) * 1000.0 / sampleRate;
                sum += s[k] * gain(i, tMs);
            }
            int v = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sum)));
            dst.put(2 * k, (byte) v);
            dst.put(2 * k + 1, (byte) (v >> 8));
        }
        Arrays.fill(pending, null);
        return len / channels;
    }

    private double gain(int i, double tMs) {
        double g = volume[i] / 100.0;
        int[] in = fadeIn[i];
        if (in != null) {
            if (tMs < in[0]) g = 0;
            else if (tMs < in[1]) g *= (tMs - in[0]) / (in[1] - in[0]);
        }
        int[] out = fadeOut[i];
        if (out != null) {
            if (tMs >= out[1]) g = 0;
            else if (tMs > out[0]) g *= (out[1] - tMs) / (out[1] - out[0]);
        }
        return g;
    }
}
