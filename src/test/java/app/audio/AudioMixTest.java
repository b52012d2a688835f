/*
 * Drives the mixer with hand-built PCM: pcm packs shorts into a buffer and at reads them back.
 * Each assertion checks one mixed sample.
 */
package app.audio;

import static org.junit.Assert.assertEquals;

import com.torletro.audio.AudMixer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mixed chunk as AudioIterator.prepareMixedBuffer builds it: per-input volume, fade-in, clipping. */
@RunWith(RobolectricTestRunner.class)
public class AudioMixTest {

    /**
     * Packs each sample as little-endian 16-bit PCM, low byte first and then high byte.
     */
    private static AudioBuffer pcm(short... samples) {
        byte[] b = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            b[2 * i] = (byte) samples[i];
            b[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        AudioBuffer buf = new AudioBuffer(b.length);
        buf.append(b, 0, b.length);
        buf.setPosition(0);
        return buf;
    }

    private static short at(AudioBuffer buf, int i) {
        byte[] a = buf.getArray();
        // Masking the low byte stops its sign from spreading into the high bits of the sample.
        return (short) ((a[2 * i + 1] << 8) | (a[2 * i] & 0xff));
    }

    @Test
    public void mixesInputsByVolumeAndFadeAndClips() {
        AudMixer mixer = new AudMixer();
        mixer.setFormat(1000, 1, 16);
        mixer.setInputCount(2);
        mixer.setVolume(0, 50);
        mixer.setVolume(1, 100);
        mixer.setFadeIn(1, 0, 4);
        mixer.input(0, pcm((short) 1000, (short) 1000, (short) 30000, (short) 30000).getBuffer(), 4, 0);
        mixer.input(1, pcm((short) 800, (short) 800, (short) 800, (short) 30000).getBuffer(), 4, 0);
        AudioBuffer out = new AudioBuffer(8);
        assertEquals(4, mixer.output(out.getBuffer()));
        // Input 0 at volume 50 gives 500, 500, 15000 and 15000. Input 1's expected share grows as
        // sample i times i/4, adding 0, 200 and 400. The last sample would sum to 15000 + 22500 =
        // 37500, which clips to 32767.
        assertEquals(500, at(out, 0));
        assertEquals(700, at(out, 1));
        assertEquals(15400, at(out, 2));
        assertEquals(Short.MAX_VALUE, at(out, 3));
    }
}
