/*
 * Emits particles from a polyline of offsets, read from Point elements and added to the emitter's
 * path position. createEmitter parses the shared attributes and the points into a LineConfig
 * before the constructor sizes the sampling from them. generatePosition uses a single point
 * directly. With two or more points it picks a fraction along the line, stepped by index when
 * sequential and random otherwise. interpolatePoint turns that fraction into a point on the
 * matching segment.
 */
package particle;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LineEmitter extends Emitter {
    public static class LineConfig extends EmitterConfig {

        public ArrayList  points2;

        public LineConfig() {
            this.points2 = null;
        }

    }

    public int pointCount;

    /**
     * Number of sequential sample positions: segmentCount steps per segment between points, plus
     * one for the final point.
     */
    public int sampleCount;

    public LineConfig config;


    public LineEmitter(String name, LineConfig config, Random random) {
        super(name, EmitterType.Line, config, random);
        this.pointCount = 0;
        this.sampleCount = 0;
        this.config = config;
        // points2 must be non-null here; createEmitter supplies a list before parsing.
        this.pointCount = config.points2.size();
        // 10 segments and 3 points give 10 * 2 + 1 = 21 samples.
        this.sampleCount = this.segmentCount * (this.pointCount - 1) + 1;
    }

    //////////////////////////////////////////////////////////////////////////////
    // static methods
    static public void createEmitter(Element emitter, String id, ParticleSystem system) {
        LineConfig config = new LineConfig();
        config.points2 = new ArrayList();
        EmitterConfig parent = (EmitterConfig) config;
        Emitter.parseAttributes(emitter, parent);
        LineEmitter.parsePoints(emitter, config);
        LineEmitter emitter2 = new LineEmitter(id, config, system.getRandom());
        system.addEmitter(emitter2);
        ParticleEmitter.parseParticles(emitter, emitter2);
    }

    static public void parsePoints(Element emitter, LineConfig config) {
        // Reads every Point descendant in document order; a missing coordinate defaults to 0.
        NodeList keyframes = emitter.getElementsByTagName("Point");
        for (int i = 0; i < keyframes.getLength(); ++i) {
            Element keyframe = (Element) keyframes.item(i);
            String value = null;
            float x = 0.0f;
            float y = 0.0f;
            float z = 0.0f;
            value = keyframe.getAttribute("X");
            if (!TextUtils.isEmpty(value)) {
                x = Float.parseFloat(value);
            }
            value = keyframe.getAttribute("Y");
            if (!TextUtils.isEmpty(value)) {
                y = Float.parseFloat(value);
            }
            value = keyframe.getAttribute("Z");
            if (!TextUtils.isEmpty(value)) {
                z = Float.parseFloat(value);
            }
            Vector3 point = new Vector3(x, y, z);
            config.points2.add(point);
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
    public Position3 generatePosition(int index) {
        Position3 position = this.getPosition();
        // With no points the position is returned unchanged.
        if (1 == this.pointCount) {
            Vector3 point = (Vector3) this.config.points2.get(0);
            position.addVector(point);
        } else if (this.pointCount > 1) {
            // Sequential indices 0 to 20 over 21 samples give fractions 0 to about 0.952. The
            // random fraction always stays below 1.
            float ratio = this.sequential ? ((float) index / this.sampleCount) : this.random.nextFloat();
            position.addVector(interpolatePoint(ratio));
        }
        return position;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // public functions
    @Override
    public void detach() {
        super.detach();
        this.config.points2.clear();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // helper functions
    public final Vector3 interpolatePoint(float target) {
        Vector3 point = null;
        // Expects target from 0 up to but not including 1. With 3 points and target 0.75, step is
        // 0.5, index is 1 and rate is 0.5, which is halfway between points 1 and 2.
        float step = 1.0f / (this.pointCount - 1);
        int index = (int) ((this.pointCount - 1) * target);
        float rate = (target - index * step) / step;
        Vector3 point1 = (Vector3) this.config.points2.get(index);
        Vector3 point2 = (Vector3) this.config.points2.get(index + 1);
        float x = point1.dirX + (point2.dirX - point1.dirX) * rate;
        float y = point1.dirY + (point2.dirY - point1.dirY) * rate;
        float z = point1.dirZ + (point2.dirZ - point1.dirZ) * rate;
        point = new Vector3(x, y, z);
        return point;
    }

}
