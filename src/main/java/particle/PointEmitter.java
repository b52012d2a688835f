/*
 * Emits every particle from the emitter's current path position with no offset. createEmitter
 * parses the shared attributes, registers the emitter and then parses its particles.
 */
package particle;

import java.util.Random;

import org.w3c.dom.Element;

public class PointEmitter extends Emitter {

    public static class PointConfig extends EmitterConfig {

    }

    public PointConfig config;

    public PointEmitter(String name, PointConfig config, Random random) {
        super(name, EmitterType.Point, config, random);
        this.config = config;
    }

    //////////////////////////////////////////////////////////////////////////////
    // static methods
    static public void createEmitter(Element emitter, String id, ParticleSystem system) {
        PointConfig config = new PointConfig();
        EmitterConfig parent = (EmitterConfig) config;
        parseAttributes(emitter, parent);
        PointEmitter.parsePointAttribs(emitter, config);
        PointEmitter emitter2 = new PointEmitter(id, config, system.getRandom());
        system.addEmitter(emitter2);
        ParticleEmitter.parseParticles(emitter, emitter2);
    }

    static public void parsePointAttribs(Element emitter, PointConfig config) {
    }

    //////////////////////////////////////////////////////////////////////////////
    // overridden methods
    @Override
    public  void log(String fmt, Object... args) {
    }

    @Override
    public EmitterConfig getConfig() {
        return this.config;
    }

    @Override
    public Position3 generatePosition(int index) {
        // The index is ignored, so all particles generated at the same progress share one
        // position.
        Position3 position = this.getPosition();
        return position;
    }

}
