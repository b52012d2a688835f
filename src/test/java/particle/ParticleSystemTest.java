package particle;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParticleSystemTest {

    /** A stop right after prepare ends the decoding thread even when the thread has not run yet. */
    @Test
    public void stopRightAfterPrepareEndsTheDecodingThread() throws InterruptedException {
        ParticleSystem system = new ParticleSystem();
        for (int i = 0; i < 50; i++) {
            system.prepare();
            system.stop();
            Thread thread = system.decodingThread;
            thread.join(1000);
            assertFalse("decoding thread still running after stop, round " + i, thread.isAlive());
        }
    }
}
