package app.fade;

/**
 * Audio level and fades of a cut: a base volume and a fade-in and a fade-out, each given as a start
 * in media time and a duration (microseconds); a start of -1 means that fade is off.
 */
public class FadeSettings {

    public final double volume;
    public final FadeRegion fadeIn;
    public final FadeRegion fadeOut;

    public FadeSettings(double volume, long fadeInStart, long fadeInDuration,
                        long fadeOutStart, long fadeOutDuration) {
        this.volume = volume;
        this.fadeIn = new FadeRegion(fadeInStart, fadeInStart == -1 ? -1 : fadeInStart + fadeInDuration);
        this.fadeOut = new FadeRegion(fadeOutStart, fadeOutStart == -1 ? -1 : fadeOutStart + fadeOutDuration);
    }

    public FadeSettings copy() {
        return new FadeSettings(volume, fadeIn.start, fadeIn.end - fadeIn.start,
                fadeOut.start, fadeOut.end - fadeOut.start);
    }

    public double getVolume() {
        return volume;
    }

    public double getBaseVolume() {
        return volume;
    }

    public FadeRegion getFadeIn() {
        return fadeIn;
    }

    public FadeRegion getFadeOut() {
        return fadeOut;
    }
}
