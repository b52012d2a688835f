/*
 * Draws each frame from the external input texture onto the output surface, using a shader pair
 * read from assets. It sets uniforms that request HDR-to-SDR tone mapping from the chosen input
 * transfer to gamma 2.2 output. createFromAssets must run first: it loads both shaders, stores the
 * input transfer and returns the SurfaceTexture that producers write into. drawFrame then runs
 * once per frame on the thread holding the context, ending with a buffer swap that posts the frame
 * to the output SurfaceTexture.
 */
package render.egl

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.util.Size

internal class HdrToSdrRenderer() : EglTextureBase() {
    /**
     * Input transfer sent to uInputColorTransfer on every frame; it stays ST2084 unless
     * createFromAssets passes another value.
     */
    private var colorTransfer: ColorTransfer = ColorTransfer.ST2084

    fun drawFrame() {
        // Clear the screen
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        program.let { program ->
            // Use the shader program
            GLES20.glUseProgram(program)

            // Bind the texture
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)

            // Uniform locations are looked up on every frame. A name missing from the shader
            // yields -1, and GL ignores glUniform calls on location -1.
            val textureUniform = GLES20.glGetUniformLocation(program, "uTexSampler")
            GLES20.glUniform1i(textureUniform, 0)

            // The texture transformation uniform gets an identity matrix, so no extra transform is
            // supplied for texture coordinates.
            val identityMatrix = createIdentityMatrix()
            val texTransformationMatrixUniform =
                GLES20.glGetUniformLocation(program, "uTexTransformationMatrix")
            GLES20.glUniformMatrix4fv(
                texTransformationMatrixUniform,
                1,
                false,
                identityMatrix,
                0
            )

            val transformationMatrix = createIdentityMatrix()
            // Flip the output vertically
            Matrix.rotateM(transformationMatrix, 0, 180f, 1f, 0f, 0f)

            // Only 90 and 270 add a z-axis rotation; 0, 180 or any other value leaves only the
            // flip. The 180° rotation about x maps (x, y) to (x, -y), for example top-left (-1, 1)
            // to (-1, -1).
            if (rotation == 90 || rotation == 270) {
                Matrix.rotateM(transformationMatrix, 0, rotation.toFloat(), 0f, 0f, 1f)
            }
            val transformationMatrixUniform =
                GLES20.glGetUniformLocation(program, "uTransformationMatrix")
            GLES20.glUniformMatrix4fv(
                transformationMatrixUniform,
                1,
                false,
                transformationMatrix,
                0
            )

            // Bind vertex buffer data
            GLES20.glEnableVertexAttribArray(0)
            GLES20.glEnableVertexAttribArray(1)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0])
            // The stride is 5 floats × 4 = 20 bytes. Position reads 3 floats at byte offset 0, and
            // texture coordinates read 2 floats at offset 3 × 4 = 12 within the bound buffer.
            GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 5 * 4, 0)
            GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 5 * 4, 3 * 4)

            // An identity RGB matrix leaves the colour channels unmixed, so the tone mapping
            // uniforms are what change the colours.
            val rgbMatrix = floatArrayOf(
                1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 0f, 1f
            )

            val colorTransferUniform = GLES20.glGetUniformLocation(program, "uRgbMatrix")
            GLES20.glUniformMatrix4fv(colorTransferUniform, 1, false, rgbMatrix, 0)
            val inputColorTransferUniform =
                GLES20.glGetUniformLocation(program, "uInputColorTransfer")
            GLES20.glUniform1i(inputColorTransferUniform, colorTransfer.value)
            val applyHdrToSdrToneMapping =
                GLES20.glGetUniformLocation(program, "uApplyHdrToSdrToneMapping")
            // A value of 1 turns tone mapping on for every frame, with output always encoded as
            // gamma 2.2.
            GLES20.glUniform1i(applyHdrToSdrToneMapping, 1)
            val outputColorTransferUniform =
                GLES20.glGetUniformLocation(program, "uOutputColorTransfer")
            GLES20.glUniform1i(outputColorTransferUniform, ColorTransfer.GAMMA_2_2.value)

            // Draw the quad
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

            // Unbind buffers
            GLES20.glDisableVertexAttribArray(0)
            GLES20.glDisableVertexAttribArray(1)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

            // Switch buffers to render the frame
            if (!EGL14.eglSwapBuffers(eglDisplay, eglSurface)) {
                // Reads and clears the pending EGL error
                eglErrorString()
            }
        }
    }

    /**
     * Both assets are read before any EGL work, so a missing shader file throws before a context
     * exists, and use closes each reader. colorTransfer is stored before setup so the first
     * drawFrame already uses it.
     */
    fun createFromAssets(
        context: Context,
        outputSurfaceTexture: SurfaceTexture,
        defaultBufferSize: Size,
        rotation: Int,
        colorTransfer: ColorTransfer
    ): SurfaceTexture {
        val vertexString = context.assets
            .open("shader/vertex_shader_transformation_hdr_internal_es3.glsl")
            .bufferedReader()
            .use { it.readText() }
        val fragmentString = context.assets
            .open("shader/fragment_shader_transformation_hdr_internal_es3.glsl")
            .bufferedReader()
            .use { it.readText() }
        this.colorTransfer = colorTransfer
        return setupOutputTexture(
            outputSurfaceTexture,
            defaultBufferSize,
            vertexString,
            fragmentString,
            rotation
        )
    }
}
