/*
 * Provides the shared base for particle emitters: XML parsing into an EmitterConfig, the emitter's
 * timeline and fading, and emission directions. parseEmitters walks Emitter elements and
 * dispatches on their Type attribute to a subclass factory, which fills a config through
 * parseAttributes and then builds the emitter. update converts the current time into progress,
 * active state and fadeRate, then updates each attached ParticleEmitter. Subclasses supply
 * getConfig and generatePosition. getPosition reads the keyframed path at the current progress,
 * and getDirection turns emitAngle and emitRange into a vector whose y is scaled by the screen
 * aspect ratio.
 */
package particle;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract   class  Emitter {

    public static enum EmitterType {
        Point,
        Line,
        Circle,
        Mask;
    }

    /**
     * ALL_ABSOLUTE keeps beginTime and duration as parsed. ALL_RELATIVE has update derive them as
     * fractions of the particle system's current time.
     */
    public static enum ProgressMode {
        ALL_ABSOLUTE,
        ALL_RELATIVE;
    }

    /**
     * Holds parsed settings shared by every emitter kind; the constructor's defaults stand
     * wherever the XML omits an attribute.
     */
    public abstract static class EmitterConfig {

        public float emitAngle;

        public float emitRange;

        public float emitAngleZ;

        public float emitRangeZ;

        public long beginTime;

        public long duration;

        public float beginProgress;

        public float endProgress;

        public float fadeInEnd;

        public float fadeOutStart;

        public boolean visible;

        public Position3 position;

        public ArrayList points;

        public boolean sequential;

        public int segment;


        protected EmitterConfig() {
            this.emitAngle = 0.0f;
            this.emitRange = 0.0f;
            this.emitAngleZ = 0.0f;
            this.emitRangeZ = 0.0f;
            this.beginTime = 0;
            this.duration = 0;
            this.beginProgress = 0.0f;
            // By default the emitter spans the whole progress range. Fade in ends at 20% progress
            // and fade out starts at 80%.
            this.endProgress = 1.0f;
            this.fadeInEnd = 0.2f;
            this.fadeOutStart = 0.8f;
            this.visible = true;
            this.position = new Position3(0.5f, 0.5f, 0f);
            this.sequential = false;
            // The default of 10 segments sets how many steps sequential directions cycle through.
            this.segment = 10;
        }

    }

    public Random random;

    /**
     * Holds width divided by height from setSize and multiplies the y component of every
     * direction. It stays 0 until setSize is called.
     */
    public float screenScale;

    public String name;

    public EmitterType type;

    public ParticleSystem particleSystem;

    public boolean active;

    public ArrayList particles;

    /**
     * Fade factor from 0 to 1, recomputed on every update from progress.
     */
    public float fadeRate;

    public long beginTime;

    public long lifeTime;

    /**
     * Fraction of the emitter's lifetime elapsed, clamped to the range 0 to 1 by update.
     */
    public float progress;

    public float fadeInEnd;

    public float fadeOutStart;

    public ProgressMode progressMode;

    public PositionKeyframes path;

    public int segmentCount;

    public float emitAngle;

    public float emitRange;

    public boolean sequential;


    public Emitter(String name, EmitterType type, EmitterConfig config, Random random) {
        this.progressMode = ProgressMode.ALL_RELATIVE;
        this.particleSystem = null;
        this.name = name;
        this.type = type;
        this.beginTime = config.beginTime;
        this.lifeTime = config.duration;
        // Any partial progress window forces relative mode, with lifeTime zeroed so that update
        // computes the real window from the system time.
        if (config.beginProgress > 0.0f || config.endProgress < 1.0f) {
            this.lifeTime = 0;
            this.progressMode = ProgressMode.ALL_RELATIVE;
        } else {
            // A negative duration keeps the relative mode set at the top. update then derives the
            // window from beginProgress 0 and endProgress 1.
            if (this.lifeTime >= 0) {
                this.progressMode = ProgressMode.ALL_ABSOLUTE;
            }
        }
        this.progress = 0.0f;
        this.fadeInEnd = config.fadeInEnd;
        this.fadeOutStart = config.fadeOutStart;
        this.segmentCount = config.segment;
        this.path = new PositionKeyframes(config.position, config.points);
        this.emitAngle = config.emitAngle;
        this.emitRange = config.emitRange;
        this.sequential = config.sequential;
        this.random = random;
        this.particles = new ArrayList();
        this.particles.clear();
    }

    /////////////////////////////////////////////////////////////////////////////////
    // static methods
    public static Vector3 angleToDirection(float angle) {
        // An angle of 0 gives (0, -1, -1) before normalizing, about (0, -0.707, -0.707) after. An
        // angle of 90 gives (1, 0, 0). The z component always equals y before normalizing.
        float horizontal = (float) Math.sin(Math.toRadians(angle));
        float vertical = -(float) Math.cos(Math.toRadians(angle));
        Vector3 direction = new Vector3(horizontal, vertical, vertical);
        direction.normalize();
        return direction;
    }

    static public void parseAttributes(Element emitter, EmitterConfig config) {
        // Null input is a no-op. Only the first EmitterAttrib and first EmitterAttribExt
        // descendants are read.
        if (emitter != null && config != null) {
            NodeList attribs = emitter.getElementsByTagName("EmitterAttrib");
            Element attrib = (Element) attribs.item(0);
            if (attrib != null) {
                String value = null;
                // getAttribute returns an empty string for an absent attribute, so each field
                // keeps its default when its attribute is missing. A present but malformed number
                // throws NumberFormatException.
                value = attrib.getAttribute("Duration");
                if (!TextUtils.isEmpty(value)) {
                    config.duration = Long.parseLong(value);
                }
                value = attrib.getAttribute("BeginTime");
                if (!TextUtils.isEmpty(value)) {
                    config.beginTime = Long.parseLong(value);
                }
                value = attrib.getAttribute("PosX");
                if (!TextUtils.isEmpty(value)) {
                    // Position coordinates are written into the config's existing Position3 in
                    // place.
                    config.position.posX = Float.parseFloat(value);
                }
                value = attrib.getAttribute("PosY");
                if (!TextUtils.isEmpty(value)) {
                    config.position.posY = Float.parseFloat(value);
                }
                value = attrib.getAttribute("PosZ");
                if (!TextUtils.isEmpty(value)) {
                    config.position.posZ = Float.parseFloat(value);
                }
                value = attrib.getAttribute("EmitAngle");
                if (!TextUtils.isEmpty(value)) {
                    config.emitAngle = Float.parseFloat(value);
                }
                value = attrib.getAttribute("EmitRange");
                if (!TextUtils.isEmpty(value)) {
                    config.emitRange = Float.parseFloat(value);
                }
                value = attrib.getAttribute("EmitAngleZ");
                if (!TextUtils.isEmpty(value)) {
                    config.emitAngleZ = Float.parseFloat(value);
                }
                value = attrib.getAttribute("EmitRangeZ");
                if (!TextUtils.isEmpty(value)) {
                    config.emitRangeZ = Float.parseFloat(value);
                }
                value = attrib.getAttribute("BeginProgress");
                if (!TextUtils.isEmpty(value)) {
                    config.beginProgress = Float.parseFloat(value);
                }
                value = attrib.getAttribute("EndProgress");
                if (!TextUtils.isEmpty(value)) {
                    config.endProgress = Float.parseFloat(value);
                }
                value = attrib.getAttribute("FadeInEnd");
                if (!TextUtils.isEmpty(value)) {
                    config.fadeInEnd = Float.parseFloat(value);
                }
                value = attrib.getAttribute("FadeOutStart");
                if (!TextUtils.isEmpty(value)) {
                    config.fadeOutStart = Float.parseFloat(value);
                }
                value = attrib.getAttribute("Visible");
                if (!TextUtils.isEmpty(value)) {
                    // Visible is an integer flag; any nonzero value means visible.
                    config.visible = Integer.parseInt(value) != 0;
                }
            }
            NodeList ext_attribs = emitter.getElementsByTagName("EmitterAttribExt");
            Element ext_attrib = (Element) ext_attribs.item(0);
            if (ext_attrib != null) {
                String value = null;
                value = ext_attrib.getAttribute("Segment");
                if (!TextUtils.isEmpty(value)) {
                    config.segment = Integer.parseInt(value);
                }
                value = ext_attrib.getAttribute("IsSequential");
                if (!TextUtils.isEmpty(value)) {
                    config.sequential = Integer.parseInt(value) != 0;
                }
            }
            // Keyframe points feed the PositionKeyframes path that the constructor builds.
            config.points = PositionKeyframes.parseKeyframes(emitter);
        }
    }

    static public void parseEmitters(Element particleSystem, ParticleSystem system) {
        NodeList emitters = particleSystem.getElementsByTagName("Emitter");
        for (int i = 0; i < emitters.getLength(); ++i) {
            Element emitter = (Element) emitters.item(i);
            String id = emitter.getAttribute("ID");
            String type = emitter.getAttribute("Type");
            // Type matching ignores case. An unknown type is logged and skipped, and the remaining
            // emitters are still parsed.
            if (type.equalsIgnoreCase("Point")) {
                PointEmitter.createEmitter(emitter, id, system);
            } else if (type.equalsIgnoreCase("Line")) {
                LineEmitter.createEmitter(emitter, id, system);
            } else if (type.equalsIgnoreCase("Circle")) {
                CircleEmitter.createEmitter(emitter, id, system);
            } else if (type.equalsIgnoreCase("Mask")) {
                MaskEmitter.createEmitter(emitter, id, system);
            } else {
                Log.e("Emitter", "parseEmitters, Unknown emitter type");
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // abstract functions

    public abstract void log(String fmt, Object... args);

    public abstract EmitterConfig getConfig();

    public abstract Position3 generatePosition(int index);

    ////////////////////////////////////////////////////////////////////////////////
    // friend functions
    public void addParticle(ParticleEmitter particle) {
        // Links the particle back to this emitter, keeps it for update and detach, and registers
        // it with the system. particleSystem is dereferenced, so it must be set beforehand.
        particle.setFactory(this);
        this.particles.add(particle);
        this.particleSystem.addFactory(particle);
    }

    public Position3 getPosition() {
        // Samples the keyframed path at the current progress, so the position moves as update
        // advances progress.
        return this.path.getCurrentPosition2(this.progress);
    }

    public float getFadeRate() {
        return this.fadeRate;
    }

    public Random getRandom() {
        return this.random;
    }

    public Vector3 getDirection(int index) {
        float angle = this.emitAngle;
        if (this.sequential) {
            // Sequential directions cycle by index: emitAngle 0, emitRange 90, 10 segments and
            // index 13 give 180 * 3 / 10 = 54 degrees.
            angle = angle + 2.0f * this.emitRange * ((float) (index % this.segmentCount) / this.segmentCount);
        } else {
            // Random directions fall anywhere from emitAngle minus emitRange to emitAngle plus
            // emitRange.
            angle = angle + this.emitRange * (2.0f * this.random.nextFloat() - 1.0f);
        }
        Vector3 direction = angleToDirection(angle);
        // Stretches y by width/height so directions account for the screen's aspect ratio.
        direction.scaleComponents(1.0f, this.screenScale, 1.0f);

        return direction;
    }

    public boolean isActive() {
        return this.active;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // public functions
    public void startParticles() {
        int count = this.particles.size();
        for (int i = 0; i < count; ++i) {
            ParticleEmitter particle = (ParticleEmitter) this.particles.get(i);
            particle.reset();
        }
    }

    public void onAttach() {

    }

    public void detach() {
        // Each particle is removed from the system before particleSystem is nulled at the end.
        // Afterwards the particle list and the config's keyframe points are both empty.
        int count = this.particles.size();
        for (int i = 0; i < count; ++i) {
            ParticleEmitter particle = (ParticleEmitter) this.particles.get(i);
            this.particleSystem.removeFactory(particle);
            particle.detachContext();
        }
        this.particles.clear();
        EmitterConfig config = this.getConfig();
        config.points.clear();
        this.particleSystem = null;
    }

    public void onRelease() {

    }

    public void setParticleSystem(ParticleSystem system) {
        this.particleSystem = system;
    }

    public void setSize(int w, int h) {
        // Float division: a 1080x1920 surface gives 0.5625.
        this.screenScale = (float)w/h;
    }

    /**
     * Only pauses each particle; nothing is rebuilt here.
     */
    public void reloadParticles() {
        int count = this.particles.size();
        for (int i = 0; i < count; ++i) {
            ParticleEmitter particle = (ParticleEmitter) this.particles.get(i);
            particle.pause();
        }
    }

    public void update(long time) {
        // Relative mode recomputes the window while lifeTime is not positive. System time 10000
        // with beginProgress 0.2 and endProgress 0.7 gives beginTime 2000 and lifeTime 5000, which
        // then stay fixed.
        if (this.lifeTime <= 0 && ProgressMode.ALL_RELATIVE == this.progressMode) {
            long systemTime = this.particleSystem.getCurrentTime();
            EmitterConfig config = this.getConfig();
            this.beginTime = (long) (systemTime * config.beginProgress);
            this.lifeTime = (long) (systemTime * config.endProgress) - this.beginTime;
            this.log("update, update start time as %d, life as %d", this.beginTime, this.lifeTime);
        }
        long interval = time - this.beginTime;
        if (this.lifeTime > 0) {
            // Inside the window, progress is the elapsed fraction: with beginTime 2000 and
            // lifeTime 5000, time 4500 gives 2500 / 5000 = 0.5.
            if (interval >= 0 && interval <= this.lifeTime) {
                this.progress = (float) interval / (float) this.lifeTime;
                this.active = true;
            } else {
                // Before the window progress pins to 0, after it to 1, and the emitter is inactive
                // either way.
                if (interval < 0) {
                    this.progress = 0.0f;
                    this.active = false;
                } else {
                    this.progress = 1.0f;
                    this.active = false;
                }
            }
        } else {
            // With no positive lifetime the emitter is always active at progress 0.
            this.progress = 0.0f;
            this.active = true;
        }
        // Fade rises linearly to 1 by fadeInEnd and falls to 0 after fadeOutStart. With 0.2 and
        // 0.8, progress 0.1 gives 0.5, progress 0.5 gives 1 and progress 0.9 gives 0.1 / 0.2 =
        // 0.5.
        if (ProgressMode.ALL_RELATIVE == this.progressMode) {
            if (this.progress <= this.fadeInEnd) {
                this.fadeRate = this.progress / this.fadeInEnd;
            } else if (this.progress >= this.fadeOutStart) {
                this.fadeRate = (1.0f - this.progress) / (1.0f - this.fadeOutStart);
            } else {
                this.fadeRate = 1.0f;
            }
        } else {
            // Absolute mode never fades.
            this.fadeRate = 1.0f;
        }
        this.log("update at %d, progress %f (%d, %d), fade rate %f (%f, %f), active %b", time, this.progress, this.beginTime, this.lifeTime, this.fadeRate, this.fadeInEnd, this.fadeOutStart, this.active);
        int count = this.particles.size();
        for (int i = 0; i < count; ++i) {
            ParticleEmitter particle = (ParticleEmitter) this.particles.get(i);
            // Particles are updated only after progress, active and fadeRate are set for this
            // time.
            particle.update(time);
        }
    }

}
