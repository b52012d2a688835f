/*
 * Holds a float shader parameter with an offset, a range and optional slider bounds, animated by
 * interpolating keyframe values. setAmount samples the keyframe list at a progress and writes the
 * result into value. createTexture returns a binder that snapshots value, uploads it as a float
 * uniform and refreshes the snapshot only in onDetach. The copy constructor copies the scalar
 * fields, the visual bounds and each keyframe entry into a new list.
 */
package cesar.params;

import android.opengl.GLES20;

import java.util.Locale;

public class FloatParam extends Param {

    public float value = 0.0f;

    /**
     * Here range and offset only feed describe and getMin; the live value is not clamped to them.
     */
    public float range;
    public float offset;

    public KeyframeList keyframes = new KeyframeList();

    /**
     * Optional slider bounds; null means none was set, and getMin then falls back to offset.
     */
    public Integer visualMin = null;
    public Integer visualMax = null;

    //---------------------------------------------------------------------------------------------

    public FloatParam(float range, float offset, float value) {
        // Without an explicit index, the param uses the FLOAT type code as its index.
        this(range, offset, value, ParamType.FLOAT.code);
    }

    public FloatParam(float range, float offset, float value, int index) {
        super(index);

        this.range  = range;
        this.offset = offset;
        this.value  = value;

        keyframes.clear();

        log(describe());
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public Param    copy() { return new FloatParam(this);     }

    @Override
    public ParamType getType() {
        return ParamType.FLOAT;
    }

    @Override
    public String describe() {
        return String.format(
                Locale.US,
                "[GLFXParamFloat(%d) %s, value %.4f (offset %.4f, range %.4f), visual %d~%d, adjustable %b",
                index, uniformName, value, offset, range, visualMin, visualMax, adjustable);
    }

    @Override
    public void setAmount(float progress) {

        if (getFormula().equals(Interpolation.NONE.toString())) {
            return;
        }
        if (0 == keyframes.size()) {
            return;
        }

        // Keyframes hold boxed Floats, as stored by addKeyframe.
        KeyframeList.KeyframeSample sample = keyframes.sample(progress);
        float mRatio = sample.fraction;
        Float startValue = (Float)sample.startValue, endValue = (Float)sample.endValue;

        // When only one bound is present, value takes it unchanged.
        if (null == startValue) {
            value = endValue;
        } else if (null == endValue) {
            value = startValue;
        } else {
            // Plain linear interpolation with no rounding: 2.0 to 4.0 at fraction 0.25 gives 2.5.
            value = startValue + (mRatio * (endValue - startValue));
        }
    }

    //---------------------------------------------------------------------------------------------
    // getters and setters

    public float getOffset() {
        return offset;
    }

    public float getRange() {
        return range;
    }

    public float getValue() {
        return value;
    }

    public void setRange(float range) {
        this.range = range;
    }

    /**
     * Autoboxes value to Float, which setAmount and the copy constructor cast back.
     */
    public void addKeyframe(float progress, float value) {
        this.keyframes.add(progress, value);
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void    setValue(float value) {
        this.value = value;
    }

    public void    setVisualRange(int min, int max) {
        visualMin = min;
        visualMax = max;
    }

    /** The slider's minimum when one was given (visualMin), else the offset. */
    public float getMin() {
        // For example, with visualMin null and offset -1.0 this returns -1.0; with visualMin 0 it
        // returns 0.0.
        return visualMin != null ? visualMin : offset;
    }

    //---------------------------------------------------------------------------------------------

    private static void log(String message, Object... args) {
    }

    //---------------------------------------------------------------------------------------------

    public FloatParam(FloatParam src) {
        super(src);
        this.range  = src.range;
        this.offset = src.offset;
        this.value  = src.value;

        this.visualMin = src.visualMin;
        this.visualMax = src.visualMax;

        keyframes.clear();
        for (int i = 0; i < src.keyframes.size(); i++) {
            float progress = src.keyframes.progressAt(i);
            Float value = (Float)src.keyframes.valueAt(i);
            // Float is immutable, so the source and the copy can share the boxed values without
            // affecting each other.
            this.keyframes.add(progress, value);
        }

        log(describe());
    }

//----------------------------------------------------------------------------------------------

    @Override
    public TextureBase createTexture() {
        return new TextureBase(getName()) {

            // Snapshot of value taken when the binder is created; bind uploads this, not the live
            // field.
            public float value  = getValue();

            @Override
            public void delete() {

            }

            @Override
            public void create(boolean isPaused) {
            }

            @Override
            public void bind(int program) {
                int handle;

                handle = GLES20.glGetUniformLocation(program, uniformName);
                GLES20.glUniform1f(handle, value);
            }

            @Override
            public void onDetach() {
                // Refreshes the snapshot so a later bind sends the current value.
                value = getValue();
            }
        };
    }

}
