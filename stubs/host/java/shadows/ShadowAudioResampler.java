// Stand-in for the native library "AudioResampler" under Robolectric: linear-interpolation
// resampling of 16-bit PCM with channel up/down mixing, done in Java.
package shadows;

import com.torletro.cesar.renderengine.audio.AudioResampler;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioResampler.class)
public class ShadowAudioResampler {
    private int inFreq = 44100, inCh = 2, inBy = 2, outFreq = 48000, outCh = 2, outBy = 2;

    /**
     * Because this body is empty, Robolectric skips AudioResampler's own static initializer, and
     * none of its class-load work runs under test.
     */
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation protected long nativeCreate() { return System.identityHashCode(this) | 1L; }
    @Implementation protected void nativeInit(long h) {}
    @Implementation protected void nativeRelease(long h) {}
    @Implementation protected void nativeSetInFreq(long h, int v) { inFreq = v; }
    @Implementation protected void nativeSetInCh(long h, int v) { inCh = v; }
    @Implementation protected void nativeSetInByPS(long h, int v) { inBy = v; }
    @Implementation protected void nativeSetOutFreq(long h, int v) { outFreq = v; }
    @Implementation protected void nativeSetOutCh(long h, int v) { outCh = v; }
    @Implementation protected void nativeSetOutByPS(long h, int v) { outBy = v; }

    @Implementation
    protected int nativeEstimateOutputSize(long h, int inputSize) {
        long frames = (long) inputSize / (inCh * inBy);
        return (int) ((frames * outFreq + inFreq - 1) / inFreq + 1) * outCh * outBy;
    }

    @Implementation
    protected int nativeRun(long h, byte[] in, int inSize, byte[] out) {
        int inFrames = inSize / (inCh * inBy);
        if (inFrames == 0) return 0;
        int outFrames = (int) ((long) inFrames * outFreq / inFreq);
        outFrames = Math.min(outFrames, out.length / (outCh * outBy));
        double step = (double) inFreq / outFreq;
        for (int f = 0; f < outFrames; f++) {
            double pos = f * step;
            int i0 = Math.min((int) pos, inFrames - 1);
            int i1 = Math.min(i0 + 1, inFrames - 1);
            double frac = pos - i0;
            for (int c = 0; c < outCh; c++) {
                double a = channel(in, i0, c), b = channel(in, i1, c);
                int v = (int) Math.round(a + (b - a) * frac);
                write(out, (f * outCh + c) * outBy, v);
            }
        }
        return outFrames * outCh * outBy;
    }

    /** Value of output channel c at input frame i: same channel, mono spread, or a down-mix. */
    private double channel(byte[] in, int frame, int c) {
        if (inCh == outCh || inCh > 1 && outCh > 1) return read(in, (frame * inCh + Math.min(c, inCh - 1)) * inBy);
        if (inCh == 1) return read(in, frame * inBy);
        double sum = 0;
        for (int k = 0; k < inCh; k++) sum += read(in, (frame * inCh + k) * inBy);
        return sum / inCh;
    }

    private int read(byte[] b, int off) {
        return inBy == 1 ? ((b[off] & 0xff) - 128) << 8 : (b[off + 1] << 8) | (b[off] & 0xff);
    }

    private void write(byte[] b, int off, int v) {
        v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
        if (outBy == 1) {
            b[off] = (byte) ((v >> 8) + 128);
        } else {
            b[off] = (byte) v;
            b[off + 1] = (byte) (v >> 8);
        }
    }
}
