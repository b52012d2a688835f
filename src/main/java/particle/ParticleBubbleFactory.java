/*
 * Turns an XML particle description into a bubble particle emitter, then keeps its emission
 * settings in step with a progress value. load gives a BubbleAttributes fourteen empty keyframe
 * curves, fills it from the ParticleAttrib element through parseConfig and from ParticleAttribExt
 * through parseAttributes, and registers a new factory with the given Emitter. Each onProgress
 * call rescales the size, wave and speed variations, emit interval, particle limit, life and life
 * variation from their curves, and calls updateMaxParticleCount once if the limit or either life
 * value changed. spawnParticle creates BubbleParticle objects, and the get*2 methods expose
 * per-progress curve values from the same attributes object. detachContext clears all fourteen
 * curves after the superclass detaches.
 */
package particle;

import android.text.TextUtils;

import java.util.Random;

import org.w3c.dom.Element;

public class ParticleBubbleFactory extends ParticleEmitter {
    /**
     * The same object is handed to the superclass, returned by getConfig and emptied by
     * detachContext, so all three see one shared configuration.
     */
    public BubbleAttributes attributes;
    /**
     * Each *Base field is set once in the constructor and never written again, because onProgress
     * rebuilds the matching current field as curve scale times base; scaling the current value
     * instead would compound across calls.
     */
    public float sizeVariationBase;
    public float sizeVariation;
    public float waveVariationBase;
    public float waveVariation;
    public float speedVariationBase;
    public float speedVariation;
    /**
     * Set only in the constructor, and only by the seven curves checked there; the variation, emit
     * interval, max count and life curves never set it.
     */
    public boolean hasParticleCurves;

    public ParticleBubbleFactory(BubbleAttributes attr, String id, Random random) {
        super(id, attr, Particle.ParticleShape.Bubble, random);
        attributes = attr;
        // mipmap takes its value from the additive-alpha flag.
        mipmap = attr.additiveAlpha;
        // The chained assignment starts current equal to base, so before the first onProgress
        // getSizeVariation returns the configured amount, 200 by default.
        sizeVariationBase = sizeVariation = attr.sizeVariationAmount;
        waveVariationBase = waveVariation = attr.wavePeriodVariation;
        speedVariationBase = speedVariation = attr.speedVariationAmount;
        // any per-particle curve with keyframes makes particles follow time
        if (attr.colorCurve.size() > 0) {
            hasParticleCurves = true;
        }
        if (attr.angleCurve.size() > 0) {
            hasParticleCurves = true;
        }
        if (attr.sizeCurve.size() > 0) {
            hasParticleCurves = true;
        }
        if (attr.waveCurve.size() > 0) {
            hasParticleCurves = true;
        }
        if (attr.speedCurve.size() > 0) {
            hasParticleCurves = true;
        }
        if (attr.gravityCurve.size() > 0) {
            hasParticleCurves = true;
        }
        if (attr.radianSpeedCurve.size() > 0) {
            hasParticleCurves = true;
        }
        logDebug("ParticleBubbleFactory, emit Interval %d, particle per frame %d", emitInterval, burstCount);
        logDebug("    Using animation %b, source image count %d", animated, attributes.imagePaths.size());
    }

    /**
     * The curves are allocated before any parsing because parseAttributes fills these same objects
     * in place, and the constructor and detachContext call size() and clear() on every one of
     * them.
     */
    public static void load(Element parentNode, String name, Emitter emitter) {
        logInfo2("createParticleBubbleFactory, id %s", name);

        BubbleAttributes attr = new BubbleAttributes();
        attr.colorCurve = Keyframes.forType(Keyframes.ValueType.Color);
        attr.angleCurve = Keyframes.forType(Keyframes.ValueType.Float);
        attr.sizeCurve = Keyframes.forType(Keyframes.ValueType.Float);
        attr.waveCurve = Keyframes.forType(Keyframes.ValueType.Float);
        attr.speedCurve = Keyframes.forType(Keyframes.ValueType.Float);
        attr.gravityCurve = Keyframes.forType(Keyframes.ValueType.Float);
        attr.radianSpeedCurve = Keyframes.forType(Keyframes.ValueType.Float);
        attr.sizeVariationCurve = Keyframes.forType(Keyframes.ValueType.Float);
        attr.waveVariationCurve = Keyframes.forType(Keyframes.ValueType.Float);
        attr.speedVariationCurve = Keyframes.forType(Keyframes.ValueType.Float);
        attr.emitIntervalCurve = Keyframes.forType(Keyframes.ValueType.Long);
        attr.maxCountCurve = Keyframes.forType(Keyframes.ValueType.Float);
        attr.lifeScaleCurve = Keyframes.forType(Keyframes.ValueType.Float);
        attr.lifeVariationScaleCurve = Keyframes.forType(Keyframes.ValueType.Float);

        // getElementsByTagName searches all descendants, so the first ParticleAttrib in document
        // order is used even if it is nested deeper.
        Element attrElem = (Element) parentNode.getElementsByTagName("ParticleAttrib").item(0);
        parseConfig(attrElem, attr);

        // ParticleAttribExt values are read after parseConfig has run, and into the same attr
        // object.
        parseAttributes(parentNode, attr);

        // The particle draws from the emitter's Random, so its random values share one sequence
        // with the emitter.
        emitter.addParticle(new ParticleBubbleFactory(attr, name, emitter.getRandom()));
    }

