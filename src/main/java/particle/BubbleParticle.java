package particle;

import java.util.Random;

/**
 * A bubble particle that moves along a direction with gravity and an optional wave motion.
 */
public class BubbleParticle extends Particle {
    /**
     * Unit vector along which gravity is applied.
     */
    public static Vector3 upVector = new Vector3(0, 1, 0);

    /**
     * The bubble factory holding the bubble configuration.
     */
    public ParticleBubbleFactory config2;

    /**
     * The particle movement direction and speed.
     */
    public Vector3 direction;
    public float speed;

    /**
     * The angular speed with the variation applied. The angular speed is specified in
     * radians per second.
     */
    public float angularSpeed;

    /**
     * The initial size that is scaled based on particle age.
     */
    public float baseSize2;

    /**
     * The progress values where fading in ends and fading out starts.
     */
    public float fadeIn, fadeOut;

    /**
     * The base speed with the variation applied.
     */
    public float baseAngularSpeed;

    /**
     * The initial color passed to the color curve.
     */
    public int initialColor;

    /**
     * The current gravity acceleration expressed as a vector offset.
     */
    public Vector3 gravity;

    /**
     * The local gravity strength.
     */
    public float gravityStrength;

    /**
     * The current velocity that is incremented per call to update.
     */
    public Vector3 velocity;

    /**
     * The wave forces that are applied along the axis of rotation.
     */
    public Vector3 waveAcceleration, waveOffset;

    /**
     * The wave period that modifies the acceleration.
     */
    public long wavePeriod;

    /**
     * The wave asymmetric that modifies the period.
     */
    public float waveJitter;

    /**
     * The time elapsed on waves calculations.
     */
    public long waveElapsed;

    /**
     * The base wave period used to jitter on reset.
     */
    public long baseWavePeriod;

    /**
     * The base wave period before any curve scale is applied.
     */
    private long initialWavePeriod;

    /**
     * The angular speed before any curve scale is applied.
     */
    private float initialAngularSpeed;

    /**
     * Creates a bubble particle.
     * @param star  The bubble factory holding the bubble configuration.
     * @param startTime  The start time for interpolation.
     * @param random     The shared random number generator.
     */
    public BubbleParticle(ParticleBubbleFactory star, int originIndex, long startTime, int imageIndex,
                          int imageCount, Random random) {
        super(originIndex, star, startTime, imageIndex, imageCount, random);
        config2 = star;
        shape = ParticleShape.Bubble;
        ParticleBubbleFactory.BubbleAttributes a = (ParticleBubbleFactory.BubbleAttributes)star.getConfig();
        // Initialize the position and movement.
        origin = config2.getFactoryFrame(originIndex);
        position = new Position3(origin);
        direction = config2.getFactoryShape(originIndex);
        float f = random.nextFloat() * star.getSizeVariation() / 100.0f;
        // Size variation only enlarges, so size 10 with variation 50 and a draw of 0.4 gives 12.
        // baseSize2 keeps this value, which later updates multiply from.
        baseSize2 = baseSize = a.size * (1 + f);
        spin = 0; // No spin support yet.
        // Captures the color set by Particle before any curve changes it.
        initialColor = color;

        // Initialize the bubble movement speed.
        f = random.nextFloat() * a.radianSpeedVariation / 100.0f;
        angularSpeed = a.radianSpeed * (1 + f);
        initialAngularSpeed = angularSpeed;
        f = random.nextFloat() * star.getSpeedVariation() / 100.0f;
        // Speed is scaled by 0.01, so speed2 200 with no variation gives 2. baseAngularSpeed keeps
        // this value so applyCurves can rescale speed without compounding.
        speed = a.speed2 * (1 + f) * 0.01f;
        baseAngularSpeed = speed;

        // Initialize the bubble wave used to create a sinusoidal movement. The wave acceleration
        // flips its direction each wave period. The asymmetric value is a percentage by which the
        // wave period jitters.
        if (a.wavePeriod > 0) {
            // The period only grows with variation, and wavePeriod spans a full swing, twice the
            // jittered half period. Without a positive a.wavePeriod the wave vectors stay null and
            // wavePeriod stays 0, which updateMotion uses to skip the wave step.
            long period = (long)(a.wavePeriod * (1 + random.nextFloat() * star.getWaveVariation() / 100.0f));
            baseWavePeriod = wavePeriod = 2 * period;
            initialWavePeriod = baseWavePeriod;
            // Create an offset that tracks the movement on alternate sides of the center of the wave.
            waveAcceleration = new Vector3(direction.dirY, -direction.dirX, direction.dirZ);
            if (random.nextFloat() > 0.5f) {
                waveAcceleration.scale(-1.0f);
            }
            f = random.nextFloat() * a.accelerationVariation / 100.0f;
            float scale = a.acceleration * (1 + f) * 0.01f;
            waveAcceleration.scale(scale);
            waveElapsed = 0;
            waveOffset = new Vector3(waveAcceleration);
            // The offset starts at minus acceleration times the half period. It climbs through
            // zero after one half period and reaches the opposite extreme at wavePeriod, where
            // updateMotion flips the acceleration. An acceleration of 1 and a half period of 500
            // run -0.5, 0, +0.5.
            waveOffset.scale(-period / 1000.0f);
            waveJitter = a.asymmetric;
        }

        // Initialize the force of gravity along the up vector with its strength applied.
        gravity = new Vector3(upVector);
        // Gravity points along upVector scaled by a.gravity / 100, and the sign of a.gravity
        // chooses up or down.
        gravityStrength = a.gravity * 0.01f;
        gravity.scale(gravityStrength);

        // Start the velocity at rest.
        velocity = new Vector3(0, 0, 0);
        fadeIn = a.fadeInEnd;
        fadeOut = a.fadeOutStart;
        // This is the time per image, so 1000 over 4 images gives 250.
        animationDuration = a.animationDuration / imageCount;

        // This call runs after every field applyCurves reads has been set, so the curves start
        // from progress 0 before the first update.
        applyCurves(0);
        trace("ParticleBubble, life %d, start time %d, fade(%f, %f), color 0x%08x",
                life, startTime, fadeIn, fadeOut, color);
        trace("                source index %d, animation count %d, animation update duration %d",
                sourceIndex, animationCount, animationDuration);
        trace("                size %f, position (%f, %f, %f), radian speed %f",
                baseSize, position.posX, position.posY, position.posZ, angularSpeed);
        trace("                direction (%f, %f, %f), Velocity %f, gravity (%f, %f, %f)",
                direction.dirX, direction.dirY, direction.dirZ, speed,
                gravity.dirX, gravity.dirY, gravity.dirZ);
        if (baseWavePeriod > 0) {
            trace("                WavePeriod %d, Wave acceleration (%f, %f, %f)",
                    wavePeriod, waveAcceleration.dirX, waveAcceleration.dirY, waveAcceleration.dirZ);

        }
    }

