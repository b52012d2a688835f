/*
 * Pairs a RenderTarget with a TextureRenderer that draws the target's texture. render calls
 * closeBindings on the target, builds the renderer on first use, then draws, and flush binds the
 * target again. release frees both and nulls the fields, so a later render or flush throws
 * NullPointerException.
 */
package com.torletro.cesar.glrenderer;

public final class RenderSession {
    public RenderTarget glSurface;
    public TextureRenderer textureSink;

    public RenderSession(int width, int height) {
        this.glSurface = new RenderTarget(width, height);
    }

    public void render() {
        this.glSurface.closeBindings();
        if (this.textureSink == null) {
            // 3553 is GL_TEXTURE_2D
            this.textureSink = TextureRenderer.builder(this.glSurface.getTexture(), 3553).build();
        }
        this.textureSink.draw();
    }

    public void release(boolean forcibly) {
        if (this.glSurface != null) {
            this.glSurface.release(forcibly);
            this.glSurface = null;
        }
        if (this.textureSink != null) {
            this.textureSink.release(forcibly);
            this.textureSink = null;
        }
    }

    public void flush() {
        this.glSurface.bind();
    }
}
