/*
 * Base emitter that reads its settings from XML elements, lays out its images as a texture atlas,
 * spawns and ages particles over time, and hands them to a renderer. The static parse methods fill
 * an EmitterConfig or Keyframes, and the constructor copies that config into fields. Before use,
 * setContext and setFactory must run, then prepareResources to fill images, then initRendering to
 * build the renderer and drawables; update and draw follow each frame. The particles list is
 * synchronized, and update and draw hold its lock while changing or binding it. Subclasses supply
 * spawning, progress handling, logging and the config.
 */
package particle;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class ParticleEmitter {
	/**
	 * Atlas grid size, computed by prepareResources from the image count and pushed to the
	 * renderer by createDrawables.
	 */
	public int atlasRows = 1;
	public int atlasColumns = 1;
	public boolean mipmap = false;
	
	public String name;	
	public ArrayList<ParticleResource> drawables = new ArrayList<ParticleResource>();
	
	public Particle.ParticleShape listener;	
	public Emitter factory;
	public ParticleSystem context;
	public Random random;
	
	/**
	 * Time of the next due spawn round; update advances it by one interval per round, and
	 * clearParticles resets it to 0.
	 */
	public long emitTime;
	public long emitInterval;
	public long emitIntervalBase;
	
	public int burstCount;
	public int spawnCount;
	public int zOrder;
	public int offsetX;
	public int offsetY;
	
	public long life;
	public long baseLife;
	
	public float lifeVariation;
	public float baseLifeVariation;
		
	/**
	 * Cap copied from the config, where -1 means none; particleLimit is the effective cap, and -1
	 * means not yet computed.
	 */
	public int maxParticles;
	public int particleLimit;
	
	public List<Particle> particles;
	public List<String> images;

	public boolean animated;
	public boolean ready;
	
	public ParticleRender renderer;

	public ParticleEmitter(String text, EmitterConfig config, Particle.ParticleShape callback, Random rand) {
		name = text;
		listener = callback;
		random = rand;
				
		emitInterval = emitIntervalBase = config.emitInterval;
		burstCount = config.emitBurst;
		
		maxParticles = config.maxParticles;
		// -1 makes the first update call updateMaxParticleCount before any spawning.
		particleLimit = -1;
		zOrder = config.zOrder;
		
		life = baseLife = config.life;
		lifeVariation = baseLifeVariation = config.lifeVariation;

		particles = Collections.synchronizedList(new ArrayList<Particle>());
		particles.clear();

		emitTime = 0;
		spawnCount = 0;
		renderer = null;
		
		animated = config.animated;
		ready = false;
	}
	
	/**
	 * Adds one keyframe per TK-MaxCountScale descendant, with C1 as the value and Pos as the
	 * position, then sorts by position. A missing or empty attribute counts as 0, and non-numeric
	 * text throws NumberFormatException. The other Keyframes parsers below follow the same pattern
	 * with their own tag names.
	 */
	public static void parseMaxCountScale(Element root, Keyframes scale) {
		NodeList children = root.getElementsByTagName("TK-MaxCountScale");
		for (int i0 = 0; i0 < children.getLength(); ++i0) {
			Element element = (Element) children.item(i0);
			
			String symbol = element.getAttribute("C1");
			float value = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);
			
			symbol = element.getAttribute("Pos");
			float position = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);
			
			scale.add(position, value);
		}
		scale.sort();
	}
	
	/**
	 * Sets a field only when its attribute is non-empty, so the config defaults survive for absent
	 * attributes; a null root or config leaves everything unchanged.
	 */
	public static void parseConfig(Element root, EmitterConfig emitter) {
		if (null != root && null != emitter) {
			String value = root.getAttribute("ParticleMaxCount");
			if (!TextUtils.isEmpty(value)) {
				emitter.maxParticles = Integer.parseInt(value);
			}
			
			value = root.getAttribute("EmitInterval");
			if (!TextUtils.isEmpty(value)) {
				emitter.emitInterval = Long.parseLong(value);
				// A zero interval turns off fixed bursts, so update fills up to particleLimit on
				// every round instead.
				if (0 == emitter.emitInterval) {
					emitter.emitBurst = 0;
				}
			}

			value = root.getAttribute("Z-Order");
			if (!TextUtils.isEmpty(value)) {
				emitter.zOrder = Integer.parseInt(value);
			}
			
			value = root.getAttribute("Life");
			if (!TextUtils.isEmpty(value)) {
				emitter.life = Long.parseLong(value);
			}
			
			value = root.getAttribute("LifeVariation");
			if (!TextUtils.isEmpty(value)) {
				emitter.lifeVariation = Float.parseFloat(value);
			}
		}
	}

	/**
	 * Dispatches each Particle element to a factory loader by its Type attribute, compared without
	 * case; unknown types are logged and skipped.
	 */
	public static void parseParticles(Element root, Emitter factory) {
		NodeList children = root.getElementsByTagName("Particle");
		for (int i0 = 0; i0 < children.getLength(); ++i0) {
			Element element = (Element) children.item(i0);
			String id = element.getAttribute("ID");
			String type = element.getAttribute("Type");
			
			if (type.equalsIgnoreCase("Bubble")) {				
				ParticleBubbleFactory.load(element, id, factory);
			} 
			else if (type.equalsIgnoreCase("Star")) {
				ParticleStarFactory.createParticleStarFactory(element, id, factory);
			}
			else if (type.equalsIgnoreCase("Rectangle")) {
				ParticleRectangleFactory.createParticleRectangleFactory(element, id, factory);
			}
			else {
				Log.e("ParticleFactory", "parseParticleFactories, Unknown particle type");
			}
		}
	}
	
	/**
	 * Same keyframe pattern as parseMaxCountScale, for LK-RadianScale.
	 */
	public static void parseRadianScale(Element root, Keyframes scale) {
        NodeList children = root.getElementsByTagName("LK-RadianScale");
        for (int i0 = 0; i0 < children.getLength(); ++i0) {
            Element element = (Element) children.item(i0);
            
            String symbol = element.getAttribute("C1");
            float value = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);
            
            symbol = element.getAttribute("Pos");
            float position = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);
            
            scale.add(position, value);
        }
        scale.sort();
    }

	/**
	 * Same keyframe pattern, for LK-SizeScale.
	 */
	public static void parseSizeScale(Element root, Keyframes scale){
		NodeList children = root.getElementsByTagName("LK-SizeScale");
		for (int i0 = 0; i0 < children.getLength(); ++i0) {
			Element element = (Element) children.item(i0);
			String symbol = element.getAttribute("C1");

			float value = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);

			symbol = element.getAttribute("Pos");
			float position = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);
			scale.add(position, value);
		}
		scale.sort();
	}

	public static void parseSizeVariationScale(Element root, Keyframes scale) {
		NodeList children = root.getElementsByTagName("TK-SizeVariationScale");
		for (int i0 = 0; i0 < children.getLength(); ++i0) {
			Element element = (Element) children.item(i0);

			String symbol = element.getAttribute("C1");
			float value = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);

			symbol = element.getAttribute("Pos");
			float position = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);

			scale.add(position, value);
		}
		scale.sort();
	}

	/**
	 * Appends every non-empty RGBFile path without clearing earlier entries, and resets animated,
	 * so calling it after parseAnimationImage cancels that flag.
	 */
	public static void parseImages(Element root, EmitterConfig emitter) {
		emitter.animated = false;
		NodeList children = root.getElementsByTagName("Image");
		for (int i0 = 0; i0 < children.getLength(); ++i0) {
			String path = ((Element) children.item(i0)).getAttribute("RGBFile");
			if (!TextUtils.isEmpty(path)) {
				emitter.imagePaths.add(path);
			}
		}
	}

	/**
	 * Same keyframe pattern, for LK-SpeedScale; value2 holds the position.
	 */
	public static void parseSpeedScale(Element root, Keyframes scale){
		NodeList children = root.getElementsByTagName("LK-SpeedScale");
		for (int i0 = 0; i0 < children.getLength(); ++i0) {
			Element element = (Element) children.item(i0);
			String symbol = element.getAttribute("C1");

			float value = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);

			symbol = element.getAttribute("Pos");
			float value2 = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);
			scale.add(value2, value);
		}
		scale.sort();
	}

	/**
	 * Same keyframe pattern, for TK-SpeedVariationScale.
	 */
	public static void parseSpeedVariationScale(Element root, Keyframes scale) {
		NodeList children = root.getElementsByTagName("TK-SpeedVariationScale");
		for (int i0 = 0; i0 < children.getLength(); ++i0) {
			Element element = (Element) children.item(i0);
			String symbol = element.getAttribute("C1");

			float value = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);
			symbol = element.getAttribute("Pos");
			float value2 = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);
			scale.add(value2, value);
		}
		scale.sort();
	}


	/**
	 * Same keyframe pattern, for LK-WaveScale.
	 */
	public static void parseWaveScale(Element root, Keyframes scale){
		NodeList children = root.getElementsByTagName("LK-WaveScale");
		for (int i0 = 0; i0 < children.getLength(); ++i0) {
			Element element = (Element) children.item(i0);
			String symbol = element.getAttribute("C1");

			float value = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);

			symbol = element.getAttribute("Pos");
			float value2 = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);
			scale.add(value2, value);
		}
		scale.sort();
	}


	/**
	 * Same keyframe pattern, for TK-WaveVariationScale.
	 */
	public static void parseWaveVariationScale(Element root, Keyframes scale){
		NodeList children = root.getElementsByTagName("TK-WaveVariationScale");
		for (int i0 = 0; i0 < children.getLength(); ++i0) {
			Element element = (Element) children.item(i0);
			String symbol = element.getAttribute("C1");

			float value = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);

			symbol = element.getAttribute("Pos");
			float value2 = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);
			scale.add(value2, value);
		}
		scale.sort();
	}

	/**
	 * Same keyframe pattern, for LK-Angle.
	 */
	public static void parseAngle(Element root, Keyframes scale){
		NodeList children = root.getElementsByTagName("LK-Angle");
		for (int i0 = 0; i0 < children.getLength(); ++i0) {
			Element element = (Element) children.item(i0);
			String symbol = element.getAttribute("C1");

			float value = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);

			symbol = element.getAttribute("Pos");
			float value2 = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);
			scale.add(value2, value);
		}
		scale.sort();
	}
	
	/**
	 * Treats an empty value or "(None)", in any case, as absent. Otherwise it appends the path,
	 * marks the config animated and returns true.
	 */
	public static boolean parseAnimationImage(Element root, EmitterConfig emitter) {
		String animation = root.getAttribute("AnimationImage");
		
		if (!TextUtils.isEmpty(animation) && !animation.equalsIgnoreCase("(None)")) {
			emitter.imagePaths.add(animation);
			emitter.animated = true;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Splits the list on commas into lowercase names, skipping spaces after each comma. For
	 * example, "Fire, Smoke,Ash" gives "fire", "smoke", "ash". A trailing comma adds nothing more,
	 * and ",," adds an empty name.
	 */
	public static void parseAnimationImageList(Element root, EmitterConfig emitter) {		
		String animation = root.getAttribute("AnimationImgList");
		
		if (TextUtils.isEmpty(animation) || animation.equalsIgnoreCase("(None)")) {
			return;
		} else {
			int indexFrom = 0;
			int indexTo;
			
			do {
				indexTo = animation.indexOf(',', indexFrom);
				// No comma is left, so the tail after the last comma is added below.
				if (-1 == indexTo) {
					break;
				} else {
					String string = animation.substring(indexFrom, indexTo).toLowerCase();
					emitter.animationNames.add(string);
					
					indexFrom = indexTo + 1;
					// Skips only leading spaces, so a space before a comma stays in the name.
					while (indexFrom < animation.length() && ' ' == animation.charAt(indexFrom)) {
						indexFrom++;
					}
				}
			} while (true);
			
			if (indexFrom < animation.length()) {
				String string = animation.substring(indexFrom).toLowerCase();
				emitter.animationNames.add(string);		
			}
		}
	}
	
	/**
	 * C1 to C4 are red, green, blue and alpha; each is truncated to int and packed with
	 * Color.argb. A missing C4 gives alpha 0, so the color is fully transparent.
	 */
	public static void parseColor(Element root, Keyframes scale) {		
		NodeList children = root.getElementsByTagName("LK-Color");
		for (int i0 = 0; i0 < children.getLength(); ++i0) {
			Element element = (Element) children.item(i0);
			
			String symbol = element.getAttribute("C1");
			int red = TextUtils.isEmpty(symbol) ? 0 : (int) Float.parseFloat(symbol);
			
			symbol = element.getAttribute("C2");
			int green = TextUtils.isEmpty(symbol) ? 0 : (int) Float.parseFloat(symbol);
			
			symbol = element.getAttribute("C3");
			int blue = TextUtils.isEmpty(symbol) ? 0 : (int) Float.parseFloat(symbol);
			
			symbol = element.getAttribute("C4");
			int alpha = TextUtils.isEmpty(symbol) ? 0 : (int) Float.parseFloat(symbol);
			int color = Color.argb(alpha, red, green, blue);
			
			symbol = element.getAttribute("Pos");
			float position = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);
			
			scale.add(position, color);
		}
		scale.sort();		
	}
	
	/**
	 * Same keyframe pattern, for TK-EmitInterval, except that C1 is truncated to a whole number
	 * before it is stored.
	 */
	public static void parseEmitInterval(Element root, Keyframes scale) {
		NodeList children = root.getElementsByTagName("TK-EmitInterval");
		for (int i0 = 0; i0 < children.getLength(); ++i0) {
			Element element = (Element) children.item(i0);
			
			String symbol = element.getAttribute("C1");
			long value = TextUtils.isEmpty(symbol) ? 0 : (long) Float.parseFloat(symbol);
			
			symbol = element.getAttribute("Pos");
			float position = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);			
			scale.add(position, value);
		}
		scale.sort();
	}
	
	/**
	 * Same keyframe pattern, for LK-GravityScale.
	 */
	public static void parseGravityScale(Element root, Keyframes scale) {
		NodeList children = root.getElementsByTagName("LK-GravityScale");
		for (int i0 = 0; i0 < children.getLength(); ++i0) {
			Element element = (Element) children.item(i0);
			
			String symbol = element.getAttribute("C1");
			float value = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);
			
			symbol = element.getAttribute("Pos");
			float position = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);		
			scale.add(position, value);
		}
		scale.sort();		
	}
	
	/**
	 * Same keyframe pattern, for TK-LifeScale.
	 */
	public static void parseLifeScale(Element root, Keyframes scale) {
		NodeList children = root.getElementsByTagName("TK-LifeScale");
		for (int i0 = 0; i0 < children.getLength(); ++i0) {
			Element element = (Element) children.item(i0);
			
			String symbol = element.getAttribute("C1");
			float value = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);
			
			symbol = element.getAttribute("Pos");
			float position = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);		
			scale.add(position, value);
		}
		scale.sort();
	}
	
	/**
	 * Same keyframe pattern, for TK-LifeVariationScale.
	 */
	public static void parseLifeVariationScale(Element root, Keyframes scale) {
		NodeList children = root.getElementsByTagName("TK-LifeVariationScale");
		for (int i0 = 0; i0 < children.getLength(); ++i0) {
			Element element = (Element) children.item(i0);
			
			String symbol = element.getAttribute("C1");
			float value = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);
			
			symbol = element.getAttribute("Pos");
			float position = TextUtils.isEmpty(symbol) ? 0 : Float.parseFloat(symbol);		
			scale.add(position, value);
		}
		scale.sort();
	}
		
	/**
	 * Does nothing here; subclasses may override it.
	 */
	public void reset() {
	}
	
    /**
     * Builds the image list in this order of priority: the explicit animation names, then the
     * frames that context.loadAnimation gives for the first image path when animated, else the
     * plain image paths. context.reduceResources then turns that list into the final images.
     */
    public void prepareResources() {
        logDebug("prepareResource");
        
        EmitterConfig emitter = getConfig();
        List<String> names;
                
        if (emitter.animationNames.size() > 0) {
            names = new ArrayList<String>();
            for (String name : emitter.animationNames) {
                names.add(name);
            }
        } else if (emitter.animated) {
            // The animated branch expects imagePaths to hold at least one entry.
            String name = emitter.imagePaths.get(0);
            names = context.loadAnimation(name);
        } else {
            names = new ArrayList<String>();
            for (String name : emitter.imagePaths) {
                names.add(name);
            }            
        }

        images = context.reduceResources(names);
                
        int count = images.size();        
        
        // Columns step through 1, 2, 4 and 8 as the image count passes 1, 4, 16 and 64.
        if (count <= 1) {
        	atlasColumns = 1;
        } else if (count <= 4) {
        	atlasColumns = 2;
        } else if (count <= 16) {
        	atlasColumns = 4;
        } else if (count <= 64) {
        	atlasColumns = 8;
        } else {
        	atlasColumns = 1;
        }
        
        // Rows are the image count divided by the columns, rounded up, then raised to 1, 2, 4 or
        // 8. For example, 10 images give 4 columns, 10/4 = 2 with a remainder, so 3, and then 4
        // rows.
        int total = count / atlasColumns;
        if (0 < (count % atlasColumns)) {
        	total++;
        }
        if (total <= 1) {
        	atlasRows = 1;
        } else if (total <= 2) {
        	atlasRows = 2;
        } else if (total <= 4) {
        	atlasRows = 4;
        } else if (total <= 8) {
        	atlasRows = 8;
        }

        logDebug("prepareResource, total image count " + count);    	
    }
    
	public void detachContext() {
		context = null;
	}
	
	/**
	 * Needs images from prepareResources; it releases the drawables, then empties the image list.
	 */
	public void releaseResources() {
		logDebug("releaseResource");
		releaseDrawables();
		images.clear();
		logDebug("releaseResource, done");
	}	
	
	public void resetEmitter() {
		clearParticles();
	}
	
	public void setFactory(Emitter creator) {
		factory = creator;
	}
	
	public void setContext(ParticleSystem system) {
		context = system;
	}
	
	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}
	
	/**
	 * Pausing drops all particles and resets emitTime, as resetEmitter does.
	 */
	public void pause() {
		clearParticles();
	}
	
	/**
	 * Frees the texture and program, and drops the renderer so that initRendering builds a new
	 * one.
	 */
	public void releaseRendering() {
		logDebug("uninitRendering");
		if (null != renderer) {
	    	renderer.releaseTexture();	    	
	    	renderer.unloadProgram();
	    	renderer = null;
		}
	}
	
    /**
     * Each call computes the cap once if needed, reports progress, removes dead particles, and
     * then runs every spawn round that is due, all under the list lock.
     */
    public void update(long currentTime) {    
    	if (-1 == particleLimit) {
    		updateMaxParticleCount();
    	}
    	
        logInfo("update, at time " + currentTime);
        
        long duration = getContextDuration();
        if (duration > 0) {        
        	// Progress is currentTime divided by the context's current time, and onProgress is
        	// skipped unless that divisor is positive.
        	float progress = (float) currentTime / duration;
        	onProgress(progress);
        }

        synchronized (particles) {
	        int i0 = 0, size = particles.size();
	        Particle particle;
	        // The index advances only when a particle is kept, so a removal does not skip the next
	        // element.
	        while (i0 < size) {
	            particle = particles.get(i0);
	            particle.update(currentTime);
	
	            if (particle.dead) {
	                particles.remove(i0);
	                --size;
	            } else {
	                ++i0;
	            }
	        }

	        if (factory.isActive()) {
		        // Catches up on every round from emitTime to currentTime. For example, with an
		        // interval of 100, emitTime 0 and currentTime 250, rounds run at 0, 100 and 200,
		        // and emitTime ends at 300.
		        while (currentTime > emitTime) {
		        	if (0 < burstCount) {
		        		for (i0 = 0; i0 < burstCount; ++i0) {		        			
		        			if (particles.size() < particleLimit) {
		            			spawnParticle(emitTime, spawnCount, currentTime);
		            		}
		        			// The count rises even when the limit blocks a spawn, so spawn indices
		        			// follow the schedule rather than the live count.
		        			++spawnCount;
		        		}
		        	} else {
		        		// This fill loop ends only because spawnParticle adds to particles.
		        		while (particles.size() < particleLimit) {
		            		spawnParticle(emitTime, spawnCount, currentTime);		            	
		            		++spawnCount;
		            	}
		        	}
		        	
		        	// With no positive interval, a round is 1000 divided by the context's time
		        	// scale.
		        	long interval = emitTime + ((0 < emitInterval) ? emitInterval : (long) ((1000.0f) / context.getTimeScale()));
		        	emitTime = interval;
		        }
	        } else {
	        	// While the factory is inactive, emitTime follows the clock, so the missed rounds
	        	// are not replayed when it becomes active again.
	        	emitTime = currentTime;
	        }
        }
        
        logInfo("update, at time %d, done with particle count %d", currentTime, particles.size());
    }
    
	public void clearParticles() {
		logDebug("clearDataList");
		particles.clear();
		emitTime = 0;
	}	

	// Estimates how many particles can be alive at once from the emit rate and the particle life span.
	public void updateMaxParticleCount() {
		int count;
		
		// Truncated to a whole number of frames per emit. Life is stretched by 0.8 × lifeVariation
		// percent and divided into 40-unit frames (1000/25). For example, life 5000 with variation
		// 50 gives 7000/40 = 175; with framePerEmit 2 that is 87.5 + 1, so 88 with burst 1. Burst
		// 3 gives 3 × 175 + 1 = 526.
		int framePerEmit = (int) ((emitInterval * context.getTimeScale()) / 1000.0f);
		
		int burstForce = burstCount;
		if (1 == burstForce) {
			count = (int) (((float) life * (1.0 + (lifeVariation * 0.8 / 100.0))) / (1000.0f / 25.0f) / framePerEmit + 1);
		} else { 
			count = (int)((burstForce * ((float) life * (1.0 + (lifeVariation * 0.8 / 100.0)))) / (1000.0f / 25.0f) + 1);
		}
		
		// The estimate is used unless a configured maxParticles is lower.
		if (-1 == maxParticles || count < maxParticles) {
			particleLimit = count;		
			logDebug("getMaxParticleCount, replace original %d with updated %d", maxParticles, count);
		} else {
			particleLimit = maxParticles;
			logDebug("getMaxParticleCount, keep using original %d (updated %d)", maxParticles, count);
		}
	}
	
	/**
	 * Binding under the list lock keeps update from changing the list while the renderer reads it;
	 * it needs initRendering first.
	 */
	public void draw() {
		logDebug("draw, particle count " + particles.size());		
		synchronized (particles) {
			renderer.bindData(particles, drawables, offsetX, offsetY);
		}
		renderer.draw();
		logDebug("draw, done");
	}
	
	public Position3 getFactoryTexture() {
		return factory.getPosition();
	}
	
	public float getFactoryValue() {
		return factory.getFadeRate();
	}
			
	public long getLife() {
		return life;
	}
	
	public float getLifeVariation() {
		return lifeVariation;
	}
	
	/**
	 * Returns the context's current time, which update uses as the divisor for progress.
	 */
	public long getContextDuration() {
		return context.getCurrentTime();
	}
	
	public Vector3 getFactoryShape(int index) {
		return factory.getDirection(index);
	}
	
	public Position3 getFactoryFrame(int index) {
		return factory.generatePosition(index);
	}

	public int getZOrder() {
		return zOrder;
	}
	
	/**
	 * Does nothing if a renderer already exists. Otherwise it loads the program with the mipmap
	 * flag, creates the texture, and rebuilds the drawables from images.
	 */
	public void initRendering() {
		logDebug("initRendering");
		
		if (null == renderer) {
			renderer = new ParticleRender(1000);
			renderer.loadProgram(false, mipmap);
			renderer.createTexture();
			releaseDrawables();
			createDrawables();
		}
	}
	
	public boolean isReady() {
		return ready;
	}
	
	/**
	 * Gives the renderer the atlas grid, then makes one ParticleResource per image with its index
	 * and the total count, and queues each with the context.
	 */
	public final void createDrawables() {
		renderer.updateTextureRatio(atlasColumns, atlasRows);
		
		int i0, size = images.size();
		String filename;
		ParticleResource resource;
		
		for (i0 = 0; i0  < size; ++i0) {
			filename = images.get(i0);
			resource = new ParticleResource(filename, renderer.getTextureSize(), i0, size);
			drawables.add(resource);
			context.addWaitingResource(resource);
		}
	}
    
	/**
	 * Releases each drawable before emptying the list.
	 */
	public final void releaseDrawables() {
		int i0, total = drawables.size();
		for (i0 = 0; i0 < total; ++i0) {
			drawables.get(i0).release();
		}
		drawables.clear();
	}

	/**
	 * Receives the progress ratio computed in update.
	 */
	public abstract void onProgress(float progress);
	/**
	 * Receives the round's scheduled emitTime, the running spawn count, and the real current time.
	 */
	public abstract void spawnParticle(long spawnTime, int index, long currentTime);
	public abstract void logInfo(String format, Object... args);
	public abstract void logDebug(String format, Object... args);
	public abstract EmitterConfig getConfig();
	
	/**
	 * Defaults that apply when parseConfig finds no attribute: no cap (-1), an interval of 100, a
	 * burst of 1, and life 5000 with 50 percent variation.
	 */
	public abstract static class EmitterConfig {
		public int maxParticles = -1;
		public long emitInterval = 100;
		public int emitBurst = 1;				
		public int zOrder = 0;
		
		public long life = 5000;
		public float lifeVariation = 50.0f;			
		
		public float speed = 1.0f;
		
		public List<String> animationNames = new ArrayList<String>();
		public List<String> imagePaths = new ArrayList<String>();
		public Boolean animated = false;
	}
}
