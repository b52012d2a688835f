/*
 * Adapts a MediaParticle's ParticleSystem to the slot interface. SlotManager calls prepare first,
 * then requestFrame2 updates the particles for each requested time, and release stops the system
 * and drops the reference.
 */
package app.slot;

import android.util.Log;

import app.media.timeline.MediaParticle;
import particle.ParticleSystem;

import java.util.concurrent.Callable;

public class ParticleSlot implements Slot {
    public ParticleSystem particles = null;

    public ParticleSlot(MediaParticle mediaParticle, long duration) {
        log("MediaSlotParticle(" + mediaParticle.toString() + ")");
        particles = mediaParticle.getParticle();
        // The duration is divided by 1000 with truncation, so 5,000,000 sets a current time of
        // 5,000.
        particles.setCurrentTime(duration / 1000L);
    }

    @Override
    public boolean isReady() {
        Log.e("MediaSlotParticle", "nextSample()");
        return true;
    }

    @Override
    public Callable asCallable() {
        return new Callable() {
            @Override
            public Boolean call() {
                return isReady();
            }
        };
    }

    /**
     * The body is empty, but callers still build their message strings before calling it.
     */
    public final void log(String s, Object... params) {
        // Logging is disabled.
    }

    public void prepare() {
        log("prepare");
        particles.prepare();
    }

    public boolean requestFrame2(long time) {
        log("requestFrame(" + time + "), update particleManager");
        particles.updateParticles(time);
        return true;
    }

    public void stop() {
        log("stop");
        particles.stop();
    }

    @Override
    public void release() {
        log("release");
        stop();
        particles = null;
    }
}
