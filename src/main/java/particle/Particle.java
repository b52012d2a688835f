package particle;

import android.graphics.Color;

import java.util.Random;

/**
 * Abstract particle base class for all particles that implements common attributes.
 *
 * All sub classes must implement the following methods:
 *
 * abstract void log(String s, Object...v)
 * abstract void applyCurves(float progress)
 * abstract void updateMotion(long currentTime);
 */
public abstract class Particle {
    /**
     * The type of animation scaling.
     */
    public enum ScaleMode {
        NoChange,
        SmallToLarge,
        LargeToSmall,
        Random;
        public static ScaleMode[] all() { return new ScaleMode[] {
                NoChange, SmallToLarge, LargeToSmall, Random
        }; }
    }

    /**
     * The type of particle shape.
     */
    public enum ParticleShape {
        Bubble,
        Star,
        ParaCurve,
        Spiral;
        public static ParticleShape[] all() { return new ParticleShape[] {
                Bubble, Star, ParaCurve, Spiral
        }; }
    }

    /**
     * The particle type and random number generator.
     */
    public ParticleShape shape;
    public Random random;

    /**
     * The originating emitter.
     */
    public ParticleEmitter config;

    /**
     * The origin position where the particle started.
     */
    public Position3 origin;

    /**
     * The particle age.
     */
    public float progress;

    /**
     * The particle life and the base lifespan that was set from the configuration.
     */
    public long life, baseLife;

    /**
     * The particle alpha factor. 0 is transparent and 1 is opaque.
     */
    public float alpha;

    /**
     * The particle color.
     */
    public int color;

    /**
     * The start time and the time of the last update.
     */
    public long startTime;
    public long lastTime;

    /**
     * If true, the particle state has become dead.
     */
    public boolean dead;

    /**
     * The particle position.
     */
    public Position3 position;

    /**
     * The particle rotation angle.
     */
    public float angle;

    /**
     * The rotation speed.
     */
    public float spin;

    /**
     * The amount of size change from the initial to final state.
     */
    public float startScale, endScale;

    /**
     * The current size scale.
     */
    public float size;

    /**
     * The image index and the number of indices.
     */
    public int sourceIndex;
    public int animationCount;

    /**
     * The animation time between frames.
     */
    public long animationDuration;

    /**
     * The last updated time.
     */
    public long lastAnimationTime;

    /**
     * The particle size.
     */
    public float baseSize;

    /**
     * Creates a new particle with a shared random number generator and default values set.
     * @param originIndex  The origin index.
     * @param p  The particle format configuration from which this particle is based.
     * @param startTime  The start time.
     * @param imageIndex  The initial image or texture index.
     * @param imageCount  The number of images or textures available.
     * @param r  The shared random number generator to produce randomly generated values.
     */
    public Particle(int originIndex, ParticleEmitter p, long startTime, int imageIndex,
                    int imageCount, Random r) {
        config = p;
        ParticleEmitter.EmitterConfig base = p.getConfig();
        long lifespan = p.getLife();
        baseLife = lifespan;
        if (lifespan > 0) {
            // Variation only lengthens life, since nextFloat() lies in 0..1. Lifespan 1000 with
            // variation 20 and a draw of 0.5 gives 1100. A lifespan of 0 or less takes the
            // emitter's context duration instead.
            life = (long)(lifespan * (1 +
                r.nextFloat() * p.getLifeVariation() / 100.0f));
        } else {
            life = config.getContextDuration();
        }
        progress = 0;
        this.startTime = startTime;
        // lastTime starts at startTime so the first motion step measures time from creation.
        lastTime = startTime;
        dead = false;
        random = r;
        ScaleMode mode = ScaleMode.NoChange;
        if (mode == ScaleMode.Random) {
            if (randomBetween(0.0f, 1.0f) > 0.5f) {
                mode = ScaleMode.SmallToLarge;
            } else {
                mode = ScaleMode.LargeToSmall;
            }
        }
        if (mode == ScaleMode.NoChange) {
            startScale = 1.0f;
            endScale = 1.0f;
        } else if (mode == ScaleMode.SmallToLarge) {
            startScale = randomBetween(0.0f, 1.0f);
            endScale = startScale + randomBetween(0.0f, 1.0f) * base.speed;
        } else if (mode == ScaleMode.LargeToSmall) {
            endScale = randomBetween(0.0f, 1.0f);
            startScale = endScale + randomBetween(0.0f, 1.0f) * base.speed;
        }
        sourceIndex = imageIndex;
        animationCount = imageCount;
        animationDuration = 0;
        lastAnimationTime = 0;
        angle = 0;
        // BubbleParticle copies this white into initialColor as the base for its color curve.
        color = Color.WHITE;
    }