    /**
     * Discards debug output.
     */
    @Override
    public void log(String s, Object ...v) {
    }

    public void trace(String s, Object ...v) {
    }

    @Override
    public void applyCurves(float progress) {
        // Curves apply only when the emitter has a positive base life and the factory is ready.
        // Otherwise the values from construction and motion stay in place.
        if (baseLife > 0) {
            if (config2.isReady()) {
                color = config2.getColor3(this.progress, initialColor);
                angle = config2.getAngle2(progress, angle);
                float scale = config2.getSizeScale2(progress, 1.0f);
                // This overrides the baseSize that updateMotion set earlier in the same update.
                baseSize = baseSize2 * scale * size;
                spin = 0; // No spin support yet.
                scale = config2.getWaveScale2(progress, 1.0f);
                baseWavePeriod = (long)(initialWavePeriod * scale);
                scale = config2.getSpeedScale2(progress, 1.0f);
                // speed and gravity are rebuilt from their base values on each call, so their
                // curve scales do not accumulate.
                speed = baseAngularSpeed * scale;
                scale = config2.getGravityScale2(progress, 1.0f);
                float grav = gravityStrength * scale;
                gravity = new Vector3(upVector);
                gravity.scale(grav);
                scale = config2.getRadianSpeedScale2(progress, 1.0f);
                angularSpeed = initialAngularSpeed * scale;
            }
        }
    }

    @Override
    public void updateMotion(long currentTime) {
        // Calculate the scalar for the overall transparency of this frame, where 0 is
        // transparent and 1 is opaque. It rises during the fade in and falls during the fade out.
        float scalar;
        // Fade in rises linearly, so fadeIn 0.2 at progress 0.1 gives 0.5. Fade out falls to 0 at
        // progress 1, so fadeOut 0.8 at progress 0.9 gives 0.5. The checks against 0 and 1 keep
        // each divisor nonzero.
        if (fadeIn != 0 && progress < fadeIn) {
            scalar = progress / fadeIn;
            log("Update at %d, progress %f, fade in  %f", currentTime, progress, scalar);
        } else if (fadeOut != 1 && progress > fadeOut) {
            scalar = (1 - progress) / (1 - fadeOut);
            log("Update at %d, progress %f, fade out  %f", currentTime, progress, scalar);
        } else {
            scalar = 1;
            log("Update at %d, progress %f", currentTime, progress);
        }
        // Particle.update resets alpha just before this call, so the scalar applies once per
        // frame.
        alpha *= scalar;

        // Elapsed time since the last step, divided by 1000 below to match the per-second speeds.
        long elapse = (currentTime - lastTime);
        Vector3 v = new Vector3(direction);
        v.scale(speed * elapse / 1000.0f);
        Vector3 a = new Vector3(gravity);
        a.scale(elapse / 1000.0f);
        // Gravity accumulates into velocity first, so this step's acceleration already affects
        // this step's displacement.
        velocity.add(a);
        v.add(velocity);
        if (wavePeriod > 0) {
            a = new Vector3(waveAcceleration);
            a.scale(elapse / 1000.0f);
            waveOffset.add(a);
            waveElapsed += elapse;
            // Overshoot is dropped rather than carried over. The new period is baseWavePeriod
            // times a factor in [1 - j, 1 + j), so jitter 20 around 1000 gives 800 to 1200.
            if (waveElapsed > wavePeriod) {
                waveElapsed = 0;
                waveAcceleration.scale(-1.0f);
                float jitter = waveJitter / 100.0f;
                wavePeriod = (long)(baseWavePeriod * (1 - jitter + 2 * jitter * random.nextFloat()));
            }
            v.add(waveOffset);
        }
        position.addVector(v);
        angle += (angularSpeed * elapse / 1000.0f);
        baseSize = baseSize2 * size;
        spin = 0; // No spin support yet.
        // This must stay the last step so the next call measures elapsed time from here.
        lastTime = currentTime;
        log("Update at %d, progress %f, done", currentTime, progress);
    }
}
