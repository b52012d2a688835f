/*
 * Static instanceof checks telling whether a timeline clip is a TimelineTitleClip,
 * TimelineParticleClip or TimelinePiPClip.
 */
package app.layer;

import com.renvivel.ycvbeauty.movie.gson.TimelineClip;
import com.renvivel.ycvbeauty.movie.gson.TimelineParticleClip;
import com.renvivel.ycvbeauty.movie.gson.TimelinePiPClip;
import com.renvivel.ycvbeauty.movie.gson.TimelineTitleClip;

/**
 * Tells the kind of an overlay clip, for the layer builder's dispatch.
 */
public final class OverlayClipKinds {

    /**
     * Private, as the class holds only static checks.
     */
    private OverlayClipKinds() {
    }

    /**
     * Subclasses also match, and a null clip gives false, as instanceof does.
     */
    public static boolean isTitle(TimelineClip clip) {
        return clip instanceof TimelineTitleClip;
    }

    public static boolean isParticle(TimelineClip clip) {
        return clip instanceof TimelineParticleClip;
    }

    public static boolean isPiP(TimelineClip clip) {
        return clip instanceof TimelinePiPClip;
    }
}
