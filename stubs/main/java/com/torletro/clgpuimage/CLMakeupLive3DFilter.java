// Stands in for the live makeup renderer's 3D filter base (a GL renderer not rebuilt here): it keeps the face
// pose, the matrices built from it and the registered mesh render data that subclasses such as
// CLMakeupLiveSmileFilter update, and the per-face 3D metadata types the engine fills. It compiles no shader
// and draws nothing; prepareDraw and applySmileUniforms are the draw hooks subclasses fill in.
package com.torletro.clgpuimage;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class CLMakeupLive3DFilter {
    protected final Object lock = new Object();
    protected final String templateVertexShader;
    protected final String templateFragmentShader;
    protected final String blendVertexShader;
    protected final String blendFragmentShader;
    protected int templateProgramId;
    protected int programId;
    protected int modelViewProjMatrixLocation = -1;
    protected int projectMatrixLocation = -1;
    protected int normalMatrixLocation = -1;
    protected boolean isValid;
    protected boolean isRenderEnabled;
    protected boolean isFlip;
    protected int rotation;
    protected final float[] pnpMatrix = new float[12];
    protected final float[] cameraMatrix = new float[9];
    protected final float[] normalPnpMatrix = new float[16];
    protected final float[] modelViewProjMatrix = new float[16];
    protected final float[] projectMatrix = new float[16];
    protected final float[] normalMatrix = new float[16];
    protected Live3DRenderData[] renderDataArray;

    public CLMakeupLive3DFilter(String templateVertexShader, String templateFragmentShader, String blendVertexShader, String blendFragmentShader) {
        this.templateVertexShader = templateVertexShader;
        this.templateFragmentShader = templateFragmentShader;
        this.blendVertexShader = blendVertexShader;
        this.blendFragmentShader = blendFragmentShader;
    }

    public static void copyArray(Object src, Object dst, int count) {
        System.arraycopy(src, 0, dst, 0, count);
    }

    /**
     * The model-view matrix is the 3x4 row-major pose [R|t] as a column-major 4x4, mirrored in x when
     * flipped; the projection turns by the frame rotation. The camera intrinsics are kept as given.
     */
    protected void updateMatrices(int rotation, float[] pnp, float[] normalPnp, float[] camera) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                modelViewProjMatrix[col * 4 + row] = pnp[row * 4 + col] * (isFlip && row == 0 ? -1f : 1f);
            }
        }
        modelViewProjMatrix[3] = modelViewProjMatrix[7] = modelViewProjMatrix[11] = 0f;
        modelViewProjMatrix[15] = 1f;
        System.arraycopy(normalPnp, 0, normalMatrix, 0, 16);
        Matrix.setRotateM(projectMatrix, 0, rotation, 0f, 0f, 1f);
    }

    protected void addRenderData(Live3DRenderData renderData) {
        int count = renderDataArray == null ? 0 : renderDataArray.length;
        Live3DRenderData[] grown = new Live3DRenderData[count + 1];
        if (count > 0) {
            System.arraycopy(renderDataArray, 0, grown, 0, count);
        }
        grown[count] = renderData;
        renderDataArray = grown;
    }

    public void prepareDraw(Live3DRenderData renderData) {
    }

    public void applySmileUniforms() {
    }

    /** Drops the registered render data; the next update registers fresh ones. */
    public void releaseResources() {
        synchronized (lock) {
            renderDataArray = null;
        }
    }

    public void setCoordinateBuffers(int index, FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer) {
        Live3DRenderData renderData = renderDataArray[index];
        renderData.vertex_buffer = vertexBuffer;
        renderData.texcoord_buffer = texCoordBuffer;
    }

    /** One mesh: its vertices, normals and texture coordinates as native-order float buffers. */
    public static class Live3DRenderData {
        public FloatBuffer vertex_buffer;
        public FloatBuffer normal_buffer;
        public FloatBuffer texcoord_buffer;

        /** A null array keeps the buffer it replaces. */
        public void UpdateCoordinates(float[] vertices, float[] normals, float[] texcoords) {
            vertex_buffer = fill(vertex_buffer, vertices);
            normal_buffer = fill(normal_buffer, normals);
            texcoord_buffer = fill(texcoord_buffer, texcoords);
        }

        private static FloatBuffer fill(FloatBuffer buffer, float[] values) {
            if (values == null) {
                return buffer;
            }
            if (buffer == null || buffer.capacity() != values.length) {
                buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            }
            buffer.clear();
            buffer.put(values).position(0);
            return buffer;
        }
    }

    public static class LiveObject3DMetadata {
    }

    public static class LiveEarringMetadata {
    }

    /** An HDR environment texture the engine loads for a 3D model. */
    public static class Live3DHDRTextureData {
    }
}
