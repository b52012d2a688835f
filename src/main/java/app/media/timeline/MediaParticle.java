/*
 * Media asset backed by a particle system. The constructor pairs a new ParticleSystem with a
 * ParticleShaderProgram bound to it, and setPath also loads the particle template from the given
 * path.
 */
package app.media.timeline;

import particle.ParticleShaderProgram;
import particle.ParticleSystem;

public class MediaParticle extends MediaAsset {

    public ParticleSystem      particle    = null;
    public ParticleShaderProgram image     = null;

    public MediaParticle() {
        super();

        particle = new ParticleSystem();

        image       = new ParticleShaderProgram();
        image.setSystem( particle );
    }

    @Override
    public void setPath(final String path) {
        super.setPath(path);

        // The base class stores the path first, and the template is then reloaded on every path
        // change.
        particle.loadTemplate(path);
    }

    public ParticleShaderProgram getImage() {
        return image;
    }

    public ParticleSystem getParticle() {
        return particle;
    }

    @Override
    public String toString() {
        return "[MediaParticle " + hashCode() + " " + getPath() + "]";
    }

}
