/*
 * Builds a star-shaped particle emitter from XML script elements and rescales it over time from
 * keyframe curves. createParticleStarFactory creates empty curves in a StarAttributes and fills it
 * from the first ParticleAttrib element and the star-specific elements. It then registers the new
 * emitter with the given Emitter. During playback, onProgress evaluates the curves at the current
 * progress to rescale size, emit interval, particle limit and life, and spawnParticle creates
 * ParticleStar instances bound to this emitter. detachContext empties all ten curves, so later
 * evaluations see empty curves.
 */
package particle;

import android.text.TextUtils;

import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ParticleStarFactory extends ParticleEmitter
{  
	public ParticleStarFactory(StarAttributes attributes, String name, Random randGen)
	{
		// Passes the Star shape and the caller's shared random generator to the base emitter, so
		// all particles draw from that one sequence.
		super(name, attributes, Particle.ParticleShape.Star, randGen);
		
		this.attributes = attributes;

		// The starting size comes from sizeVariation, not sizeStart. baseSize keeps that value so
		// onProgress can rescale from it on each call instead of compounding scales.
		size = attributes.sizeVariation;
		baseSize = size;
		
        // ready becomes true if any of these five curves holds keyframes. All five must already be
        // non-null here; StarAttributes defaults them to null, so callers must assign them first,
        // as createParticleStarFactory does.
        if (attributes.colorCurve.size() > 0) ready = true;
		if (attributes.angleCurve.size() > 0) ready = true;
		if (attributes.sizeCurve.size() > 0) ready = true;
		if (attributes.brightTimeCurve.size() > 0) ready = true;	 
		if (attributes.radianSpeedCurve.size() > 0) ready = true;
		
		logDebug("ParticleStarFactory, emit Interval %d, particle per frame %d", emitInterval, burstCount);
		logDebug("    Using animation %b, source image count %d", animated, attributes.imagePaths.size());		
	}

	/**
	 * Holds the parsed settings. Each scalar keeps the default shown unless
	 * parseParticleStarAttributes finds a non-empty attribute for it.
	 */
	public static class StarAttributes extends EmitterConfig
	{
		public float radianSpeed = 0f;
		public float radianSpeedVariation = 0f;
		public boolean alignedCenter = true;
		public float sizeStart = 3f;
		public float sizeVariation = 200f;
	    public boolean fullFrame = false;
	    public int fullFrameStretchMode = 0;
	    public boolean randomImage = false;
	    public boolean attachedEmitter = false;
	    public float brightTimeVariation = 0f;
	    public long brightTime = 0;
	    public float fadeTimeVariation = 0f;
	    public long fadeTime = 0;
	    public float angleVariation = 0f;
	    public float angle = 0f;
		
		/**
		 * The first five curves decide the ready flag in the constructor; the last five drive the
		 * rescaling in onProgress.
		 */
		public Keyframes colorCurve = null;
		public Keyframes angleCurve = null;
		public Keyframes sizeCurve = null;
		public Keyframes brightTimeCurve = null;
		public Keyframes radianSpeedCurve = null;
		
	    /**
	     * Evaluated with a default of 1 in onProgress, so an empty curve is meant to leave the
	     * base values unchanged.
	     */
	    public Keyframes sizeVariationCurve = null; 
		public Keyframes emitIntervalCurve = null;
		public Keyframes maxCountCurve = null;
		public Keyframes lifeScaleCurve = null;
	    public Keyframes lifeVariationCurve = null;
	}
	
	public static void createParticleStarFactory(Element script, String name, Emitter emitter)
	{
		logInfo4("createParticleStarFactory, id %s", name);
		
		StarAttributes attributes = new StarAttributes();
		// The curves are created before any parsing so the parse helpers have non-null targets to
		// add keyframes into. Each value type here must match the cast in the matching getter
		// below.
		attributes.colorCurve = Keyframes.forType(Keyframes.ValueType.Color);
		attributes.angleCurve = Keyframes.forType(Keyframes.ValueType.Float);
		attributes.sizeCurve = Keyframes.forType(Keyframes.ValueType.Float);
		attributes.brightTimeCurve = Keyframes.forType(Keyframes.ValueType.Long);
		attributes.radianSpeedCurve = Keyframes.forType(Keyframes.ValueType.Float);
		attributes.sizeVariationCurve = Keyframes.forType(Keyframes.ValueType.Float);
		attributes.emitIntervalCurve = Keyframes.forType(Keyframes.ValueType.Long);
		attributes.maxCountCurve = Keyframes.forType(Keyframes.ValueType.Float);
		attributes.lifeScaleCurve = Keyframes.forType(Keyframes.ValueType.Float);
		attributes.lifeVariationCurve = Keyframes.forType(Keyframes.ValueType.Float);
		
		// Base emitter settings come from the first ParticleAttrib only. If none exists, item(0)
		// yields null, and null is what parseConfig receives.
		parseConfig((Element) script.getElementsByTagName("ParticleAttrib").item(0), attributes);
		parseParticleStarAttributes(script, attributes);
		
		emitter.addParticle(new ParticleStarFactory(attributes, name, emitter.getRandom()));
	}
	
	private static final void logInfo4(String format, Object...args)
	{
	}
	
	private void logTrace(String format, Object...args)
	{
	}
	
	/**
	 * The cast to Long relies on emitIntervalCurve having been created with the Long value type.
	 * The getters below follow the same pattern, each with its own curve and cast.
	 */
	private long getEmitInterval3(float progress, long defaultValue)
	{	
		long result = (Long) attributes.emitIntervalCurve.evaluate(progress, defaultValue);
		
		logTrace("getEmitInterval(%f), return %d", progress, result);
		
		return result;
	}
	
	private float getLifeScale3(float progress, float defaultValue)
	{
		float result = (Float) attributes.lifeScaleCurve.evaluate(progress, defaultValue);
		
		logTrace("getLifeScale(%f), return %f", progress, result);
		
		return result;
	}
	
	private float getLifeVariationScale3(float progress, float defaultValue)
	{
		float result = (Float) attributes.lifeVariationCurve.evaluate(progress, defaultValue);
		
		logTrace("getLifeVariationScale(%f), return %f", progress, result);
		
		return result;
	}
	
	private float getMaxCountScale3(float progress, float defaultValue)
	{
		float result = (Float) attributes.maxCountCurve.evaluate(progress, defaultValue);
		
		logTrace("getMaxCountScale(%f), return %f", progress, result);
		
		return result;
	}
	
	private float getSizeVariationScale3(float progress, float defaultValue)
	{
		float result = (Float) attributes.sizeVariationCurve.evaluate(progress, defaultValue);
		
		logTrace("getSizeVariationScale(%f), return %f", progress, result);
		
		return result;
	}

	public float getAngle3(float progress, float defaultValue)
	{
		float result = (Float) attributes.angleCurve.evaluate(progress, defaultValue);
		
		logTrace("getAngle(%f), return %f", progress, result);
		
		return result;
	}
	
	/**
	 * Uses the Long-typed brightTimeCurve; the trace formats the result as hex.
	 */
	public long getBrightTime2(float progress, long defaultValue)
	{
		long result = (Long) attributes.brightTimeCurve.evaluate(progress, defaultValue);
		
		logTrace("getBrightTime(%f), return 0x%08X", progress, result);
		
		return result;
	}
	
	@Override
	public void logDebug(String string, Object... parameters)
	{		
	}
	
	/**
	 * The Integer cast assumes a Color-typed curve evaluates to an Integer such as a packed
	 * colour.
	 */
	public int getColor4(float progress, int defaultValue)
	{
		int result = (Integer) attributes.colorCurve.evaluate(progress, defaultValue);
		
		logTrace("getColor(%f), return 0x%08X", progress, result);
		
		return result;
	}
	
	@Override
	public void logInfo(String string, Object... parameters)
	{
	}
	
	public float getRadianSpeedScale3(float progress, float defaultValue)
	{
		float result = (Float) attributes.radianSpeedCurve.evaluate(progress, defaultValue);
		
		logTrace("getRadianSpeedScale(%f), return %f", progress, result);
		
		return result;
	}
	
	public float getSizeScale3(float progress, float defaultValue)
	{
		float result = (Float) attributes.sizeCurve.evaluate(progress, defaultValue);
		
		logTrace("getSizeScale(%f), return %f", progress, result);
		
		return result;
	}
	
	/**
	 * Reads every LK-BrightTimeScale element below data. C1 is the long value and Pos the
	 * position, and a missing attribute counts as 0. For example, Pos="0.5" C1="200" adds the pair
	 * (0.5, 200). Non-numeric text throws NumberFormatException. The curve is sorted once after
	 * all keyframes are added, so document order does not matter.
	 */
	public static void parseBrightTimeScales(Element data, Keyframes keyframes)
	{
        NodeList nodeList =  data.getElementsByTagName("LK-BrightTimeScale");
        for (int i=0; i<nodeList.getLength();i++) 
        {
        	Element element = (Element) nodeList.item(i);
        	String rawValue = element.getAttribute("C1");
        	long colorC1 = 0;
        	if (!TextUtils.isEmpty(rawValue)) {
        		colorC1 = Long.parseLong(rawValue);
        	}
        	rawValue = element.getAttribute("Pos");
        	float position = 0f;
        	if (!TextUtils.isEmpty(rawValue)) {
        		position = Float.parseFloat(rawValue);
        	}
        	keyframes.add(position, colorC1);
        }        
		keyframes.sort();		
	}
		
	public static void parseParticleStarAttributes(Element script, StarAttributes attributes)
	{
		logInfo4("parseParticleStarAttributes");
				
		// Only the first ParticleAttribExt is read. When it is absent, every scalar keeps its
		// default and no images are parsed.
		NodeList nodeList = script.getElementsByTagName("ParticleAttribExt");
		Element starAttributes = (Element) nodeList.item(0);
		if (starAttributes != null)
		{
			String rawValue = starAttributes.getAttribute("Size");
			if (!TextUtils.isEmpty(rawValue))
			{
				attributes.sizeStart = Float.parseFloat(rawValue);
			}
			
			rawValue = starAttributes.getAttribute("SizeVariation");
			if (!TextUtils.isEmpty(rawValue))
			{
				attributes.sizeVariation = Float.parseFloat(rawValue);
			}
			
			rawValue = starAttributes.getAttribute("AlignedCenter");
			if (!TextUtils.isEmpty(rawValue))
			{
				// Flags are parsed as integers, and any non-zero value means true. "2" gives true,
				// "0" gives false, and "true" throws NumberFormatException.
				attributes.alignedCenter = 0 != Integer.parseInt(rawValue);
			}
			
			rawValue = starAttributes.getAttribute("RadianSpeed");
			if (!TextUtils.isEmpty(rawValue))
			{
				attributes.radianSpeed = Float.parseFloat(rawValue);
			}
			
			rawValue = starAttributes.getAttribute("RadianSpeedVar");
			if (!TextUtils.isEmpty(rawValue))
			{
				attributes.radianSpeedVariation = Float.parseFloat(rawValue);
			}
			
			rawValue = starAttributes.getAttribute("FullFrame");
			if (!TextUtils.isEmpty(rawValue))
			{
				attributes.fullFrame = 0 != Integer.parseInt(rawValue);
			}
			
			// The attribute key is matched exactly as written here.
			rawValue = starAttributes.getAttribute("FullFrameStrechMode");
			if (!TextUtils.isEmpty(rawValue))
			{
				attributes.fullFrameStretchMode = Integer.parseInt(rawValue);
			}

	        rawValue = starAttributes.getAttribute("RandomImage");
	        if (!TextUtils.isEmpty(rawValue)) {
	        	attributes.randomImage = 0 != Integer.parseInt(rawValue);
	        }
	        
	        rawValue = starAttributes.getAttribute("AttachedEmitter");
	        if (!TextUtils.isEmpty(rawValue)) {
	        	attributes.attachedEmitter = 0 != Integer.parseInt(rawValue);
	        }
	        
	        rawValue = starAttributes.getAttribute("BrightTime");
	        if (!TextUtils.isEmpty(rawValue)) {
	        	attributes.brightTime = Long.parseLong(rawValue);
	        }
	        
	        rawValue = starAttributes.getAttribute("BrightTimeVariation");
	        if (!TextUtils.isEmpty(rawValue)) {
	        	attributes.brightTimeVariation = Float.parseFloat(rawValue);
	        }
	        
	        rawValue = starAttributes.getAttribute("FadeTime");
	        if (!TextUtils.isEmpty(rawValue)) {
	        	attributes.fadeTime = Long.parseLong(rawValue);
	        }
	        
	        rawValue = starAttributes.getAttribute("FadeTimeVariation");
	        if (!TextUtils.isEmpty(rawValue)) {
	        	attributes.fadeTimeVariation = Float.parseFloat(rawValue);
	        }
	        
	        rawValue = starAttributes.getAttribute("Angle");
	        if (!TextUtils.isEmpty(rawValue)) {
	        	attributes.angle = Float.parseFloat(rawValue);
	        }
	        
	        rawValue = starAttributes.getAttribute("AngleVariation");
	        if (!TextUtils.isEmpty(rawValue)) {
	        	attributes.angleVariation = Float.parseFloat(rawValue);
	        }
	        
	        // Images are parsed only inside this branch, so a script without ParticleAttribExt
	        // yields no image paths from here.
	        parseImages(script, attributes);
		}
		
		// All ten curves are parsed from the whole script whether or not ParticleAttribExt was
		// present.
		parseColor(script, attributes.colorCurve);
		parseAngle(script, attributes.angleCurve);
		parseSizeScale(script, attributes.sizeCurve);
		parseBrightTimeScales(script, attributes.brightTimeCurve);
		parseRadianScale(script, attributes.radianSpeedCurve);
		parseSizeVariationScale(script, attributes.sizeVariationCurve);
		parseEmitInterval(script, attributes.emitIntervalCurve);
		parseMaxCountScale(script, attributes.maxCountCurve);
		parseLifeScale(script, attributes.lifeScaleCurve);
		parseLifeVariationScale(script, attributes.lifeVariationCurve);
	}
	
	@Override
	public void detachContext()
	{
		// The base class detaches first; the curves are emptied afterwards. Any getter called
		// later evaluates an empty curve.
		super.detachContext();
		
		attributes.colorCurve.clear();
		attributes.angleCurve.clear();
		attributes.sizeCurve.clear();
		attributes.brightTimeCurve.clear();
		attributes.radianSpeedCurve.clear();
		attributes.sizeVariationCurve.clear();
		attributes.emitIntervalCurve.clear();		
		attributes.maxCountCurve.clear();
		attributes.lifeScaleCurve.clear();
		attributes.lifeVariationCurve.clear();		
	}
	
	@Override
	public void onProgress(float progress) 
	{
		// Every scale below uses a default of 1, so an empty curve keeps the base value. For
		// example, baseSize 200 with a scale of 0.5 gives size 100.
		float sizeVariationScale = getSizeVariationScale3(progress, 1);
		size = baseSize * sizeVariationScale;
		
		// The current interval is the default, so when the curve returns the default the interval
		// stays as it was.
		emitInterval = getEmitInterval3(progress, emitInterval);
		
		boolean dirty = false;
		
		float maxCountScale = getMaxCountScale3(progress, 1);
		// The cast truncates toward zero. For example, maxParticles 100 with a scale of 0.555
		// gives 55.
		int newParticleLimit = (int) (maxParticles * maxCountScale);
		if (newParticleLimit != particleLimit)
		{
			particleLimit = newParticleLimit;
			dirty = true;
		}
		
		float lifeScale = getLifeScale3(progress, 1);
		// For example, baseLife 2000 with a lifeScale of 1.5 gives a life of 3000.
		long newLife = (long) (baseLife * lifeScale);
		if (newLife != life)
		{
			life = newLife;
			dirty = true;
		}
		
		float lifeVariationScale = getLifeVariationScale3(progress, 1);
		float newLifeVariation = baseLifeVariation * lifeVariationScale;
		if (newLifeVariation != lifeVariation)
		{
			lifeVariation = newLifeVariation;
			dirty = true;
		}
		
		// The particle-count update runs at most once per call, and only when the limit, life or
		// life variation actually changed.
		if (dirty)
		{
			updateMaxParticleCount();
		}
	}

	@Override
	public void spawnParticle(long deltaTime, int appearTime, long timeElapse) 
	{
		final Particle particle;
		// An animated particle starts at image 0 and cycles through all drawables; a static one
		// gets a single image.
		if (animated)
		{			
			particle = new ParticleStar(this, appearTime, deltaTime, 0, drawables.size(), random);
		}
		else
		{
			// nextFloat is in [0,1), so the index stays below images.size(). For example, 4 images
			// and a draw of 0.8 give index 3. With exactly one image no random number is consumed,
			// and with no images the index is 0.
			int defaultImageIndex = 1 == images.size() ? 0 : (int)(random.nextFloat() * images.size());
			particle = new ParticleStar(this, appearTime, deltaTime, defaultImageIndex, 1, random);
		}
		// The new particle is advanced by timeElapse before it joins the list, so it starts at its
		// proper age within the current frame.
		particle.update(timeElapse);
		particles.add(particle);
	}
	
	@Override
	public EmitterConfig getConfig() 
	{
		return attributes;
	}
	
	public float getSize()
	{
		return size;
	}
	
	/**
	 * The shared configuration returned by getConfig and read by every curve getter.
	 */
	public StarAttributes attributes;
	/**
	 * The unscaled size that onProgress multiplies each call; size holds the current scaled
	 * result.
	 */
	public float baseSize;
	public float size;
}
