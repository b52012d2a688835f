/*
 * Builds one rectangular particle for a ParticleRectangleFactory. The constructor reads the
 * factory's ParticleRectangleAttrib, places the particle at the factory frame for its epoch and
 * derives an unscaled width and height. updateMotion then multiplies them by the particle's size
 * on every update.
 */
package particle;

import java.util.Random;

public class ParticleRectangle extends Particle {
    /**
     * Unscaled width and height, each 100 times the configured extent; updateMotion scales them by
     * size into baseSize and spin.
     */
    public float baseWidth;
    public float baseHeight;
    public int color3;
    public ParticleRectangleFactory factory;

    public ParticleRectangle(ParticleRectangleFactory factory, int epoch,
                             long creationTime, int initialIndex,
                             int animationCount, Random random) {
        super(epoch, factory, creationTime, initialIndex, animationCount, random);

        this.factory = factory;
        this.shape = ParticleShape.Star;

        // initialize frame
        ParticleRectangleFactory.ParticleRectangleAttrib attrib =
                (ParticleRectangleFactory.ParticleRectangleAttrib) factory.getConfig();
        origin = factory.getFactoryFrame(epoch);
        position = new Position3(origin);
        // With the attribute defaults of 1 this branch gives 100x100; the quad points are used
        // only when either dimension is configured as 0.
        if ((0 != attrib.rectangleWidth) && (0 != attrib.rectangleHeight)) {
            baseSize = attrib.rectangleWidth;
            spin = attrib.rectangleHeight;
        } else {
            // no valid rectangle size
            // get from the default quad points
            float px = attrib.quadX;
            float py = attrib.quadY;
            float hx = attrib.quadX2;
            float hy = attrib.quadY2;
            // Swapping comes before the inversions, so XInverse then acts on what were the Y
            // coordinates.
            if (attrib.xySwitch) {
                float tmp = px;
                px = py;
                py = tmp;
                tmp = hx;
                hx = hy;
                hy = tmp;
            }
            if (attrib.xInverse) {
                px = 1.f - px;
                hx = 1.f - hx;
            }
            if (attrib.yInverse) {
                py = 1.f - py;
                hy = 1.f - hy;
            }
            // Absolute extents: quad points (0.2, 0.9) and (0.7, 0.1) give 0.5 by 0.8, which
            // become 50 by 80 below, or 80 by 50 with XYSwitch.
            baseSize = hx > px ? hx - px : px - hx;
            spin = hy > py ? hy - py : py - hy;
        }
        baseSize *= 100.f;
        // From here on spin carries the height, alongside baseSize as the width.
        spin *= 100.f;
        baseWidth = baseSize;
        baseHeight = spin;

        // initialize angle
        angle = attrib.angle;

        // initialize life
        color3 = color;
        applyCurves(0);

        logVerbose("ParticleRectangle, life %d, start time %d, color 0x%08x"
                        , life, startTime, color);
        logVerbose("                   source index %d, animation count %d, animation update duration %d"
                        , sourceIndex, this.animationCount, animationDuration);
        logVerbose("                   size %fx%f, position (%f, %f, %f), angle %f"
                        , baseSize, spin
                        , position.posX, position.posY, position.posZ
                        , angle);
    }

    @Override
    public void log(String pattern, Object... args) {
    }

    public void logVerbose(String pattern, Object... args) {
    }

    /**
     * Calls factory.isReady() only when baseLife is positive; its return value is not kept.
     */
    @Override
    public void applyCurves(float ratio) {
        if (baseLife > 0L) {
            factory.isReady();
        }
    }

    /**
     * With baseWidth 50, baseHeight 80 and size 0.5, baseSize becomes 25 and spin 40.
     */
    @Override
    public void updateMotion(long timeElapsed) {
        baseSize = baseWidth * size;
        spin = baseHeight * size;
        lastTime = timeElapsed;
    }
}
