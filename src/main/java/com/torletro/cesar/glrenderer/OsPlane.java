/*
 * Renders a 32 × 32 grid of vertices spanning clip space [-1, 1] as one indexed triangle strip.
 * The constructor builds positions, texture coordinates and indices, then calls the inherited
 * initBuffers. The first bindAndDraw uploads the inherited vertexBuffer and the index buffer into
 * GL buffer objects, which needs a current GL context. Every draw then reads texture coordinates
 * from client memory, and positions and indices from those buffer objects.
 */
package com.torletro.cesar.glrenderer;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class OsPlane extends QuadRenderer {
    public ShortBuffer indexBuffer = null;
    public final int[] indexBufferIds = new int[1];
    public int indexCount;
    /**
     * Set after the first createBuffers call whether or not buffer generation succeeded, so a
     * failure is not retried and later draws skip the geometry.
     */
    public boolean isCreated = false;
    public final int[] vertexBufferIds = new int[1];

    public static class Factory {
        public QuadRenderer create() {
            return new OsPlane();
        }
    }

    @Override
    public void bindAndDraw(int programHandle) {
        if (!this.isCreated) {
            createBuffers();
            this.isCreated = true;
        }
        // Must run before any array buffer is bound, because with buffer 0 bound the texture
        // pointer refers to client memory.
        bindTexCoordAttribute(programHandle);
        if (this.vertexBufferIds[0] > 0 && this.indexBufferIds[0] > 0) {
            GLES20.glBindBuffer(34962, this.vertexBufferIds[0]);
            bindPositionAttribute(programHandle);
            GLES20.glBindBuffer(34963, this.indexBufferIds[0]);
            // 5 is GL_TRIANGLE_STRIP and 5123 is GL_UNSIGNED_SHORT, matching the short indices.
            // Offset 0 is the start of the bound element buffer.
            GLES20.glDrawElements(5, this.indexCount, 5123, 0);
            // With buffer 0 bound, later client-memory attribute pointers, such as the texture
            // coordinates here, are read from memory and not as buffer offsets.
            GLES20.glBindBuffer(34962, 0);
            GLES20.glBindBuffer(34963, 0);
        }
    }

    public final void createBuffers() {
        GLES20.glGenBuffers(1, this.vertexBufferIds, 0);
        GLES20.glGenBuffers(1, this.indexBufferIds, 0);
        if (this.vertexBufferIds[0] <= 0 || this.indexBufferIds[0] <= 0) {
            Log.e("GLIBOsPlane", "Cannot bind VBOs");
            return;
        }
        GLES20.glBindBuffer(34962, this.vertexBufferIds[0]);
        // 34962 is GL_ARRAY_BUFFER, 34963 is GL_ELEMENT_ARRAY_BUFFER and 35044 is GL_STATIC_DRAW.
        // Sizes are capacity × 4 bytes per float and × 2 bytes per short.
        GLES20.glBufferData(34962, this.vertexBuffer.capacity() * 4, this.vertexBuffer, 35044);
        GLES20.glBindBuffer(34963, this.indexBufferIds[0]);
        GLES20.glBufferData(34963, this.indexBuffer.capacity() * 2, this.indexBuffer, 35044);
        GLES20.glBindBuffer(34962, 0);
        GLES20.glBindBuffer(34963, 0);
    }

    public final void bindPositionAttribute(int programHandle) {
        int positionAttribute = GLES20.glGetAttribLocation(programHandle, "a_position");
        GLRendererThread.checkGlError("glGetAttribLocation");
        // Reads four floats x, y, z, w per vertex, with a 16-byte stride, from offset 0 of the
        // array buffer bound at the call site.
        GLES20.glVertexAttribPointer(positionAttribute, 4, 5126, false, 16, 0);
        GLRendererThread.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLRendererThread.checkGlError("glEnableVertexAttribArray");
    }

    public final void bindTexCoordAttribute(int programHandle) {
        int texCoordsAttribute = GLES20.glGetAttribLocation(programHandle, "a_texCoords");
        GLRendererThread.checkGlError("glGetAttribLocation");
        GLES20.glVertexAttribPointer(texCoordsAttribute, 2, 5126, false, 0, this.texCoordBuffer);
        GLRendererThread.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(texCoordsAttribute);
        GLRendererThread.checkGlError("glEnableVertexAttribArray");
    }

    public OsPlane() {
        try {
            int i;
            int i2 = 0;
            // 32x32 vertex grid over [-1, 1], drawn as one triangle strip joined by degenerate triangles.
            this.originalVertices = new float[4096];
            this.texCoords = new float[2048];
            int vi = 0;
            int ti = 0;
            for (int row = 0; row < 32; row++) {
                for (int col = 0; col < 32; col++) {
                    // Example: row 0, col 31 gives position (1, 1, 0, 1) and texture (1, 0). Row
                    // 31, col 0 gives position (-1, -1, 0, 1) and texture (0, 1).
                    float u = ((float) col) / 31.0f;
                    float v = 1.0f - (((float) row) / 31.0f);
                    int vi2 = vi + 1;
                    this.originalVertices[vi] = (2.0f * u) + -1.0f;
                    vi = vi2 + 1;
                    this.originalVertices[vi2] = (2.0f * v) + -1.0f;
                    vi2 = vi + 1;
                    this.originalVertices[vi] = 0.0f;
                    vi = vi2 + 1;
                    this.originalVertices[vi2] = 1.0f;
                    i = ti + 1;
                    this.texCoords[ti] = u;
                    ti = i + 1;
                    this.texCoords[i] = 1.0f - v;
                }
            }
            this.vertices = new float[4096];
            System.arraycopy(this.originalVertices, 0, this.vertices, 0, this.originalVertices.length);
            this.vertexCount = this.vertices.length / 4;
            // 31 strips of 64 indices make 1984. Each of the 30 joins adds the last index of one
            // strip and the first of the next, giving 1984 + 60 = 2044 indices and zero-area
            // triangles between rows.
            short[] indices = new short[2044];
            int i3 = 0;
            for (int row2 = 0; row2 < 31; row2++) {
                if (row2 > 0) {
                    int i4 = i3 + 1;
                    indices[i3] = (short) ((row2 + 0) * 32);
                    i3 = i4;
                }
                for (i = 0; i < 32; i++) {
                    i2 = i3 + 1;
                    indices[i3] = (short) (((row2 + 0) * 32) + i);
                    i3 = i2 + 1;
                    indices[i2] = (short) (((row2 + 1) * 32) + i);
                }
                if (row2 < 30) {
                    i2 = i3 + 1;
                    indices[i3] = (short) (((row2 + 1) * 32) + 31);
                    i3 = i2;
                }
            }
            this.indexCount = 2044;
            // 2044 shorts × 2 bytes = 4088 bytes.
            this.indexBuffer = ByteBuffer.allocateDirect(4088).order(ByteOrder.nativeOrder()).asShortBuffer();
            this.indexBuffer.put(indices).position(0);
            initBuffers();
        } catch (Throwable t) {
            // Any Throwable is only logged, so the object is still returned, possibly with some
            // fields unset.
            Log.w("GLIBOsPlane", t);
        }
    }
}