    /**
     * The initializers are the values kept whenever an attribute is absent or empty in
     * ParticleAttribExt, or when that element is missing.
     */
    public static class BubbleAttributes extends EmitterConfig {
        public long animationDuration = 1000;
        public float size = 3.0f;
        public float sizeVariationAmount = 200.0f;
        public long wavePeriod = 1000;
        public float wavePeriodVariation = 100.0f;
        /**
         * Filled from the "Speed" attribute.
         */
        public float speed2 = 5.0f;
        public float speedVariationAmount = 100.0f;
        public float acceleration = 0.15f;
        public float accelerationVariation = 70.0f;
        public float asymmetric = 0.0f;
        public float gravity = 0.0f;
        public boolean additiveAlpha = false;
        public boolean alignedCenter = true;
        public float bounce = 0.0f;
        public float bounceRight = 0.0f;
        public float bounceLeft = 0.0f;
        public float radianSpeed = 0.0f;
        public float radianSpeedVariation = 0.0f;
        public boolean radianSpeedRandomInverse = false;
        public boolean interactiveWithBackground = false;
        public int edgeType = 0;
        public boolean animationLoop = true;
        public float fadeInEnd = 0.2f;
        public float fadeOutStart = 0.8f;
        public boolean imageFromEmitter = false;

        // Time depend curve
        public Keyframes colorCurve = null;
        public Keyframes angleCurve = null;
        public Keyframes sizeCurve = null;
        public Keyframes waveCurve = null;
        public Keyframes speedCurve = null;
        public Keyframes gravityCurve = null;
        public Keyframes radianSpeedCurve = null;
        public Keyframes sizeVariationCurve = null;
        public Keyframes waveVariationCurve = null;
        public Keyframes speedVariationCurve = null;
        public Keyframes emitIntervalCurve = null;
        public Keyframes maxCountCurve = null;
        public Keyframes lifeScaleCurve = null;
        public Keyframes lifeVariationScaleCurve = null;
    }

