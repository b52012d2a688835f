package com.torletro.clgpuimage;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * An off-screen EGL pbuffer of a fixed size with its own context (sharing the given one), into
 * which a bound renderer draws.
 */
public class PixelBuffer {

    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final int width;
    private final int height;
    private final EGL10 egl;
    private final EGLDisplay display;
    private final EGLConfig config;
    private final EGLContext context;
    private final EGLSurface surface;
    private GLSurfaceView.Renderer renderer;

    public PixelBuffer(int width, int height, EGLContext shareContext) {
        this.width = width;
        this.height = height;
        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);
        int[] attribs = {
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        egl.eglChooseConfig(display, attribs, configs, 1, new int[1]);
        config = configs[0];
        context = egl.eglCreateContext(display, config,
                shareContext == null ? EGL10.EGL_NO_CONTEXT : shareContext,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        surface = egl.eglCreatePbufferSurface(display, config,
                new int[]{EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE});
        makeCurrent();
    }

    /** Hands the pbuffer's surface to the renderer, which draws into it from now on. */
    public void bindRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        makeCurrent();
        renderer.onSurfaceCreated(null, config);
        renderer.onSurfaceChanged(null, width, height);
    }

    public void makeCurrent() {
        egl.eglMakeCurrent(display, surface, surface, context);
    }

    public void destroy() {
        if (renderer != null) {
            // The renderer runs queued GL work only when it draws; one last frame lets it free its objects.
            makeCurrent();
            renderer.onDrawFrame(null);
            renderer = null;
        }
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, surface);
        egl.eglDestroyContext(display, context);
    }
}