    /**
     * Interface for classes that need to log particle engine debug output. This method
     * behaves like String.format but writes the string to a debug logger instead.
     * @param message The output message message format.
     * @param values The additional values to be formatted into the message. May be omitted.
     */
    public abstract void log(String message, Object ...values);

    /**
     * Receives the same progress value that update stores in the field.
     */
    public abstract void applyCurves(float progress);
    public abstract void updateMotion(long currentTime);

    /**
     * Utility function that returns the color with an applied alpha transparency level.
     * @param color  The opaque color.
     * @param alpha  The alpha value in the range 0 to 1 inclusive where 0 is transparent.
     * @return  The color with the given alpha value.
     */
    public static int withAlpha(int color, float alpha) {
        // This scales the color's existing alpha rather than replacing it, so alpha 255 with 0.5
        // gives 127. alpha is expected within 0..1 so the channel stays within 0..255.
        return Color.argb((int)(alpha * Color.alpha(color)),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Interpolates the size scale from the current progress.
     */
    public final void interpolateScale() {
        // Size runs linearly from startScale at progress 0 to endScale at progress 1, so 1 to 3 at
        // 0.5 gives 2.
        size = startScale + progress * (endScale - startScale);
    }

    /**
     * Gets the color of the particle.
     * @return  The particle color.
     */
    public int getColor() {
        return withAlpha(color, alpha);
    }

    public Position3 getPosition() { return position; }

    /**
     * Returns a random floating point value between the first and last values.
     * @param start  The first value.
     * @param end    The last value.
     * @return The random value.
     */
    public float randomBetween(float start, float end) {
        // The result lies in [start, end), since nextFloat() never returns 1. 2 to 4 with a draw
        // of 0.25 gives 2.5.
        return start + (end - start) * random.nextFloat();
    }

    /**
     * Updates the particle progress, size, animation source, motion and curves.
     * @param currentTime  The current time.
     */
    public final void update(long currentTime){
        // The test is strictly greater, so at elapsed == life the particle still updates with
        // progress 1. This class never clears dead.
        if ((currentTime - startTime) > life) {
            dead = true;
            log("Update at %d, dead" +
                    " (life %d, elapsed time %d)",
                    currentTime, life, (currentTime - startTime));
        } else {
            // progress must be set before interpolateScale and the subclass hooks, which all read
            // it. For example, 500 elapsed of a 2000 life gives 0.25.
            progress = (float)(currentTime - startTime) / (float)life;
            interpolateScale();
            if (animationDuration > 0 && animationCount > 1) {
                // This advances at most one image per update and wraps to 0, so with 4 images
                // index 3 goes to 0. lastAnimationTime starts at 0, so the first update past
                // animationDuration advances right away.
                if ((currentTime - lastAnimationTime) >= animationDuration) {
                    sourceIndex++;
                    if (sourceIndex >= animationCount) {
                        sourceIndex = 0;
                    }
                    lastAnimationTime = currentTime;
                }
            }
            // alpha is reset from the emitter on every update. This lets the subclass scale it in
            // updateMotion without the factor compounding across frames.
            alpha = config.getFactoryValue();
            // updateMotion runs before applyCurves, so values the curves set override those
            // computed during motion for this frame.
            updateMotion(currentTime);
            applyCurves(progress);
            log("Update at %d, progress %f, position (%f, %f, %f), color 0x%08X, angle %f, fade rate %f",
                    currentTime, progress, position.posX, position.posY,
                    position.posZ, color, angle, alpha);
        }
    }
}
