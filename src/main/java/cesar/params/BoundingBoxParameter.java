/*
 * Holds a rectangle effect parameter that can animate. setAmount forwards progress to setProgress,
 * which blends the two keyframes around that progress into the four edge fields. The texture from
 * createTexture reads those fields when it binds, so the shader gets the box from the latest
 * progress.
 */
package cesar.params;

import android.opengl.GLES20;

import java.util.Locale;

/**
 * Box parameter in normalized coordinates, sent to the shader as vec4(left, top, right, bottom).
 * Keyframes hold float[4] {bottom, right, top, left}; setProgress interpolates between them.
 */
public class BoundingBoxParameter extends Param {

    public float bottom;
    public float right;
    public float top;
    public float left;

    public KeyframeList keyframes = new KeyframeList();

    public BoundingBoxParameter(float bottom, float right, float top, float left, int index) {
        super(index);
        this.bottom = bottom;
        this.right = right;
        this.top = top;
        this.left = left;
    }

    public BoundingBoxParameter(BoundingBoxParameter src) {
        super(src);
        bottom = src.bottom;
        right = src.right;
        top = src.top;
        left = src.left;
        for (int i = 0; i < src.keyframes.size(); i++) {
            // Each keyframe array is cloned, so changing the copy's keyframes leaves the source
            // unchanged.
            keyframes.add(src.keyframes.progressAt(i), ((float[]) src.keyframes.valueAt(i)).clone());
        }
    }

    @Override
    public Param copy() { return new BoundingBoxParameter(this); }

    @Override
    public ParamType getType() {
        return ParamType.BOUNDINGBOX;
    }

    @Override
    public String describe() {
        return String.format(Locale.US,
                "[GLFXParamBoundingBox(%d) %s, value (%.4f, %.4f, %.4f, %.4f), adjustable %b]",
                index, uniformName, left, top, right, bottom, adjustable);
    }

    @Override
    public void setAmount(float amount) {
        setProgress(amount);
    }

    /**
     * With the NONE formula or no keyframes the box is held as it is.
     */
    public void setProgress(float progress) {
        if (getFormula().equals(Interpolation.NONE.toString()) || keyframes.size() == 0) {
            return;
        }
        KeyframeList.KeyframeSample sample = keyframes.sample(progress);
        float[] start = (float[]) sample.startValue;
        float[] end = (float[]) sample.endValue;
        // When the sample gives only one side, that side is used for both, so the box takes that
        // keyframe's values unchanged.
        if (start == null) start = end;
        if (end == null) end = start;
        float f = sample.fraction;
        // Each edge is blended linearly. With a start bottom of 0.2, an end bottom of 0.6 and a
        // fraction of 0.25, bottom becomes 0.2 + 0.25 * 0.4 = 0.3.
        bottom = start[0] + f * (end[0] - start[0]);
        right = start[1] + f * (end[1] - start[1]);
        top = start[2] + f * (end[2] - start[2]);
        left = start[3] + f * (end[3] - start[3]);
    }

    public float getBottom() {
        return bottom;
    }

    public float getRight() {
        return right;
    }

    public float getTop() {
        return top;
    }

    public float getLeft() {
        return left;
    }

    @Override
    public TextureBase createTexture() {
        return new TextureBase(getName()) {
            @Override
            public void delete() {
            }

            @Override
            public void create(boolean isPaused) {
            }

            @Override
            public void bind(int program) {
                // The fields are read when bind runs rather than captured at creation, so the
                // latest box is uploaded. The uniform order is left, top, right, bottom, unlike
                // the keyframe order.
                GLES20.glUniform4f(GLES20.glGetUniformLocation(program, uniformName), left, top, right, bottom);
            }

            @Override
            public void onDetach() {
            }
        };
    }
}
