// Stand-in for the native library "SoundTouch" under Robolectric: changes tempo by taking PCM
// frames (channels x bytes-per-sample as given to setup) at the tempo's step; pitch is kept
// per frame; output waits in a per-handle queue until read.
package shadows;

import com.torletro.cesar.renderengine.audio.SoundTouch;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(SoundTouch.class)
public class ShadowSoundTouch {
    private static final Map<Integer, Stream> streams = new HashMap<>();

    private static final class Stream {
        int frameBytes = 2;
        float tempo = 1f;
        double readPos;
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
    }

    @Implementation
    protected static void __staticInitializer__() {}

    private static Stream stream(int handle) {
        return streams.computeIfAbsent(handle, h -> new Stream());
    }

    @Implementation
    protected static void setup(int handle, int channels, int sampleRate, int bytesPerSample, float tempo, float pitch) {
        Stream s = new Stream();
        s.frameBytes = Math.max(1, channels * bytesPerSample);
        s.tempo = tempo;
        streams.put(handle, s);
    }

    @Implementation
    protected static void setTempo(int handle, float tempo) {
        stream(handle).tempo = tempo;
    }

    @Implementation
    protected static void putBytes(int handle, byte[] buffer, int numBytes) {
        Stream s = stream(handle);
        s.in.write(buffer, 0, numBytes);
        byte[] src = s.in.toByteArray();
        int frames = src.length / s.frameBytes;
        while (s.readPos < frames) {
            int f = (int) s.readPos;
            s.out.write(src, f * s.frameBytes, s.frameBytes);
            s.readPos += s.tempo;
        }
        int used = Math.min((int) s.readPos, frames);
        s.readPos -= used;
        s.in.reset();
        s.in.write(src, used * s.frameBytes, src.length - used * s.frameBytes);
    }

    @Implementation
    protected static int getBytes(int handle, byte[] output, int maxBytes) {
        Stream s = stream(handle);
        byte[] ready = s.out.toByteArray();
        int n = Math.min(maxBytes, ready.length);
        System.arraycopy(ready, 0, output, 0, n);
        s.out.reset();
        s.out.write(ready, n, ready.length - n);
        return n;
    }

    @Implementation
    protected static void clearBytes(int handle) {
        Stream s = stream(handle);
        s.in.reset();
        s.out.reset();
        s.readPos = 0;
    }

    @Resetter
    public static void reset() {
        streams.clear();
    }
}
