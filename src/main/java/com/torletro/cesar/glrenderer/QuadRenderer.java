package com.torletro.cesar.glrenderer;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A drawable shape: x, y, z, w vertices with u, v texture coordinates, drawn as a triangle strip
 * into a handler's program ("a_position", "a_texCoords", model matrix "u_MMatrix").
 */
public class QuadRenderer {
    /**
     * The full-view quad over [-1, 1] with the whole texture, shared by shapes that need no crop
     * or rotation.
     */
    public static final QuadRenderer DEFAULT = createDefault();

    public float[] originalVertices;
    public float[] vertices;
    public float[] texCoords;
    public int vertexCount;
    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;
    /**
     * Uploaded as u_MMatrix on each draw; identity until setTransformMatrix.
     */
    public final float[] modelMatrix = new float[16];

    public QuadRenderer() {
        Matrix.setIdentityM(modelMatrix, 0);
    }

    private static QuadRenderer createDefault() {
        QuadRenderer shape = new QuadRenderer();
        shape.originalVertices = new float[]{-1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 1.0f, -1.0f, -1.0f, 0.0f, 1.0f, 1.0f, -1.0f, 0.0f, 1.0f};
        shape.vertices = shape.originalVertices.clone();
        shape.texCoords = new float[]{0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
        shape.vertexCount = 4;
        shape.initBuffers();
        return shape;
    }

    /**
     * Fills the vertex and texture-coordinate buffers from the arrays.
     */
    public void initBuffers() {
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertices).position(0);
        texCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.put(texCoords).position(0);
    }

    public void initialize() {
        resetVertices();
    }

    public void init() {
        resetVertices();
    }

    /**
     * Puts the vertices back to the ones the shape was built with.
     */
    public void resetVertices() {
        System.arraycopy(originalVertices, 0, vertices, 0, originalVertices.length);
        vertexBuffer.put(vertices).position(0);
    }

    /**
     * Multiplies every current vertex by the matrix, so the transform stays in the geometry.
     */
    public void applyTransform(float[] matrix) {
        float[] vertex = new float[4];
        for (int i = 0; i + 4 <= vertices.length; i += 4) {
            System.arraycopy(vertices, i, vertex, 0, 4);
            Matrix.multiplyMV(vertices, i, matrix, 0, vertex, 0);
        }
        vertexBuffer.put(vertices).position(0);
    }

    /**
     * The original vertices moved by the matrix; earlier transforms are dropped.
     */
    public void modifyVertices(float[] matrix) {
        resetVertices();
        applyTransform(matrix);
    }

    public void setTransformMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, modelMatrix, 0, 16);
    }

    /**
     * Binds the shape's attributes and model matrix to the program and draws it. The target
     * (FBO or screen) was bound by the handler before.
     */
    public void draw(int programHandle, boolean renderToFBO) {
        int modelMatrixHandle = GLES20.glGetUniformLocation(programHandle, "u_MMatrix");
        if (modelMatrixHandle != -1) {
            GLES20.glUniformMatrix4fv(modelMatrixHandle, 1, false, modelMatrix, 0);
        }
        bindAndDraw(programHandle);
    }

    public void bindAndDraw(int programHandle) {
        int positionHandle = GLES20.glGetAttribLocation(programHandle, "a_position");
        GLES20.glVertexAttribPointer(positionHandle, 4, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        int texCoordHandle = GLES20.glGetAttribLocation(programHandle, "a_texCoords");
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }
}
