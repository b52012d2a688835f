/*
 * Holds an integer shader parameter with a fixed offset and range plus optional slider bounds,
 * animated by keyframes. setAmount samples the keyframe list at a progress and stores a truncated
 * linear interpolation in value. getMin and getMax give the slider span. createTexture returns a
 * binder that snapshots value, uploads it as an int uniform and refreshes it only in onDetach.
 */
package cesar.params;

import android.opengl.GLES20;

import java.util.Locale;

public class IntParam extends Param {

    //---------------------------------------------------------------------------------------------

    public int value = 0;

    /**
     * Fixed at construction; together they give the default slider span, from offset to offset +
     * range.
     */
    public final int range;
    public final int offset;

    public KeyframeList keyframes = new KeyframeList();

    public Integer visualMin = null;
    public Integer visualMax = null;

    //---------------------------------------------------------------------------------------------

    public IntParam(int range, int offset, int value) {
        // Without an explicit index, the param uses the INT type code as its index.
        this(range, offset, value, ParamType.INT.code);
    }

    public IntParam(int range, int offset, int value, int index) {
        super(index);

        this.range  = range;
        this.offset = offset;
        this.value  = value;

        keyframes.clear();

        log(describe());
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public Param copy() { return new IntParam(this); }
    @Override
    public ParamType getType() {
        return ParamType.INT;
    }

    @Override
    public String describe() {
        return String.format(
                Locale.US,
                "[GLFXParamInt(%d) %s, value %d (offset %d, range %d), visual %d~%d, adjustable %b",
                index, uniformName, value, offset, range, visualMin, visualMax, adjustable);
    }

    @Override
    public void setAmount(float amount) {

        if (getFormula().equals(Interpolation.NONE.toString())) {
            return;
        }

        // There is no empty-list check here; the null tests below handle missing bounds instead.
        KeyframeList.KeyframeSample sample = keyframes.sample(amount);
        float mRatio = sample.fraction;
        Integer startValue = (Integer)sample.startValue, endValue = (Integer)sample.endValue;

        // When both bounds are null, value keeps its current number.
        if (null == startValue) {
            if (null != endValue) value = endValue;
        } else if (null == endValue) {
            value = startValue;
        } else {
            // The cast truncates toward zero. From 0 to 10 at fraction 0.35 gives 0 + (int)3.5 =
            // 3, and from 10 to 0 gives 10 + (int)(-3.5) = 7.
            value = startValue + (int)(mRatio * (endValue - startValue));
        }
    }

    //---------------------------------------------------------------------------------------------
    // getters and setters

    public int getOffset() {
        return offset;
    }

    public int getRange() {
        return range;
    }

    public int getValue() {
        return value;
    }

    public void    setValue(int value) {
        this.value = value;
    }

    public void    setVisualRange(int min, int max) {
        visualMin = min;
        visualMax = max;
    }

    /** The slider's minimum when one was given (visualMin), else the offset. */
    public int getMin() {
        return visualMin != null ? visualMin : offset;
    }

    /** The slider's maximum when one was given (visualMax), else offset plus range. */
    public int getMax() {
        // For example, offset -10 and range 20 with no visualMax gives a maximum of 10; the sum
        // can overflow for extreme int values.
        return visualMax != null ? visualMax : offset + range;
    }

    //---------------------------------------------------------------------------------------------

    private static void log(String message, Object... args) {
    }

    //----------------------------------------------------------------------------------------------

    public IntParam(IntParam src) {
        super(src);
        this.range  = src.range;
        this.offset = src.offset;
        this.value  = src.value;

        this.visualMin = src.visualMin;
        this.visualMax = src.visualMax;

        keyframes.clear();
        for (int i = 0; i < src.keyframes.size(); i++) {
            float progress = src.keyframes.progressAt(i);
            // Integer values are immutable, so the copy can share them with the source.
            Integer value = (Integer)src.keyframes.valueAt(i);
            this.keyframes.add(progress, value);
        }

        log(describe());
    }

//----------------------------------------------------------------------------------------------

    @Override
    public TextureBase createTexture() {
        return new TextureBase(getName()) {

            // Snapshot fields taken when the binder is created; bind uploads only value.
            public int value  = getValue();
            public int range  = getRange();
            public int offset = getOffset();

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
                // glUniform1i requires the named uniform to be an int, bool or sampler type in the
                // shader.
                GLES20.glUniform1i(handle, value);
            }

            @Override
            public void onDetach() {
                // Refreshes the snapshot so a later bind sends the current value.
                value = getValue();
            }
        };
    }

}
