/*
 * Emits particles from a circle centred on the emitter's path position, either from fixed points
 * on its edge or from random points inside it. createEmitter fills a CircleConfig from the XML
 * element, builds the emitter, registers it with the system and only then parses its particles. In
 * edge-only mode, buildDirections caches one unit direction per segment each time setSize changes
 * the aspect ratio. getDirection and generatePosition then pick a cached direction by particle
 * index. Otherwise both methods draw fresh random angles on every call.
 */
package particle;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CircleEmitter extends Emitter {

    public static class CircleConfig extends EmitterConfig {
        public boolean edgeOnly;

        public float radius;

        public CircleConfig() {
            // Edge-only is the default; parseCircleAttribs changes it only when IsEdgeOnly is
            // present.
            this.edgeOnly = true;
        }

    }

    public boolean edgeOnly;

    public float radius;

    /**
     * Cached unit directions, one per segment, filled by buildDirections in edge-only mode and
     * emptied by detach. Edge-only getDirection and generatePosition need it non-empty, so setSize
     * must have run first.
     */
    public ArrayList directions;

    public CircleConfig config;


    public CircleEmitter(String name, CircleConfig config, Random random) {
        super(name, EmitterType.Circle, config, random);
        this.directions = new ArrayList();
        this.config = config;
        this.edgeOnly = config.edgeOnly;
        this.radius = config.radius;
    }

    //////////////////////////////////////////////////////////////////////////////
    // static methods
    static public void createEmitter(Element emitter, String id, ParticleSystem system) {
        CircleEmitter.CircleConfig config = new CircleConfig();
        EmitterConfig parent = (EmitterConfig) config;
        Emitter.parseAttributes(emitter, parent);
        CircleEmitter.parseCircleAttribs(emitter, config);
        CircleEmitter emitter2 = new CircleEmitter(id, config, system.getRandom());
        system.addEmitter(emitter2);
        ParticleEmitter.parseParticles(emitter, emitter2);
    }

    static public void parseCircleAttribs(Element emitter, CircleConfig config) {
        NodeList ext_attribs = emitter.getElementsByTagName("EmitterAttribExt");
        Element ext_attrib = (Element) ext_attribs.item(0);
        // IsEdgeOnly is an integer flag: any nonzero value turns edge-only on and 0 turns it off.
        // An absent attribute reads as an empty string and leaves the default of true.
        String value = ext_attrib.getAttribute("IsEdgeOnly");
        if (!TextUtils.isEmpty(value)) {
            config.edgeOnly = Integer.parseInt(value) != 0;
        }
        value = ext_attrib.getAttribute("Radius");
        if (!TextUtils.isEmpty(value)) {
            config.radius = Float.parseFloat(value);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // overridden methods
    @Override
    public void log(String fmt, Object... args) {
    }

    @Override
    public EmitterConfig getConfig() {
        return this.config;
    }

    @Override
    public Vector3 getDirection(int index) {
        if (this.edgeOnly) {
            // The index wraps over the cache, so with 8 segments index 11 reuses direction 3.
            int pos = index % this.directions.size();
            return (Vector3) this.directions.get(pos);
        } else {
            float angle = this.emitAngle;
            // The angle is drawn from emitAngle plus or minus emitRange; emitAngle 90 and
            // emitRange 30 give any angle from 60 to 120.
            angle = angle + this.emitRange * (2.0f * this.random.nextFloat() - 1.0f);
            Vector3 direction = angleToDirection(angle);
            direction.scaleComponents(1.0f, this.screenScale, 1.0f);
            return direction;
        }
    }

    @Override
    public Position3 generatePosition(int index) {
        if (this.edgeOnly) {
            int pos = index % this.directions.size();
            // Copies the cached direction so that scaling by the radius leaves the shared cache
            // entry untouched.
            Vector3 direction = new Vector3((Vector3) this.directions.get(pos));
            direction.scale(this.radius);
            Position3 position = this.getPosition();
            position.addVector(direction);
            return position;
        } else {
            Position3 position = this.getPosition();
            // Without edge-only, the position is offset by a random point inside the radius.
            Vector3 offset = angleToDirection(360.0f * this.random.nextFloat());
            offset.scaleComponents(1.0f, this.screenScale, 1.0f);
            // Taking the square root of the uniform sample spreads points evenly over the disc's
            // area instead of bunching them near the centre; a sample of 0.25 places the point at
            // half the radius.
            offset.scale(this.radius * (float) Math.sqrt(this.random.nextFloat()));
            position.addVector(offset);
            return position;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // public functions
    @Override
    public void detach() {
        super.detach();
        this.directions.clear();
    }

    @Override
    public void setSize(int w, int h) {
        super.setSize(w, h);
        this.log("EmitterCircle, setSize %dx%d", w, h);
        // Rebuilds the cache after super.setSize so the directions pick up the new screenScale.
        this.buildDirections();
    }

    public final void buildDirections() {
        // With no segments, or outside edge-only mode, the existing cache is kept as it is.
        if (this.segmentCount > 0 && this.edgeOnly) {
            this.directions.clear();
            for (int i = 0; i < this.segmentCount; ++i) {
                float angle = this.emitAngle;
                // Segments divide the span from emitAngle to emitAngle + 2 * emitRange evenly;
                // emitAngle 0, emitRange 180 and 4 segments give angles 0, 90, 180 and 270.
                angle = angle + 2.0f * this.emitRange * ((float) (i %  this.segmentCount) / this.segmentCount);
                Vector3 direction = angleToDirection(angle);
                direction.scaleComponents(1.0f, this.screenScale, 1.0f);
                this.directions.add(direction);
            }
        }

    }

}
