/*
 * Models a star particle whose alpha cycles through fade-in, bright and fade-out phases while it
 * spins at a randomized angular speed. The constructor draws its size, spin speed, bright time,
 * fade time and start angle from the emitter's configuration, each scaled by a random factor.
 * updateMotion then advances the phase countdowns by the elapsed time on each frame. Time left
 * over from one phase carries into the next, so the cycle does not drift with frame timing. When
 * attachedEmitter is set, the particle takes the emitter's position on each update.
 */
package particle;

import java.util.Random;

public class ParticleStar extends Particle {
	public ParticleStarFactory emitter;
	public float              baseSize3;
	public boolean            fullFrame;
	public boolean            attachedEmitter;
	public int                baseColor;
	public long               blinkTime;
	public long               fadeTime;
	public float              radianSpeed;
	public float              baseRadianSpeed;
	public long               fadeRemaining;
	public long               brightTime;
	public StarState          state;

	public ParticleStar(ParticleStarFactory emitter_obj, int index, long start_time, int anim_count, int anim_duration, Random random) {
		super(index, emitter_obj, start_time, anim_count, anim_duration, random);
		this.emitter = emitter_obj;
		this.shape = ParticleShape.Star;
		ParticleStarFactory.StarAttributes starAttributes = (ParticleStarFactory.StarAttributes) emitter_obj.getConfig();
		this.origin = this.emitter.getFactoryFrame(index);
		this.position = new Position3(this.origin);
		// Each randomized value is base * (1 + random * variation / 100); sizeStart 10, getSize 50
		// and a random draw of 0.5 give 12.5.
		this.baseSize3 = starAttributes.sizeStart * (((random.nextFloat() * emitter_obj.getSize()) / 100.0f) + 1.0f);
		this.baseSize = this.baseSize3;
		// A spin of 0 makes ParticleRender size the quad from baseSize alone and keep the
		// resource's aspect ratio.
		this.spin = 0.0f;
		this.baseColor = this.color;
		this.radianSpeed = starAttributes.radianSpeed
				* (((random.nextFloat() * starAttributes.radianSpeedVariation) / 100.0f) + 1.0f);
		this.baseRadianSpeed = this.radianSpeed;
		this.blinkTime = starAttributes.brightTime;
		if (this.blinkTime > 0) {
			this.blinkTime = (long) (((float) this.blinkTime) * (((random.nextFloat()
					* ((float) starAttributes.brightTimeVariation))
					/ 100.0f) + 1.0f));
		}
		this.fadeTime = starAttributes.fadeTime;
		if (this.fadeTime > 0) {
			this.fadeTime = (long) (((float) this.fadeTime) * (((random.nextFloat() * ((float) starAttributes.fadeTimeVariation)) / 100.0f) + 1.0f));
		}
		// Without an explicit bright time the star stays bright for the life left after fading in and out
		if (this.blinkTime <= 0 && this.fadeTime > 0) {
			// For example, life 3000 and fadeTime 500 give a bright time of 2000.
			this.blinkTime = this.life - (this.fadeTime * 2);
		}
		// The star starts its first fade-in from zero with the full fade time ahead.
		this.brightTime = 0;
		this.fadeRemaining = this.fadeTime;
		this.state = StarState.FadeIn;
		this.angle = starAttributes.angle
				* (((random.nextFloat() * starAttributes.angleVariation) / 100.0f) + 1.0f);
		this.attachedEmitter = starAttributes.attachedEmitter;
		applyCurves(0.0f);
		logDebug("ParticleStar, life %d, start time %d, blink time(%d, %d), color 0x%08x", Long.valueOf(this.life),
				Long.valueOf(this.startTime), Long.valueOf(this.blinkTime), Long.valueOf(this.fadeTime),
				Integer.valueOf(this.color));
		logDebug("              source index %d, animation count %d, animation update duration %d",
				Integer.valueOf(this.sourceIndex), Integer.valueOf(this.animationCount),
				Long.valueOf(this.animationDuration));
		logDebug("              size %f, position (%f, %f, %f), angle %f, radian speed %f", Float.valueOf(this.baseSize),
				Float.valueOf(this.position.posX), Float.valueOf(this.position.posY), Float.valueOf(this.position.posZ),
				Float.valueOf(this.angle), Float.valueOf(this.radianSpeed));
		logDebug("              Attached emitter %b, full frame %b", Boolean.valueOf(this.attachedEmitter),
				Boolean.valueOf(this.fullFrame));
	}

	public void logDebug(String format, Object... ps) {
	}

