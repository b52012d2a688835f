package app.media3;

import com.torletro.cesar.glrenderer.GLRenderObj;

/**
 * Called for each rendered frame with its texture, time in milliseconds and pixel aspect.
 */
public interface FrameCallback {

    void onFrame(int texture, int timeMs, GLRenderObj glRenderObj, float pixelAspect);
}
