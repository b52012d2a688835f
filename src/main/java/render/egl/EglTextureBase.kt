/*
 * Sets up an EGL display, context and window surface that render into a caller-supplied
 * SurfaceTexture. It then builds a GL program, a vertex buffer holding one full-screen quad, and
 * an external OES texture that incoming frames are fed into. setupOutputTexture drives the order:
 * initEgl must finish and make the context current before initProgram issues any GL call.
 * setupOutputTexture then returns a new SurfaceTexture wrapping textureId as the input side. The
 * EGL handles and the program, buffer and texture names are kept in mutable fields so subclasses
 * can draw with them, and release tears the EGL objects down and nulls the handles.
 */
package render.egl

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.util.Size
import android.view.Surface
import app.log.Logger
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Basic relations DATA -> TEXTURE ID -> PROGRAM -> GL BLOCK
 */
internal abstract class EglTextureBase() {
    companion object {
        private val TAG = EglTextureBase::class.java.simpleName
    }

    /**
     * Set by initEgl and cleared to null by release, which also nulls the display and surface.
     */
    var eglContext: EGLContext? = null
    /**
     * Rotation in degrees, stored by setupOutputTexture before any EGL setup; subclasses read it
     * when building their transformation matrix.
     */
    var rotation: Int = 0
    /**
     * GL program name filled in by initProgram; 0 until then, which GL treats as no program.
     */
    var program = 0
    /**
     * initEgl sets this to null when eglInitialize fails, so a later release skips all EGL
     * teardown in that case.
     */
    var eglDisplay: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    var eglSurface: EGLSurface? = EGL14.EGL_NO_SURFACE
    /**
     * Stays -1 until initProgram generates the external texture; setupOutputTexture wraps this
     * name in the SurfaceTexture it returns.
     */
    var textureId: Int = -1
    /**
     * A one-element array because glGenBuffers writes names into an array; index 0 holds the
     * quad's vertex buffer.
     */
    var bufferIds: IntArray = IntArray(1)

    // Vertex data for rendering
    val vertexData: FloatArray = floatArrayOf(
        // positions    // texture coords
        -1f, 1f, 0f, 0f, 1f,   // Top-left
        -1f, -1f, 0f, 0f, 0f,  // Bottom-left
        1f, 1f, 0f, 1f, 1f,    // Top-right
        1f, -1f, 0f, 1f, 0f    // Bottom-right
    )

    // Default pass-through shaders for an external texture
    val vertexShader: String =
        "attribute vec4 aPosition;\nattribute vec2 aTexCoord;\nvarying vec2 vTexCoord;\nvoid main() {\n    gl_Position = aPosition;\n    vTexCoord = aTexCoord;\n}"
    /**
     * Samples the external OES texture through samplerExternalOES, which needs the
     * GL_OES_EGL_image_external extension line; pairs with vertexShader, which passes aTexCoord
     * through unchanged.
     */
    val fragmentShader: String =
        "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vTexCoord;\nuniform samplerExternalOES uTexSampler;\n\nvoid main() {\n    gl_FragColor = texture2D(uTexSampler, vTexCoord);\n}"

    /**
     * EGL binds a context to one thread, and this method ends by making the context current on the
     * calling thread, so later GL calls must come from that thread. Any failure throws a
     * RuntimeException and leaves whatever was already created in the fields.
     */
    fun initEgl(texture: SurfaceTexture, size: Size) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (eglDisplay === EGL14.EGL_NO_DISPLAY) {
            throw RuntimeException("unable to get EGL14 display - " + eglErrorString())
        }

