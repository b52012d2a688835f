/*
 * Binds an EGL display, an OpenGL ES 2 context and a window surface built on the given Surface, so
 * GL drawing on the current thread lands in that Surface. The init block creates display, config,
 * context and window surface in that order and throws RuntimeException as soon as any step fails.
 * Call makeCurrent before drawing and swapBuffers after each frame. release tears everything down,
 * including the Surface passed in.
 */
package app.render2

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.view.Surface

/**
 * Thin EGL wrapper around an `android.view.Surface`.
 *
 * This is intentionally small; it provides:
 * - eglMakeCurrent / detach
 * - swapBuffers
 * - release
 */
class EglWindowSurface(private val surface: Surface) {
    val display: EGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val context: EGLContext
    val eglSurface: EGLSurface

    init {
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw RuntimeException("Unable to get EGL14 display")
        }
        val version = IntArray(2)
        // Writes the major and minor EGL version into version[0] and version[1]; neither value is
        // read afterward.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw RuntimeException("Unable to initialize EGL14")
        }

        // Choose an RGBA 8-bit config renderable with OpenGL ES 2.
        val configAttribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        // Asks for at most one matching config; a true return with numConfigs of zero is still
        // possible, so that case is checked separately below.
        if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0)) {
            throw RuntimeException("eglChooseConfig failed: 0x" + Integer.toHexString(EGL14.eglGetError()))
        }
        val config = configs[0]
        if (numConfigs[0] <= 0 || config == null) {
            throw RuntimeException("No suitable EGLConfig found")
        }

        val contextAttribs = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
        )

        // EGL_NO_CONTEXT as the share context means this context shares no GL objects with any
        // other context.
        val createdContext: EGLContext =
            EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttribs, 0)
        if (createdContext == EGL14.EGL_NO_CONTEXT) {
            throw RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()))
        }
        context = createdContext

        val surfaceAttribs = intArrayOf(EGL14.EGL_NONE)
        val createdSurface: EGLSurface = EGL14.eglCreateWindowSurface(display, config, surface, surfaceAttribs, 0)
        if (createdSurface == EGL14.EGL_NO_SURFACE) {
            throw RuntimeException("eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()))
        }
        eglSurface = createdSurface
    }

    fun makeCurrent() {
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
            throw RuntimeException(
                "eglMakeCurrent failed: display=$display surface=$eglSurface context=$context error=0x" +
                    Integer.toHexString(EGL14.eglGetError())
            )
        }
    }

    fun release() {
        try {
            // Detaches the context and surfaces first so they are no longer current when
            // destroyed; any exception here is swallowed so the rest of teardown still runs.
            EGL14.eglMakeCurrent(
                display,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT
            )
        } catch (_: Exception) {
        }
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, eglSurface)
        }
        if (context != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(display, context)
        }
        EGL14.eglReleaseThread()
        EGL14.eglTerminate(display)
        // The wrapped Surface is released here as well, so the caller must not use it after
        // release.
        surface.release()
    }

    /**
     * Any failure throws with the EGL error code, so a caller never receives false.
     */
    fun swapBuffers(): Boolean {
        val ok = EGL14.eglSwapBuffers(display, eglSurface)
        if (!ok) {
            throw RuntimeException("eglSwapBuffers failed: error=0x" + Integer.toHexString(EGL14.eglGetError()))
        }
        return true
    }
}
