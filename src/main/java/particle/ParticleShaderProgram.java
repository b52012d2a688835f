/*
 * Effect subclass that passes fixed arguments to its base and holds a settable ParticleSystem
 * reference; both shader-code getters return null for any prefix.
 */
package particle;

import cesar.params.Effect;

public class ParticleShaderProgram extends Effect {

    public ParticleSystem system;
    
    public ParticleShaderProgram() {
        super("ParticleGLFX", "0", "private_", null, null, null, null, null, null, null, false);
    }
    
    public ParticleSystem getSystem() {
        return system;
    }

    public void setSystem(ParticleSystem system) {
        this.system = system;
    }

    @Override
    public String getVertexShaderCode(String prefix) {
        return null;
    }

    @Override
    public String getFragmentShaderCode(String prefix) {
        return null;
    }
}