        // eglInitialize writes the major version to index 0 and the minor version to index 1 of
        // this same array.
        val version = IntArray(2)
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = null
            throw RuntimeException("unable to initialize EGL14")
        }

        // Configure EGL
        val attribs = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_NONE
        )
        // Only the first matching config is requested, and configs[0] is used for both the context
        // and the window surface so the two match.
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        if (!EGL14.eglChooseConfig(
                eglDisplay,
                attribs,
                0,
                configs,
                0,
                configs.size,
                numConfigs,
                0
            )
        ) {
            throw RuntimeException("eglChooseConfig failed")
        }

        // Create EGL context
        val contextAttribs =
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        // Client version 2 with no shared context, matching the ES2 renderable type requested in
        // the config attributes.
        eglContext = EGL14.eglCreateContext(
            eglDisplay,
            configs[0],
            EGL14.EGL_NO_CONTEXT,
            contextAttribs,
            0
        )
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            throw RuntimeException("eglCreateContext failed - ${eglErrorString()}")
        }
        // Sets the size of the buffers this SurfaceTexture receives, so frames rendered through
        // the window surface are size.width by size.height pixels.
        texture.setDefaultBufferSize(size.width, size.height)
        // Create EGL surface using the current SurfaceTexture
        val surfaceAttribs: IntArray = intArrayOf(EGL14.EGL_NONE)

        val windowSurface = Surface(texture)
        eglSurface = EGL14.eglCreateWindowSurface(
            eglDisplay,
            configs[0],
            windowSurface,
            surfaceAttribs,
            0
        )
        // The EGL surface keeps its own reference to the native window.
        windowSurface.release()

        // eglCreateWindowSurface reports failure as EGL_NO_SURFACE; the null check covers the
        // field's nullable type.
        if (eglSurface == null || eglSurface === EGL14.EGL_NO_SURFACE) {
            throw RuntimeException("Failed to create EGL surface")
        }
        // Make the context and surface current
        makeCurrent()
    }

    /**
     * Needs the context made current by initEgl. A compile error throws from compileShader before
     * any program, buffer or texture is created.
     */
    fun initProgram(vertexString: String, fragmentString: String) {
        val vertexShaderId = compileShader(GLES20.GL_VERTEX_SHADER, vertexString)
        val fragmentShaderId =
            compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentString)
        val programPointer = GLES20.glCreateProgram()
        GLES20.glAttachShader(programPointer, vertexShaderId)
        GLES20.glAttachShader(programPointer, fragmentShaderId)
        GLES20.glLinkProgram(programPointer)

        program = programPointer

        // Each of the 4 vertices holds 5 floats (x, y, z, u, v), so 20 floats × 4 bytes = 80
        // bytes. The order top-left, bottom-left, top-right, bottom-right draws the quad as a
        // two-triangle strip.
        GLES20.glGenBuffers(1, bufferIds, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0])

        val vertexBuffer = ByteBuffer.allocateDirect(vertexData.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        // position(0) rewinds the buffer after put, so glBufferData reads from the first float
        // rather than from the end.
        vertexBuffer.put(vertexData).position(0)

        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            vertexData.size * 4,
            vertexBuffer,
            GLES20.GL_STATIC_DRAW
        )
        // Leaves GL_ARRAY_BUFFER unbound; drawFrame rebinds bufferIds[0] before setting its
        // attribute pointers.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        // Set up the external texture
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]

        // External textures allow only nearest or linear filtering, with no mipmaps, and
        // clamp-to-edge wrapping, so all four parameters are set to those values.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )

    }

    /**
     * Returns the shader name. On a failed compile, the info log is read before the shader is
     * deleted, because the log goes away with the shader, and the log text goes into the thrown
     * message.
     */
    fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)

        val compileStatus = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0)
        if (compileStatus[0] == GLES20.GL_FALSE) {
            val error = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            throw RuntimeException("Shader compile error: $error")
        }
        return shader
    }

    fun eglErrorString(): String {
        // eglGetError returns the thread's last error and also resets it, so each error is
        // reported once and an immediate second call yields the success text.
        val error: Int = EGL14.eglGetError()

        return when (error) {
            EGL14.EGL_SUCCESS -> "Function executed successfully, no errors --- No errors"

            EGL14.EGL_NOT_INITIALIZED -> "EGL is not initialized for the specified Display or cannot be initialized --- Not initialized"

            EGL14.EGL_BAD_ACCESS -> "EGL cannot access resources (e.g., Context is bound to another thread) --- Access failure"
            EGL14.EGL_BAD_ALLOC -> "EGL failed to allocate resources for the requested operation --- Allocation failure"
            EGL14.EGL_BAD_ATTRIBUTE -> "Unknown or invalid attribute --- Invalid attribute"

            EGL14.EGL_BAD_CONFIG -> "EGLConfig (configuration) is invalid or incorrect --- Invalid configuration"
            EGL14.EGL_BAD_CONTEXT -> "EGLContext (context) is invalid or incorrect --- Invalid context"
            EGL14.EGL_BAD_CURRENT_SURFACE -> "The Surface for the calling thread (window, buffer, or pixmap) is invalid or incorrect --- Invalid current Surface object"

            EGL14.EGL_BAD_DISPLAY -> "EGLDisplay (display) is invalid or incorrect --- Invalid display object"
            EGL14.EGL_BAD_MATCH -> "Parameter mismatch (e.g., a valid Context requests a buffer, but the buffer is not provided by a valid Surface) --- Mismatch error"
            EGL14.EGL_BAD_NATIVE_PIXMAP -> "NativePixmapType object does not point to a valid native pixmap object --- Invalid pixmap"
            EGL14.EGL_BAD_NATIVE_WINDOW -> "NativeWindowType object does not point to a valid native window object --- Invalid native window object"
            EGL14.EGL_BAD_PARAMETER -> "Invalid parameter"
            EGL14.EGL_BAD_SURFACE -> "Unknown or invalid attribute --- Invalid Surface object"

            EGL14.EGL_CONTEXT_LOST -> "A power event occurred, requiring OpenGL reinitialization and context reset --- Context lost"

            else -> "Unknown"
        }
    }

    /**
     * Binds the same surface for both drawing and reading, and puts the EGL error text into the
     * exception on failure.
     */
    fun makeCurrent() {
        if (!EGL14.eglMakeCurrent(
                eglDisplay,
                eglSurface,
                eglSurface,
                eglContext
            )
        ) {
            throw RuntimeException("eglMakeCurrent failed - ${eglErrorString()}")
        }
    }

    /**
     * Detaches the context first, then destroys the surface and context and terminates the
     * display. When eglDisplay is already null, no EGL call is made, so a repeated call only
     * re-nulls the fields.
     */
    fun release() {
        eglDisplay?.let {
            EGL14.eglMakeCurrent(
                it, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT
            )
            eglSurface?.let { surface ->
                EGL14.eglDestroySurface(it, surface)
            }
            eglContext?.let { context ->
                EGL14.eglDestroyContext(it, context)
            }
            EGL14.eglTerminate(it)
        }
        eglDisplay = null
        eglContext = null
        eglSurface = null
    }

    /**
     * Unlike release, this keeps the context and surface alive so a later makeCurrent can bind
     * them again; its exception carries no EGL error text.
     */
    fun unbindCurrent() {
        if (!EGL14.eglMakeCurrent(
                eglDisplay,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT
            )
        ) {
            throw RuntimeException("eglMakeCurrent failed")
        }
    }

    /**
     * Init errors are logged and rethrown, so no SurfaceTexture is built when setup did not
     * complete.
     */
    fun setupOutputTexture(
        outputSurfaceTexture: SurfaceTexture,
        defaultBufferSize: Size,
        vertexString: String,
        fragmentString: String,
        rotation: Int
    ): SurfaceTexture {
        try {
            this.rotation = rotation
            initEgl(outputSurfaceTexture, defaultBufferSize)
            initProgram(vertexString, fragmentString)
        } catch (e: Exception) {
            // The exception is logged and then rethrown unchanged, so callers still see the
            // original failure.
            Logger.error(TAG, e.message, e)
            throw e
        }

        // Created after initProgram while the context is current, so the SurfaceTexture attaches
        // to textureId in that context; producers write frames into it, and drawFrame samples
        // them.
        return SurfaceTexture(textureId)
    }

    /**
     * Returns a new 16-float, column-major 4x4 identity on each call, so callers can change it in
     * place without affecting others.
     */
    fun createIdentityMatrix(): FloatArray {
        val matrix = FloatArray(16)
        Matrix.setIdentityM(matrix, 0)
        return matrix
    }
}