    /**
     * Missing ParticleAttribExt returns at once, leaving defaults, no parsed images and every
     * curve empty. DOM getAttribute yields an empty string for an absent attribute, which the
     * isEmpty checks skip. A malformed number throws NumberFormatException out of this method,
     * leaving attr with the fields read before it already changed.
     */
    public static void parseAttributes(Element particleNode, ParticleBubbleFactory.BubbleAttributes attr) {
        logInfo2("parseParticleBubbleAttributes");

        Element attribNode = (Element) particleNode.getElementsByTagName("ParticleAttribExt").item(0);
        if (null == attribNode) {
            return;
        }

        String value = attribNode.getAttribute("AnimationDuration");
        if (!TextUtils.isEmpty(value)) attr.animationDuration = Long.parseLong(value);

        value = attribNode.getAttribute("Asymmetric");
        if (!TextUtils.isEmpty(value)) attr.asymmetric = Float.parseFloat(value);

        value = attribNode.getAttribute("Size");
        if (!TextUtils.isEmpty(value)) attr.size = Float.parseFloat(value);

        value = attribNode.getAttribute("SizeVariation");
        if (!TextUtils.isEmpty(value)) attr.sizeVariationAmount = Float.parseFloat(value);

        value = attribNode.getAttribute("WavePeriod");
        if (!TextUtils.isEmpty(value)) attr.wavePeriod = Long.parseLong(value);

        value = attribNode.getAttribute("WavePeriodVariation");
        if (!TextUtils.isEmpty(value)) attr.wavePeriodVariation = Float.parseFloat(value);

        value = attribNode.getAttribute("Speed");
        if (!TextUtils.isEmpty(value)) attr.speed2 = Float.parseFloat(value);

        value = attribNode.getAttribute("SpeedVariation");
        if (!TextUtils.isEmpty(value)) attr.speedVariationAmount = Float.parseFloat(value);

        value = attribNode.getAttribute("Acceleration");
        if (!TextUtils.isEmpty(value)) attr.acceleration = Float.parseFloat(value);

        value = attribNode.getAttribute("AccelerationVariation");
        if (!TextUtils.isEmpty(value)) attr.accelerationVariation = Float.parseFloat(value);

        value = attribNode.getAttribute("Gravity");
        if (!TextUtils.isEmpty(value)) attr.gravity = Float.parseFloat(value);

        value = attribNode.getAttribute("AdditiveAlpha");
        // Flags are integers: any nonzero value such as "1" or "2" gives true, "0" gives false,
        // and "true" throws NumberFormatException.
        if (!TextUtils.isEmpty(value)) attr.additiveAlpha = Integer.parseInt(value) != 0;

        value = attribNode.getAttribute("AlignedCenter");
        if (!TextUtils.isEmpty(value)) attr.alignedCenter = Integer.parseInt(value) != 0;

        value = attribNode.getAttribute("Bounce");
        if (!TextUtils.isEmpty(value)) attr.bounce = Float.parseFloat(value);

        value = attribNode.getAttribute("BounceR");
        if (!TextUtils.isEmpty(value)) attr.bounceRight = Float.parseFloat(value);

        value = attribNode.getAttribute("BounceL");
        if (!TextUtils.isEmpty(value)) attr.bounceLeft = Float.parseFloat(value);

        value = attribNode.getAttribute("RadianSpeed");
        if (!TextUtils.isEmpty(value)) attr.radianSpeed = Float.parseFloat(value);

        value = attribNode.getAttribute("RadianSpeedVar");
        if (!TextUtils.isEmpty(value)) attr.radianSpeedVariation = Float.parseFloat(value);

        value = attribNode.getAttribute("RadianSpeedRandomInverse");
        if (!TextUtils.isEmpty(value)) attr.radianSpeedRandomInverse = Integer.parseInt(value) != 0;

        value = attribNode.getAttribute("InteractiveWithBG");
        if (!TextUtils.isEmpty(value)) attr.interactiveWithBackground = Integer.parseInt(value) != 0;

        value = attribNode.getAttribute("EdgeType");
        // Stored as the raw integer with no range check.
        if (!TextUtils.isEmpty(value)) attr.edgeType = Integer.parseInt(value);

        value = attribNode.getAttribute("AnimationLoop");
        if (!TextUtils.isEmpty(value)) attr.animationLoop = Integer.parseInt(value) != 0;

        value = attribNode.getAttribute("FadeInEnd");
        if (!TextUtils.isEmpty(value)) attr.fadeInEnd = Float.parseFloat(value);

        value = attribNode.getAttribute("FadeOutStart");
        if (!TextUtils.isEmpty(value)) attr.fadeOutStart = Float.parseFloat(value);

        value = attribNode.getAttribute("GetImageFromEmitter");
        if (!TextUtils.isEmpty(value)) attr.imageFromEmitter = Integer.parseInt(value) != 0;

        // The animation image list is always parsed; when parseAnimationImage returns false,
        // static images are read instead from particleNode, not from ParticleAttribExt.
        parseAnimationImageList(attribNode, attr);
        if (!parseAnimationImage(attribNode, attr)) {
            parseImages(particleNode, attr);
        }
        // Curves come from child content of particleNode; each call fills the object allocated in
        // load.
        parseColor(particleNode, attr.colorCurve);
        parseAngle(particleNode, attr.angleCurve);
        parseSizeScale(particleNode, attr.sizeCurve);
        parseWaveScale(particleNode, attr.waveCurve);
        parseSpeedScale(particleNode, attr.speedCurve);
        parseGravityScale(particleNode, attr.gravityCurve);
        parseRadianScale(particleNode, attr.radianSpeedCurve);
        parseSizeVariationScale(particleNode, attr.sizeVariationCurve);
        parseWaveVariationScale(particleNode, attr.waveVariationCurve);
        parseSpeedVariationScale(particleNode, attr.speedVariationCurve);
        parseEmitInterval(particleNode, attr.emitIntervalCurve);
        parseMaxCountScale(particleNode, attr.maxCountCurve);
        parseLifeScale(particleNode, attr.lifeScaleCurve);
        parseLifeVariationScale(particleNode, attr.lifeVariationScaleCurve);
    }

