package app.render2

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import render.egl.ColorTransfer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Encapsulates the pipeline needed to route MediaCodec decoder output through Surface Textures
 */
class CodecOutputSurface(width: Int, height: Int) : SurfaceTexture.OnFrameAvailableListener {
    /**
     * Declared before surfaceTexture because properties initialise in order and the texture id
     * must already exist.
     */
    private val renderer = ColorTransferRenderer()

    private val thread = HandlerThread("CodecOutputSurfaceFrameListener").apply { start() }
    private val frameAvailable = AtomicBoolean(false)
    private val transformMatrix = FloatArray(16)

    private val surfaceTexture: SurfaceTexture = SurfaceTexture(renderer.textureId).apply {
        setDefaultBufferSize(width, height)
        // Frame callbacks are delivered on the listener thread.
        setOnFrameAvailableListener(this@CodecOutputSurface, Handler(thread.looper))
    }
    val surface: Surface = Surface(surfaceTexture)

    /**
     * Polls until a new frame is available or the timeout elapses, then latches it
     * into the texture and updates the transform matrix.
     */
    fun awaitFrame(timeoutMs: Long = 2_000L): Boolean {
        val timeWaited = System.nanoTime()
        // Polls every 2 ms; a frame, the timeout or an interrupt ends the wait
        // (default 2000 ms = 2_000_000_000 ns).
        while (!frameAvailable.get()) {
            if (System.nanoTime() - timeWaited > timeoutMs * 1_000_000L) {
                return false
            }
            try {
                Thread.sleep(2)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
        }
        frameAvailable.set(false)
        // Must run on the thread where the GL context owning the renderer's texture is current.
        surfaceTexture.updateTexImage()
        surfaceTexture.getTransformMatrix(transformMatrix)
        return true
    }

    /**
     * Draws the latest frame using the current transform matrix.
     */
    fun drawFrame(
        inputColorTransfer: ColorTransfer = ColorTransfer.LINEAR,
        flip: Boolean = false,
        outputColorTransfer: ColorTransfer = ColorTransfer.LINEAR,
    ) {
        renderer.draw(transformMatrix, inputColorTransfer, flip, outputColorTransfer)
    }

    fun release() {
        surface.release()
        surfaceTexture.release()
        renderer.release()
        thread.quitSafely()
    }

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
        // Runs on the listener thread and only sets the flag; latching happens in awaitFrame.
        frameAvailable.set(true)
    }

}
