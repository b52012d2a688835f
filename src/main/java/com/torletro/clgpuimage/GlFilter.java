/*
 * Compiles a vertex/fragment shader pair into a program, looks up its position, texture-coordinate
 * and input-texture locations, and draws a texture over a four-vertex triangle strip. Work handed
 * to runOnDraw from any thread waits in a locked queue and is drained on the GL thread at the
 * start of each draw, before the initialized check. init must run on the GL thread before draw has
 * any effect; destroy clears the flag, deletes the program and then calls onDestroy. Subclasses
 * hook in through onInit, onInitialized and onDrawArraysPre.
 */
package com.torletro.clgpuimage;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * Base of the GL filters: compiles its vertex/fragment shader pair on the GL thread, runs work
 * queued with runOnDraw before the next draw, and draws the input texture over a quad (a triangle
 * strip of four vertices). Subclasses bind their own uniforms in onDrawArraysPre.
 */
public class GlFilter {
    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}";
    public static final String NO_FILTER_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}";

    /**
     * Guarded by its own monitor: runOnDraw appends from any thread and onPreDraw polls on the GL
     * thread.
     */
    private final LinkedList<Runnable> pendingTasks = new LinkedList<>();
    private final String vertexShader;
    private final String fragmentShader;
    protected int program;
    protected int positionLocation;
    protected int texCoordLocation;
    protected int inputTextureLocation;
    private int outputWidth;
    private int outputHeight;
    protected ScaleType scaleType;
    protected int targetWidth;
    protected int targetHeight;
    /**
     * Volatile, so isInitialized called on another thread sees the changes made by init and
     * destroy on the GL thread.
     */
    private volatile boolean initialized;

    public GlFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GlFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /** Must run on the thread that holds the GL context. */
    public final void init() {
        onInit();
        onInitialized();
    }

    public void onInit() {
        // loadProgram yields 0 when a shader fails to compile or the program fails to link.
        program = loadProgram(vertexShader, fragmentShader);
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        inputTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
        texCoordLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        initialized = true;
    }

    public void onInitialized() {
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getProgram() {
        return program;
    }

    /** Frees the GL objects (release) and then runs the onDestroy hook. */
    public final void destroy() {
        // Cleared first, so a draw after this point still drains queued tasks but returns before
        // it touches the attributes.
        initialized = false;
        release();
        onDestroy();
    }

    public void release() {
        GLES20.glDeleteProgram(program);
    }

    public void onDestroy() {
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /** How the frame is fitted to the target, for filters that place content against it. */
    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setTargetSize(int width, int height) {
        targetWidth = width;
        targetHeight = height;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(program);
        // Queued tasks run after the program is made current, so they can set its uniforms, and
        // they run even when the filter is not initialized.
        onPreDraw();
        if (!initialized) {
            return;
        }
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, (Buffer) cubeBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, (Buffer) textureBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        // A textureId of -1 means no input texture: unit 0 and the sampler uniform are left as
        // they are.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(inputTextureLocation, 0);
        }
        // Runs with the input already on unit 0, so subclasses bind extra textures on other units
        // here; the unbind after the draw acts on whichever unit is left active.
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /** Runs, in order, the tasks queued since the last draw. */
    public void onPreDraw() {
        while (true) {
            Runnable task;
            synchronized (pendingTasks) {
                // Each task is taken under the lock but run outside it, so a task can queue more
                // work without deadlock; that work runs in this same pass, because the loop stops
                // only when the queue is empty.
                task = pendingTasks.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    public void onDrawArraysPre() {
    }

    protected void runOnDraw(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.addLast(task);
        }
    }

    private static int loadProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // If either shader fails, the result is program 0.
        if (vertex == 0 || fragment == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // Attached shaders live until the program is deleted, so flagging them for deletion here
        // leaves the linked program working.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        if (status[0] == 0) {
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A shader that fails to compile is deleted at once and reported as 0.
        if (status[0] == 0) {
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