    @Override
    public void detachContext() {
        // The superclass detaches first, then the curves are emptied.
        super.detachContext();

        BubbleAttributes attr = attributes;
        attr.colorCurve.clear();
        attr.angleCurve.clear();
        attr.sizeCurve.clear();
        attr.waveCurve.clear();
        attr.speedCurve.clear();
        attr.gravityCurve.clear();
        attr.radianSpeedCurve.clear();
        attr.sizeVariationCurve.clear();
        attr.waveVariationCurve.clear();
        attr.speedVariationCurve.clear();
        attr.emitIntervalCurve.clear();
        attr.maxCountCurve.clear();
        attr.lifeScaleCurve.clear();
        attr.lifeVariationScaleCurve.clear();
    }

    @Override
    public void onProgress(float progress) {
        // Collects whether any of the three count-related values changed, so
        // updateMaxParticleCount runs at most once per call.
        boolean needUpdateCount = false;

        // fix size variation
        float variationScale = getSizeVariationScale2(progress, 1.0f);
        sizeVariation = variationScale * sizeVariationBase;

        // fix wave var
        float wvTimeScale = getWaveVariationScale2(progress, 1.0f);
        waveVariation = wvTimeScale * waveVariationBase;

        // fix speed var
        float speedScale = getSpeedVariationScale2(progress, 1.0f);
        speedVariation = speedScale * speedVariationBase;

        // fix emit interval
        emitInterval = getEmitInterval2(progress, emitInterval);

        // fix max count
        float fixMaxCountScale = getMaxCountScale2(progress, 1.0f);
        // The cast truncates toward zero: maxParticles 100 with scale 0.355 gives 35.5, stored as
        // 35.
        int newLimit = (int) (maxParticles * fixMaxCountScale);
        if (newLimit != particleLimit) {
            particleLimit = newLimit;
            needUpdateCount = true;
        }

        // fix life
        float lifeScale = getLifeScale2(progress, 1.0f);
        // For example, baseLife 1500 and scale 1.2 give a life of 1800.
        long newLife = (long) (baseLife * lifeScale);
        if (newLife != life) {
            life = newLife;
            needUpdateCount = true;
        }

        // fix life variation
        float lifeVarScale = getLifeVariationScale2(progress, 1.0f);
        float lifeVar = baseLifeVariation * lifeVarScale;
        // Exact float comparison, so any change in the product, however small, triggers the
        // update.
        if (lifeVar != lifeVariation) {
            lifeVariation = lifeVar;
            needUpdateCount = true;
        }

        if (needUpdateCount) {
            updateMaxParticleCount();
        }
    }

    @Override
    public void spawnParticle(long timeDelta, int count, long progress) {
        Particle p;
        // An animated particle gets image index 0 and a frame count equal to drawables.size(); a
        // static one gets one chosen image and a count of 1.
        if (animated) {
            p = new BubbleParticle(this, count, timeDelta, 0, drawables.size(), random);
        } else {
            // nextFloat is in [0, 1), so the product truncates to an index from 0 to size-1; with
            // exactly one image no random number is drawn, leaving the shared sequence untouched.
            int imageIdx = 1 == images.size() ? 0 : (int) (random.nextFloat() * images.size());
            p = new BubbleParticle(this, count, timeDelta, imageIdx, 1, random);
        }

        // The particle is brought to the current progress before it joins the list.
        p.update(progress);
        particles.add(p);
    }

    @Override
    public EmitterConfig getConfig() {
        return attributes;
    }

    /**
     * The caller's base value is passed to the curve evaluation and the result is narrowed to
     * float.
     */
    public float getAngle2(float progress, float baseAngle) {
        float angle = (float) attributes.angleCurve.evaluate(progress, baseAngle);
        trace("getAngle(%f), return %f", progress, angle);
        return angle;
    }

