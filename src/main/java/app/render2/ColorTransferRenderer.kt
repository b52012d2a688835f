/*
 * Builds a GL program from two shader assets and one external OES texture that a decoder's
 * SurfaceTexture can fill. It then draws that texture across the viewport, with uniforms choosing
 * the input and output transfer and whether to tone map. The constructor needs a current GL
 * context. If compiling or linking fails, it deletes the objects it created and rethrows. Each
 * draw sets its program, texture, uniforms and attributes again. release deletes the texture and
 * the program, so the instance cannot be used after it.
 */
package app.render2

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import app.context.AppContextHolder
import render.egl.ColorTransfer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws an external (decoder) texture as a full-screen quad with the transformation shaders from
 * assets, converting between color transfers. Create, draw and release on the thread whose EGL
 * context is current.
 */
class ColorTransferRenderer {
    val textureId: Int
    private val program: Int
    /**
     * 20 floats are four vertices of five components each, at 4 bytes per float. The buffer is
     * direct and in native order so GL can read it from the client pointer.
     */
    private val vertices: FloatBuffer = ByteBuffer.allocateDirect(20 * 4).order(ByteOrder.nativeOrder())
        .asFloatBuffer().apply {
            // x, y, z, u, v for a triangle strip TL, BL, TR, BR
            put(floatArrayOf(-1f, 1f, 0f, 0f, 1f, -1f, -1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f, 1f, -1f, 0f, 1f, 0f))
            // Rewound after put, so reading starts at the first vertex.
            position(0)
        }

    init {
        // The shader sources come from the app's assets through AppContextHolder, so that holder
        // must have a context before any instance is built.
        val assets = AppContextHolder.getContext().assets
        val vertex = assets.open("shader/vertex_shader_transformation_hdr_internal_es3.glsl").bufferedReader().use { it.readText() }
        val fragment = assets.open("shader/fragment_shader_transformation_hdr_internal_es3.glsl").bufferedReader().use { it.readText() }
        // The program is created before compiling, so the catch blocks below can delete it when a
        // shader fails.
        program = GLES20.glCreateProgram()
        val vertexShader = try {
            compile(GLES20.GL_VERTEX_SHADER, vertex)
        } catch (e: RuntimeException) {
            GLES20.glDeleteProgram(program)
            throw e
        }
        val fragmentShader = try {
            compile(GLES20.GL_FRAGMENT_SHADER, fragment)
        } catch (e: RuntimeException) {
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteProgram(program)
            throw e
        }
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        // Deleting attached shaders only marks them; GL frees them together with the program.
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        val linked = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0)
        // The info log is read before the program is deleted, because the log belongs to the
        // program.
        if (linked[0] == GLES20.GL_FALSE) {
            val log = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteProgram(program)
            throw RuntimeException("program link error: $log")
        }
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        // A SurfaceTexture can only feed the external OES target. Clamp-to-edge keeps sampling at
        // the quad's border from wrapping to the opposite edge.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * Returns the compiled shader's handle. On failure it deletes the shader and throws with the
     * driver's log, which init catches to free the program and any earlier shader.
     */
    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == GLES20.GL_FALSE) {
            val log = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            throw RuntimeException("shader compile error: $log")
        }
        return shader
    }

    /**
     * texMatrix is the SurfaceTexture's transform. An HDR input (ST2084/HLG) drawn to a non-HDR
     * output is tone mapped to SDR; flip mirrors the output vertically.
     */
    fun draw(texMatrix: FloatArray, input: ColorTransfer, flip: Boolean, output: ColorTransfer) {
        // ST2084 and HLG count as HDR. Tone mapping is switched on only for HDR in and non-HDR
        // out: HLG to GAMMA_2_2 sends 1, while HLG to HLG or LINEAR to LINEAR sends 0.
        val hdrIn = input == ColorTransfer.ST2084 || input == ColorTransfer.HLG
        val hdrOut = output == ColorTransfer.ST2084 || output == ColorTransfer.HLG
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        // Sampler 0 matches GL_TEXTURE0, which was made active above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexSampler"), 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexTransformationMatrix"), 1, false, texMatrix, 0)
        val transform = FloatArray(16)
        Matrix.setIdentityM(transform, 0)
        // Scaling y by -1 mirrors the quad vertically. Without flip the matrix stays identity.
        if (flip) Matrix.scaleM(transform, 0, 1f, -1f, 1f)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTransformationMatrix"), 1, false, transform, 0)
        val rgb = FloatArray(16)
        // An identity RGB matrix leaves the colors unchanged apart from the transfer conversion.
        Matrix.setIdentityM(rgb, 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uRgbMatrix"), 1, false, rgb, 0)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uInputColorTransfer"), input.value)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uApplyHdrToSdrToneMapping"), if (hdrIn && !hdrOut) 1 else 0)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uOutputColorTransfer"), output.value)
        // Attribute 0 reads x, y, z from float 0 with a 20-byte stride. Moving the buffer to float
        // 3 makes attribute 1 read u, v from the same vertices. The shaders' position and
        // texture-coordinate inputs therefore have to sit at locations 0 and 1.
        vertices.position(0)
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 5 * 4, vertices)
        GLES20.glEnableVertexAttribArray(0)
        vertices.position(3)
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 5 * 4, vertices)
        GLES20.glEnableVertexAttribArray(1)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Disabled after the draw, so later draws on the same context do not read from this client
        // buffer.
        GLES20.glDisableVertexAttribArray(0)
        GLES20.glDisableVertexAttribArray(1)
    }

    fun release() {
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        GLES20.glDeleteProgram(program)
    }
}
