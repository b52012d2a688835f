/*
 * Holds a 2D position parameter whose x and y can be animated from keyframes and sent to a shader
 * as a vec2 uniform. setAmount samples the keyframe list at a progress and writes the interpolated
 * coordinates into x and y. createTexture returns a binder that snapshots the coordinates, uploads
 * them on bind and refreshes the snapshot only in onDetach. The copy constructor clones every
 * PositionKeyframe so the source and the copy can be edited separately.
 */
package cesar.params;

import android.opengl.GLES20;

import java.util.Locale;

public class PositionParam extends Param {

    //---------------------------------------------------------------------------------------------

    public class PositionKeyframe {

        public float x = 0.0f;
        public float y = 0.0f;

        /**
         * The only constructor copies another keyframe; the param's copy constructor uses it to
         * make its clones.
         */
        public PositionKeyframe(PositionKeyframe src) {
            x = src.x;
            y = src.y;
        }
    }

    /**
     * Holds PositionKeyframe values keyed by progress; setAmount casts every sampled value to that
     * type.
     */
    public KeyframeList keyframes = new KeyframeList();

    public float x = 0.0f;
    public float y = 0.0f;

    //---------------------------------------------------------------------------------------------

    public PositionParam(float x,
                         float y,
                         int index) {
        super(index);

        this.x = x;
        this.y = y;

        keyframes.clear();

        log(describe());
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public Param      copy() { return new PositionParam(this); }
    @Override
    public ParamType getType() {
        return ParamType.POSITION;
    }

    @Override
    public String describe() {
        return String.format(
                Locale.US,
                "[GLFXParamPosition(%d) %s, value (%.4f, %.4f), adjustable %b]",
                index, uniformName, x, y, adjustable);
    }

    @Override
    public void setAmount(float amount) {

        // A NONE formula leaves x and y where they are.
        if (getFormula().equals(Interpolation.NONE.toString())) {
            log("setProgress(%s, %.4f): Interpolation.NONE", uniformName, amount);
            return;
        }

        // With no keyframes there is nothing to sample, so the position is left unchanged.
        if (0 == keyframes.size()) {
            log("setProgress(%s, %.4f): empty mKeyFrameList", uniformName, amount);
            return;
        }

        KeyframeList.KeyframeSample sample = keyframes.sample(amount);
        float mRatio = sample.fraction;
        PositionKeyframe startValue = (PositionKeyframe)sample.startValue, endValue = (PositionKeyframe)sample.endValue;

        // When only one bound is present, its coordinates are copied unchanged.
        if (null == startValue) {
            x = endValue.x;
            y = endValue.y;
        } else if (null == endValue) {
            x = startValue.x;
            y = startValue.y;
        } else {
            // Float interpolation with no rounding: x from 0.0 to 1.0 at fraction 0.4 gives 0.4.
            x = startValue.x + (mRatio * (endValue.x - startValue.x));
            y = startValue.y + (mRatio * (endValue.y - startValue.y));
        }
    }

    //---------------------------------------------------------------------------------------------
    //NOTE: getters and setters

    public float getX() { return x; }
    public float getY() { return y; }

    /**
     * These setters change the live values; a binder that already exists keeps its snapshot until
     * onDetach.
     */
    public void    setX(float x) { this.x = x; }
    public void    setY(float y) { this.y = y; }

    //---------------------------------------------------------------------------------------------

    private static void log(String message, Object... args) {
    }

    //----------------------------------------------------------------------------------------------

    public PositionParam(PositionParam src) {
        super(src);

        x = src.x;
        y = src.y;

        keyframes.clear();

        for (int i = 0; i < src.keyframes.size(); i++) {
            float progress = src.keyframes.progressAt(i);
            PositionKeyframe value = (PositionKeyframe)src.keyframes.valueAt(i);
            // Cloned so later edits to this copy's keyframes don't change the source's.
            value = new PositionKeyframe(value);
            keyframes.add(progress, value);
        }

        log(describe());
    }
//----------------------------------------------------------------------------------------------

    @Override
    public TextureBase createTexture() {
        return new TextureBase(getName()) {
            // Snapshot of the coordinates taken when the binder is created.
            public float x = getX();
            public float y = getY();

            @Override
            public void delete() {

            }

            @Override
            public void create(boolean isPaused) {
            }

            @Override
            public void bind(int program) {
                int handle;

                // The location is looked up on every bind, so the binder works with whichever
                // program is passed.
                handle = GLES20.glGetUniformLocation(program, uniformName);
                GLES20.glUniform2f(handle, x, y);
            }

            @Override
            public void onDetach() {
                // Refreshes the snapshot so a later bind sends the current coordinates.
                x = getX();
                y = getY();
            }

        };
    }

}
