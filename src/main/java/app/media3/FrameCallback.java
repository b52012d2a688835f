package app.media3;

import com.torletro.cesar.glrenderer.GLRenderObj;

/**
 * Called before a render object draws each frame, with the draw size and the object's progress through its span.
 */
public interface FrameCallback {

    void onFrame(int width, int height, GLRenderObj glRenderObj, float progress);
}
