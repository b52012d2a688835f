package com.torletro.cesar.glrenderer;

import android.graphics.Bitmap;

/**
 * What a parameter texture needs from the GL render thread it is bound on: the shared texture-unit
 * counter, event queueing and bitmap upload. GLRendererThread is the render thread.
 */
public abstract class RendererThreadBase extends Thread {

    public static int sRenderState;

    public static synchronized void setRenderState(int state) {
        sRenderState = state;
    }

    public static synchronized int getRenderState() {
        return sRenderState;
    }

    public abstract void queueEvent(Runnable event, boolean sync);

    public abstract void uploadBitmapTexture(Bitmap bmp, int texID, boolean sync, Runnable onDone);
}
