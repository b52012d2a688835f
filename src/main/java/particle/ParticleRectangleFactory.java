/*
 * Emits ParticleRectangle particles and builds their configuration from XML.
 * createParticleRectangleFactory fills one ParticleRectangleAttrib, first from the common
 * ParticleAttrib element and then from the ParticleAttribExt element, builds the factory around it
 * and registers it with an Emitter. spawnParticle later creates one particle per call, updates it
 * to the elapsed time and adds it to particles. Each particle reads its size and angle back from
 * the same attrib object through getConfig.
 */
package particle;

import android.text.TextUtils;

import java.util.Random;

import org.w3c.dom.Element;

public class ParticleRectangleFactory extends ParticleEmitter {
    /**
     * Quad footprint attributes
     */
    public ParticleRectangleAttrib attrib;

    public ParticleRectangleFactory(ParticleRectangleAttrib attrib,
                                    String name, Random random) {
        // Star is passed as the shape, matching the shape each ParticleRectangle sets on itself.
        super(name, attrib, Particle.ParticleShape.Star, random);

        this.attrib = attrib;
        // mipmap takes the additiveAlpha value that parsing left in the attrib before
        // construction.
        this.mipmap = attrib.additiveAlpha;

        logDebug("ParticleRectangleFactory, emit Interval %d, particle per frame %d"
                        , emitInterval, burstCount);
    }

    @Override
    public void logDebug(String pattern, Object... args) {
    }

    @Override
    public void logInfo(String pattern, Object... args) {
    }

    private static void logInfo3(String pattern, Object... args) {
    }

    @Override
    public void onProgress(float progress) {
    }

    /**
     * ParticleRectangle casts this result to ParticleRectangleAttrib, so attrib must stay of that
     * type.
     */
    @Override
    public EmitterConfig getConfig() {
        return attrib;
    }

    @Override
    public void spawnParticle(long creationTime, int epoch,
                                 long timeElapsed) {
        ParticleRectangle particle;

        // Animated particles start at index 0 with an animation count equal to drawables.size();
        // otherwise one image is chosen and the animation count is 1.
        if (animated)
            particle = new ParticleRectangle(this, epoch, creationTime,
                    0, drawables.size(), random);
        else {
            // A single image skips the random draw; with 4 images nextFloat() in [0, 1) maps to 0
            // through 3, and an empty list also gives 0.
            int idx = (1 == images.size()) ?
                    0 : (int) (random.nextFloat() * images.size());
            particle = new ParticleRectangle(this, epoch, creationTime,
                    idx, 1, random);
        }

        // The particle is advanced to timeElapsed before it joins the list.
        particle.update(timeElapsed);
        particles.add(particle);
    }

    /**
     * Common settings are parsed before the extension attributes, so for any field both sections
     * set, the extension value wins.
     */
    public static void createParticleRectangleFactory(Element factoryElement,
                                                      String id, Emitter emitter) {
        logInfo3("createParticleRectangleFactory, id %s", id);

        ParticleRectangleFactory.ParticleRectangleAttrib attribQuad = new ParticleRectangleFactory.ParticleRectangleAttrib();

        // parse the top level configuration attributes
        Element attribElement = (Element) factoryElement.getElementsByTagName("ParticleAttrib").item(0);
        ParticleEmitter.parseConfig(attribElement, attribQuad);

        // Parse the quad attributes
        parseParticleRectangleAttributes(factoryElement, attribQuad);

        // now create the factory
        ParticleRectangleFactory factory = new ParticleRectangleFactory(attribQuad, id, emitter.getRandom());
        emitter.addParticle(factory);
    }

    /**
     * Reads only the first ParticleAttribExt element; without one every field keeps its default.
     * Each attribute is applied only when present and non-empty, and integer flags treat any
     * nonzero value as true. A value that fails to parse throws NumberFormatException out of this
     * method.
     */
    public static void parseParticleRectangleAttributes(Element factoryElement,
                                                        ParticleRectangleAttrib attrib) {
        logInfo3("parseParticleRectangleAttributes");

        Element template = (Element) factoryElement.getElementsByTagName("ParticleAttribExt").item(0);
        if (null != template) {
            String value = template.getAttribute("AlignedCenter");
            if (!TextUtils.isEmpty(value))
                attrib.alignedCenter = 0 != Integer.parseInt(value) ? true : false;
            value = template.getAttribute("AdditiveAlpha");
            if (!TextUtils.isEmpty(value))
                attrib.additiveAlpha = 0 != Integer.parseInt(value) ? true : false;
            value = template.getAttribute("RectangleWidth");
            // A width or height of 0 makes ParticleRectangle fall back to the quad points.
            if (!TextUtils.isEmpty(value))
                attrib.rectangleWidth = (float) Float.parseFloat(value);
            value = template.getAttribute("RectangleHeight");
            if (!TextUtils.isEmpty(value))
                attrib.rectangleHeight = (float) Float.parseFloat(value);
            value = template.getAttribute("Angle");
            if (!TextUtils.isEmpty(value))
                attrib.angle = (float) Float.parseFloat(value);
            value = template.getAttribute("QuadX");
            if (!TextUtils.isEmpty(value))
                attrib.quadX = (float) Float.parseFloat(value);
            value = template.getAttribute("QuadY");
            if (!TextUtils.isEmpty(value))
                attrib.quadY = (float) Float.parseFloat(value);
            value = template.getAttribute("QuadX2");
            if (!TextUtils.isEmpty(value))
                attrib.quadX2 = (float) Float.parseFloat(value);
            value = template.getAttribute("QuadY2");
            if (!TextUtils.isEmpty(value))
                attrib.quadY2 = (float) Float.parseFloat(value);
            value = template.getAttribute("XInverse");
            if (!TextUtils.isEmpty(value))
                attrib.xInverse = 0 != Integer.parseInt(value) ? true : false;
            value = template.getAttribute("YInverse");
            if (!TextUtils.isEmpty(value))
                attrib.yInverse = 0 != Integer.parseInt(value) ? true : false;
            value = template.getAttribute("XYSwitch");
            if (!TextUtils.isEmpty(value))
                attrib.xySwitch = 0 != Integer.parseInt(value) ? true : false;
            value = template.getAttribute("ColorImage");
            // Any ColorImage except (None), in any letter case, adds one image path and turns
            // animation off.
            if (!TextUtils.isEmpty(value) && !value.equalsIgnoreCase("(None)")) {
                attrib.imagePaths.add(value);
                attrib.animated = Boolean.FALSE;
            }
        }
    }

    /**
     * The defaults describe a centered, non-additive 1x1 rectangle at angle 0 over the full 0..1
     * quad, with no flips and no swap.
     */
    public static class ParticleRectangleAttrib extends EmitterConfig {
        public boolean alignedCenter = true;
        public boolean additiveAlpha = false;
        public float rectangleWidth = 1.f;
        public float rectangleHeight = 1.f;
        public float angle = 0.f;
        public float quadX = 0.f;
        public float quadY = 0.f;
        public float quadX2 = 1.f;
        public float quadY2 = 1.f;
        public boolean xInverse = false;
        public boolean yInverse = false;
        public boolean xySwitch = false;
    }

}
