package com.torletro.cesar.glrenderer;

/**
 * Told by a GL texture handler when its texture is reset and when the frame carrying a token has
 * been latched into the texture.
 */
public interface RenderStateListener {

    void onRenderReset();

    void onRenderProgress(long frameToken);
}
