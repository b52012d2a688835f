/*
 * Builds four-vertex quads. Plane stores x, y, z, w positions and u, v texture coordinates.
 * Builder.build turns a rectangle of FloatParams into texture coordinates, a width and height into
 * centred positions, and three angles into a rotation matrix passed to applyTransform. initData
 * keeps the data, sets vertexCount to 4 and calls the inherited initBuffers. setTextureRect and
 * setTextureQuad later swap in a new texture coordinate buffer. log has an empty body, so its
 * diagnostics produce nothing.
 */
package com.torletro.cesar.glrenderer;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import cesar.params.FloatParam;
import cesar.params.Param;

public class Plane extends QuadRenderer {
    public static final float[] AXIS_X = new float[]{1.0f, 0.0f, 0.0f};
    public static final float[] AXIS_Y = new float[]{0.0f, 1.0f, 0.0f};
    public static final float[] AXIS_Z = new float[]{0.0f, 0.0f, 1.0f};
    /**
     * The corners run top-left, top-right, bottom-left, bottom-right, matching DEFAULT_VERTICES,
     * with v = 0 at the top edge.
     */
    public static final float[] DEFAULT_TEX_COORDS = new float[]{0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
    /**
     * x, y, z, w for each corner, with w = 1, covering clip space [-1, 1].
     */
    public static final float[] DEFAULT_VERTICES = new float[]{-1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 1.0f, -1.0f, -1.0f, 0.0f, 1.0f, 1.0f, -1.0f, 0.0f, 1.0f};

    /**
     * Every input is optional: null arrays or params and a zero width or height count as not set.
     * Params are read as FloatParam, so any other Param subclass makes build throw
     * ClassCastException.
     */
    public static class Builder {
        public boolean flip;
        public float height = 0.0f;
        public Param rectHeight;
        public Param rectWidth;
        public Param rectX;
        public Param rectY;
        public Param rotateX;
        public Param rotateY;
        public Param rotateZ;
        public float[] texCoordData = null;
        public float[] vertexData = null;
        public float width = 0.0f;

        public Builder setRect(Param rectX, Param rectY, Param rectWidth, Param rectHeight) {
            this.rectX = rectX;
            this.rectY = rectY;
            this.rectWidth = rectWidth;
            this.rectHeight = rectHeight;
            return this;
        }

        /**
         * setCrop, crop and setCropParams only forward to setRect.
         */
        public Builder setCrop(Param cropLeft, Param cropTop, Param cropWidth, Param cropHeight) {
            return setRect(cropLeft, cropTop, cropWidth, cropHeight);
        }

        public Builder crop(Param cropLeft, Param cropTop, Param cropWidth, Param cropHeight) {
            return setRect(cropLeft, cropTop, cropWidth, cropHeight);
        }

        public Builder setCropParams(Param cropLeft, Param cropTop, Param cropWidth, Param cropHeight) {
            return setRect(cropLeft, cropTop, cropWidth, cropHeight);
        }

        /**
         * setRotateParams, rotate, setRotate and setRotateAngle only forward to setRotation.
         */
        public Builder setRotateParams(Param rotateX, Param rotateY, Param rotateZ) {
            return setRotation(rotateX, rotateY, rotateZ);
        }

        public Builder rotate(Param rotateX, Param rotateY, Param rotateZ) {
            return setRotation(rotateX, rotateY, rotateZ);
        }

        public Builder setRotate(Param rotateX, Param rotateY, Param rotateZ) {
            return setRotation(rotateX, rotateY, rotateZ);
        }

        public Builder setRotateAngle(Param rotateX, Param rotateY, Param rotateZ) {
            return setRotation(rotateX, rotateY, rotateZ);
        }

        public Builder setTexCoords(float[] texCoordData) {
            this.texCoordData = texCoordData;
            return this;
        }

        public Builder setRotation(Param rotateX, Param rotateY, Param rotateZ) {
            this.rotateX = rotateX;
            this.rotateY = rotateY;
            this.rotateZ = rotateZ;
            return this;
        }

        public Builder setVertices(float[] vertexData) {
            this.vertexData = vertexData;
            return this;
        }

        public Builder setFlip(boolean flip) {
            this.flip = flip;
            return this;
        }

        /**
         * Texture coordinates come from the rectangle only when none were given and all four rect
         * params are set. Positions come from width and height only when none were given and both
         * are non-zero.
         */
        public QuadRenderer build() {
            QuadRenderer profile = null;
            Plane.log("Builder.build (), in");
            if (!(this.texCoordData != null || this.rectX == null || this.rectY == null || this.rectWidth == null || this.rectHeight == null)) {
                float x = ((FloatParam) this.rectX).getValue();
                float y = ((FloatParam) this.rectY).getValue();
                float width = ((FloatParam) this.rectWidth).getValue();
                float height = ((FloatParam) this.rectHeight).getValue();
                // Example: x 0.25, y 0, width 0.5, height 1 gives {0.25, 0, 0.75, 0, 0.25, 1,
                // 0.75, 1}, in DEFAULT_TEX_COORDS corner order.
                this.texCoordData = new float[]{x, y, x + width, y, x, y + height, x + width, y + height};
            }
            if (this.vertexData == null && this.width != 0.0f && this.height != 0.0f) {
                float halfWidth = this.width / 2.0f;
                float halfHeight = this.height / 2.0f;
                // Example: width 2, height 1 gives corners (±1, ±0.5, 0, 1), centred on the
                // origin.
                this.vertexData = new float[]{-halfWidth, halfHeight, 0.0f, 1.0f, halfWidth, halfHeight, 0.0f, 1.0f, -halfWidth, -halfHeight, 0.0f, 1.0f, halfWidth, -halfHeight, 0.0f, 1.0f};
            }
            // Either array alone is enough, since Plane fills the other from the defaults.
            if (!(this.texCoordData == null && this.vertexData == null)) {
                profile = new Plane(this.texCoordData, this.vertexData);
            }
            // Needs all three angles. Android Matrix.rotateM takes degrees and multiplies on the
            // right, so the result is Rx · Ry · Rz.
            if (!(this.rotateX == null || this.rotateY == null || this.rotateZ == null)) {
                if (profile == null) {
                    profile = new Plane();
                }
                float[] rotateMatrix = new float[16];
                Matrix.setIdentityM(rotateMatrix, 0);
                Matrix.rotateM(rotateMatrix, 0, ((FloatParam) this.rotateX).getValue(), Plane.getAxisX()[0], Plane.getAxisX()[1], Plane.getAxisX()[2]);
                Matrix.rotateM(rotateMatrix, 0, ((FloatParam) this.rotateY).getValue(), Plane.getAxisY()[0], Plane.getAxisY()[1], Plane.getAxisY()[2]);
                Matrix.rotateM(rotateMatrix, 0, ((FloatParam) this.rotateZ).getValue(), Plane.getAxisZ()[0], Plane.getAxisZ()[1], Plane.getAxisZ()[2]);
                profile.applyTransform(rotateMatrix);
            }
            // Reached only with no data and no rotation. flip picks the shared
            // QuadRenderer.DEFAULT, otherwise a new default Plane is made. Rotation never reaches
            // DEFAULT, because a Plane is created before it is applied.
            if (profile == null) {
                profile = this.flip ? QuadRenderer.DEFAULT : new Plane();
            }
            Plane.log("Builder.build (), out");
            return profile;
        }
    }

    /**
     * The name the effect handlers build their planes with.
     */
    public static class ShapeBuilder extends Builder {
        /**
         * A shape for a pre-processing pass: with no crop or rotation it is the shared DEFAULT,
         * which tells the handler that the pass can be skipped.
         */
        public ShapeBuilder setPreProcessing(boolean preProcessing) {
            setFlip(preProcessing);
            return this;
        }
    }

    public static float[] getAxisX() {
        return AXIS_X;
    }

    public static float[] getAxisY() {
        return AXIS_Y;
    }

    /**
     * False when any param is null, or when x and y are 0 and both scales are 1; otherwise true.
     * Example: x 0, y 0, scaleX 1, scaleY 2 gives true.
     */
    public static boolean isTransformed(Param x, Param y, Param scaleX, Param scaleY) {
        return (x == null || y == null || scaleX == null || scaleY == null || (((FloatParam) x).getValue() == 0.0f && ((FloatParam) y).getValue() == 0.0f && ((FloatParam) scaleX).getValue() == 1.0f && ((FloatParam) scaleY).getValue() == 1.0f)) ? false : true;
    }

    /**
     * Needs at least 8 texture floats and 16 position floats, because the logging indexes them;
     * more than 16 positions makes the arraycopy throw. originalVertices and texCoords keep the
     * caller's arrays, while vertices gets its own copy.
     */
    public final void initData(float[] texCoordData, float[] positionData) {
        log("initWithTexCoordsAndVerticesData:");
        log(" texCordData:  [%.4f %.4f]", Float.valueOf(texCoordData[0]), Float.valueOf(texCoordData[1]));
        log("               [%.4f %.4f]", Float.valueOf(texCoordData[2]), Float.valueOf(texCoordData[3]));
        log("               [%.4f %.4f]", Float.valueOf(texCoordData[4]), Float.valueOf(texCoordData[5]));
        log("               [%.4f %.4f]", Float.valueOf(texCoordData[6]), Float.valueOf(texCoordData[7]));
        log(" verticesData: [%.4f %.4f %.4f %.4f]", Float.valueOf(positionData[0]), Float.valueOf(positionData[1]), Float.valueOf(positionData[2]), Float.valueOf(positionData[3]));
        log("               [%.4f %.4f %.4f %.4f]", Float.valueOf(positionData[4]), Float.valueOf(positionData[5]), Float.valueOf(positionData[6]), Float.valueOf(positionData[7]));
        log("               [%.4f %.4f %.4f %.4f]", Float.valueOf(positionData[8]), Float.valueOf(positionData[9]), Float.valueOf(positionData[10]), Float.valueOf(positionData[11]));
        log("               [%.4f %.4f %.4f %.4f]", Float.valueOf(positionData[12]), Float.valueOf(positionData[13]), Float.valueOf(positionData[14]), Float.valueOf(positionData[15]));
        this.originalVertices = positionData;
        this.vertices = new float[16];
        System.arraycopy(positionData, 0, this.vertices, 0, positionData.length);
        this.texCoords = texCoordData;
        this.vertexCount = 4;
        initBuffers();
    }

    /**
     * Example: x 0, y 0, width 0.5, height 0.5 gives {0, 0, 0.5, 0, 0, 0.5, 0.5, 0.5}. Only
     * texCoordBuffer is replaced, by a new 32-byte direct buffer; clear() on the old one only
     * resets its position and limit, and the texCoords array stays as it was.
     */
    public void setTextureRect(float x, float y, float width, float height) {
        float[] coords = new float[]{x, y, x + width, y, x, y + height, x + width, height + y};
        if (this.texCoordBuffer != null) {
            this.texCoordBuffer.clear();
        }
        this.texCoordBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.texCoordBuffer.put(coords).position(0);
    }

    public void setTextureQuad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        float[] coords = new float[]{x1, y1, x2, y2, x3, y3, x4, y4};
        if (this.texCoordBuffer != null) {
            this.texCoordBuffer.clear();
        }
        this.texCoordBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.texCoordBuffer.put(coords).position(0);
    }

    public static float[] getAxisZ() {
        return AXIS_Z;
    }

    /**
     * Copies the defaults, so changes to this plane's arrays cannot alter the shared static
     * arrays.
     */
    public Plane() {
        log("GLPlane.GLPlane ()");
        initData(Arrays.copyOf(DEFAULT_TEX_COORDS, DEFAULT_TEX_COORDS.length), Arrays.copyOf(DEFAULT_VERTICES, DEFAULT_VERTICES.length));
    }

    /**
     * Each null array is replaced by a copy of its default, separately from the other.
     */
    public Plane(float[] texCoords, float[] vertices) {
        if (texCoords == null) {
            texCoords = Arrays.copyOf(DEFAULT_TEX_COORDS, DEFAULT_TEX_COORDS.length);
        }
        if (vertices == null) {
            vertices = Arrays.copyOf(DEFAULT_VERTICES, DEFAULT_VERTICES.length);
        }
        initData(texCoords, vertices);
    }

    /**
     * Callers still evaluate and box their arguments, but nothing is logged.
     */
    public static void log(String format, Object... args) {
    }
}
