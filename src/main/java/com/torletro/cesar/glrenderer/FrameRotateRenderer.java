/*
 * Draws a GL texture over the whole viewport with a pass-through GLES 2.0 program. The constructor
 * fills the vertex buffer, then builds the program through setupProgram, createProgram and
 * loadShader and caches the two attribute locations. This setup, like drawFrame, needs a current
 * GL context on the calling thread. drawFrame binds the texture to unit 0, points both attributes
 * into the interleaved buffer and draws a four-vertex strip. checkGlError runs after the GL steps
 * and turns any GL error into a RuntimeException.
 */
package com.torletro.cesar.glrenderer;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FrameRotateRenderer {
    /**
     * Holds four vertices, each given as x, y, z then u, v, in the order bottom-left,
     * bottom-right, top-left, top-right. u follows screen y and v falls as screen x grows, so the
     * texture is drawn turned a quarter turn. Example: corner (-1, -1) samples (0, 1).
     */
    public final float[] vertexData = new float[]{-1.0f, -1.0f, 0.0f, 0.0f, 1.0f, 1.0f, -1.0f, 0.0f, 0.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 1.0f, 0.0f};
    /**
     * 20 floats × 4 bytes = 80 bytes of native-order direct memory, which GL can read as a
     * client-side attribute array.
     */
    public FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(this.vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    public int height;
    public int positionHandle;
    public int programHandle;
    public int textureHandle;
    public int width;

    public FrameRotateRenderer(int width, int height) {
        this.width = width;
        this.height = height;
        logDebug("FrameRotate " + width + "x" + height);
        this.vertexBuffer.put(this.vertexData).position(0);
        setupProgram();
    }

    public void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != 0) {
            String msg = op + ": glError " + error;
            logDebug(msg);
            throw new RuntimeException(msg);
        }
    }

    /**
     * 35633 and 35632 are GL_VERTEX_SHADER and GL_FRAGMENT_SHADER. Returns 0 when either shader
     * fails or when linking fails; on a link failure the info log is logged and the program is
     * deleted.
     */
    public final int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(35633, vertexSource);
        checkGlError("loadVertexShader");
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(35632, fragmentSource);
        checkGlError("loadFragmentShader");
        if (fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");
        if (program == 0) {
            logDebug("Could not create program");
        }
        GLES20.glAttachShader(program, vertexShader);
        checkGlError("glAttachShader (Vertex)");
        GLES20.glAttachShader(program, fragmentShader);
        checkGlError("glAttachShader (Fragment)");
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        // 35714 is GL_LINK_STATUS, and 1 is GL_TRUE.
        GLES20.glGetProgramiv(program, 35714, linkStatus, 0);
        if (linkStatus[0] == 1) {
            return program;
        }
        logDebug("Could not link program: ");
        logDebug(GLES20.glGetProgramInfoLog(program));
        GLES20.glDeleteProgram(program);
        return 0;
    }

    public final void logDebug(String msg) {
        Log.d("FrameRotate", msg);
    }

    public void drawFrame(int textureId) {
        checkGlError("drawFrame start");
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // 16640 is GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT. Below, 33984 is GL_TEXTURE0 and 3553
        // is GL_TEXTURE_2D.
        GLES20.glClear(16640);
        GLES20.glUseProgram(this.programHandle);
        checkGlError("glUseProgram");
        GLES20.glActiveTexture(33984);
        GLES20.glBindTexture(3553, textureId);
        checkGlError("glBindTexture sourceTexture");
        // Interleaved data: 3 position floats followed by 2 texture floats per vertex.
        this.vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(this.positionHandle, 3, 5126, false, 20, this.vertexBuffer);
        checkGlError("glVertexAttribPointer maPosition");
        GLES20.glEnableVertexAttribArray(this.positionHandle);
        checkGlError("glEnableVertexAttribArray maPositionHandle");
        // The 20-byte stride is five floats. Starting at float 3 makes the texture attribute read
        // the u, v pair 12 bytes into each vertex.
        this.vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(this.textureHandle, 2, 5126, false, 20, this.vertexBuffer);
        checkGlError("glVertexAttribPointer maTextureHandle");
        GLES20.glEnableVertexAttribArray(this.textureHandle);
        checkGlError("glEnableVertexAttribArray maTextureHandle");
        GLES20.glViewport(0, 0, this.width, this.height);
        // 5 is GL_TRIANGLE_STRIP: four vertices give two triangles that cover the viewport.
        GLES20.glDrawArrays(5, 0, 4);
        checkGlError("glDrawArrays");
        GLES20.glFinish();
    }

    /**
     * sTexture is never set, so it keeps its default value 0 and samples texture unit 0, the unit
     * drawFrame binds. Throws when the program is 0 or an attribute location is -1.
     */
    public final void setupProgram() {
        this.programHandle = createProgram("precision mediump float;\nattribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n  gl_Position = aPosition;\n  vTextureCoord = aTextureCoord.xy;\n}\n", "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform sampler2D sTexture;\nvoid main() {\n  gl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n");
        if (this.programHandle == 0) {
            throw new RuntimeException("failed creating program");
        }
        this.positionHandle = GLES20.glGetAttribLocation(this.programHandle, "aPosition");
        checkGlError("glGetAttribLocation aPosition");
        if (this.positionHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aPosition");
        }
        this.textureHandle = GLES20.glGetAttribLocation(this.programHandle, "aTextureCoord");
        checkGlError("glGetAttribLocation aTextureCoord");
        if (this.textureHandle == -1) {
            throw new RuntimeException("Could not get attrib location for aTextureCoord");
        }
    }

    public final int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        checkGlError("glCreateShader type=" + shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        // 35713 is GL_COMPILE_STATUS. A shader that fails to compile is logged, deleted and
        // reported as 0.
        GLES20.glGetShaderiv(shader, 35713, compiled, 0);
        if (compiled[0] != 0) {
            return shader;
        }
        logDebug("Could not compile shader " + shaderType + ":");
        logDebug(" " + GLES20.glGetShaderInfoLog(shader));
        GLES20.glDeleteShader(shader);
        return 0;
    }
}