	@Override
	public void applyCurves(float offset) {
		// Runs only with a positive base life and a ready emitter. radianSpeed is rebuilt from its
		// base value on each call, so the curve scale does not compound.
		if (this.baseLife > 0 && this.emitter.isReady()) {
			// color is rebuilt from baseColor on each call, while angle and blinkTime are passed
			// their current values.
			this.color = this.emitter.getColor4(offset, this.baseColor);
			this.angle = this.emitter.getAngle3(offset, this.angle);
			float sizeScale = this.emitter.getSizeScale3(offset, 1.0f);
			this.baseSize = (this.baseSize3 * sizeScale) * this.size;
			this.spin = 0.0f;
			this.blinkTime = this.emitter.getBrightTime2(offset, this.blinkTime);
			float scale = this.emitter.getRadianSpeedScale3(offset, 1.0f);
			this.radianSpeed = this.baseRadianSpeed * scale;
		}
	}

	@Override
	public void log(String format, Object... ps) {
	}

	@Override
	public void updateMotion(long millis) {
		// lastTime must hold the time of the previous update; it is set at the end of this method.
		long interval = millis - this.lastTime;
		float alpha = 1.0f;
		// With neither a bright time nor a fade time, the factor stays 1 and no phase changes.
		if (!(this.blinkTime == 0 && this.fadeTime == 0)) {
			if (StarState.FadeIn == this.state) {
				if (this.fadeRemaining >= 0 && this.fadeTime > 0) {
					// alpha is taken from the countdown before this interval is subtracted. For
					// example, fadeTime 500, fadeRemaining 100 and interval 150 give alpha 0.8 and
					// leave -50, so Bright starts with brightTime = blinkTime - 50.
					alpha = ((float) (this.fadeTime - this.fadeRemaining)) / ((float) this.fadeTime);
					this.fadeRemaining -= interval;
				}
				if (this.fadeRemaining <= 0) {
					this.state = StarState.Bright;
					this.brightTime = this.fadeRemaining + this.blinkTime;
				}
				log("Update at %d, progress %f, fadeIn state (%d of %d), fade rate %f", Long.valueOf(millis),
						Float.valueOf(this.progress), Long.valueOf(this.fadeRemaining), Long.valueOf(this.fadeTime),
						Float.valueOf(alpha));
			} else if (StarState.Bright == this.state) {
				// A bright time of 0 or less keeps the star in Bright indefinitely.
				if (this.blinkTime > 0) {
					this.brightTime -= interval;
					if (this.brightTime <= 0) {
						this.state = StarState.FadeOut;
						this.fadeRemaining = this.fadeTime + this.brightTime;
					}
				}
				log("Update at %d, progress %f, bright state (%d of %d), fade rate %f", Long.valueOf(millis),
						Float.valueOf(this.progress), Long.valueOf(this.brightTime), Long.valueOf(this.blinkTime),
						Float.valueOf(alpha));
			} else if (StarState.FadeOut == this.state) {
				if (this.fadeRemaining >= 0 && this.fadeTime > 0) {
					alpha = ((float) this.fadeRemaining) / ((float) this.fadeTime);
					this.fadeRemaining -= interval;
				}
				if (this.fadeRemaining <= 0) {
					this.state = StarState.FadeIn;
					// The overshoot carries into the next fade-in in the same way, so the cycle
					// repeats.
					this.fadeRemaining = this.fadeTime + this.fadeRemaining;
				}
				log("Update at %d, progress %f, fadeout state (%d of %d), fade rate %f", Long.valueOf(millis),
						Float.valueOf(this.progress), Long.valueOf(this.fadeRemaining), Long.valueOf(this.fadeTime),
						Float.valueOf(alpha));
			} else {
				log("Update at %d, progress %f, unknown state (%d, %d)", Long.valueOf(millis), Float.valueOf(this.progress),
						Long.valueOf(this.brightTime), Long.valueOf(this.fadeRemaining));
			}
		}
		// Scales the alpha the particle already holds instead of replacing it.
		this.alpha *= alpha;
		if (this.attachedEmitter) {
			this.position = this.emitter.getFactoryTexture();
		}
		// radianSpeed is in radians per second, so 3.14 over a 500 ms interval adds about 1.57.
		this.angle += ((this.radianSpeed * ((float) interval)) / 1000.0f);
		// Resets baseSize to the randomized size times size on every update.
		this.baseSize = this.baseSize3 * this.size;
		this.spin = 0.0f;
		this.lastTime = millis;
	}
	
	/**
	 * Phases of the blink cycle; FadeOut leads back to FadeIn.
	 */
	public enum StarState {
		FadeIn,
		Bright,
		FadeOut
	}
}