    /**
     * Same pattern as getAngle2, over the gravity curve.
     */
    public float getGravityScale2(float progress, float baseGravity) {
        float scale = (float) attributes.gravityCurve.evaluate(progress, baseGravity);
        trace("getGravityScale(%f), return %f", progress, scale);
        return scale;
    }

    public float getRadianSpeedScale2(float progress, float baseScale) {
        float scale = (float) attributes.radianSpeedCurve.evaluate(progress, baseScale);
        trace("getRadianSpeedScale(%f), return %f", progress, scale);
        return scale;
    }

    /**
     * Unlike the size variation scale, this one is not used by onProgress.
     */
    public float getSizeScale2(float progress, float baseScale) {
        float scale = (float) attributes.sizeCurve.evaluate(progress, baseScale);
        trace("getSizeScale(%f), return %f", progress, scale);
        return scale;
    }

    public final float getSizeVariationScale2(float progress, float baseScale) {
        float scale = (float) attributes.sizeVariationCurve.evaluate(progress, baseScale);
        trace("getSizeVariationScale(%f), return %f", progress, scale);
        return scale;
    }

    public float getSpeedScale2(float progress, float baseScale) {
        float scale = (float) attributes.speedCurve.evaluate(progress, baseScale);
        trace("getSpeedScale(%f), return %f", progress, scale);
        return scale;
    }

    public final float getSpeedVariationScale2(float progress, float baseScale) {
        float scale = (float) attributes.speedVariationCurve.evaluate(progress, baseScale);
        trace("getSpeedVariationScale(%f), return %f", progress, scale);
        return scale;
    }

    public float getWaveScale2(float progress, float baseScale) {
        float scale = (float) attributes.waveCurve.evaluate(progress, baseScale);
        trace("getWaveScale(%f), return %f", progress, scale);
        return scale;
    }

    public final float getWaveVariationScale2(float progress, float baseScale) {
        float scale = (float) attributes.waveVariationCurve.evaluate(progress, baseScale);
        trace("getWaveVariationScale(%f), return %f", progress, scale);
        return scale;
    }

    /**
     * Holds the value computed by the latest onProgress, or the configured amount before the first
     * call.
     */
    public float getSizeVariation() {
        return sizeVariation;
    }

    public float getWaveVariation() {
        return waveVariation;
    }

    public float getSpeedVariation() {
        return speedVariation;
    }

    /**
     * The color curve result is cast to int, and the packed color is traced as eight hex digits.
     */
    public int getColor3(float progress, int baseColor) {
        int color = (int) attributes.colorCurve.evaluate(progress, baseColor);
        trace("getColor(%f), return 0x%08X", progress, color);
        return color;
    }

    /**
     * Reads the Long-typed curve, and onProgress feeds the result straight back into emitInterval.
     */
    public final long getEmitInterval2(float progress, long baseInterval) {
        long interval = (long) attributes.emitIntervalCurve.evaluate(progress, baseInterval);
        trace("getEmitInterval(%f), return %d", progress, interval);
        return interval;
    }

    public final float getMaxCountScale2(float progress, float baseScale) {
        float scale = (float) attributes.maxCountCurve.evaluate(progress, baseScale);
        trace("getMaxCountScale(%f), return %f", progress, scale);
        return scale;
    }

    /**
     * onProgress passes 1.0 as the base and multiplies the result by baseLife.
     */
    public final float getLifeScale2(float progress, float baseScale) {
        float scale = (float) attributes.lifeScaleCurve.evaluate(progress, baseScale);
        trace("getLifeScale(%f), return %f", progress, scale);
        return scale;
    }

    public final float getLifeVariationScale2(float progress, float baseScale) {
        float scale = (float) attributes.lifeVariationScaleCurve.evaluate(progress, baseScale);
        trace("getLifeVariationScale(%f), return %f", progress, scale);
        return scale;
    }

    /**
     * The body is empty, so trace calls produce no output, though callers still build their
     * argument arrays.
     */
    public final void trace(String format, Object... args) {
    }

    @Override
    public void logInfo(String format, Object... args) {
    }

    /**
     * Static so that the static load and parseAttributes, which have no instance, can call it.
     */
    public static void logInfo2(String format, Object... args) {
    }

    @Override
    public void logDebug(String format, Object... args) {
    }
}
