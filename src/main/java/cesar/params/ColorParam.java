/*
 * Holds an ARGB colour parameter whose channels can be animated from keyframes and sent to a
 * shader as a vec4 uniform. setAmount samples the keyframe list at a progress value and writes the
 * interpolated channels into the public alpha, red, green and blue fields. createTexture returns a
 * binder that snapshots those fields as 0..1 floats and uploads them on bind. The snapshot is
 * refreshed only in onDetach, so channel changes reach the shader only after the binder is
 * detached. The copy constructor duplicates each keyframe so that a copy can be edited on its own.
 */
package cesar.params;

import android.opengl.GLES20;

import java.util.Locale;

public class ColorParam extends Param {

    //---------------------------------------------------------------------------------------------

    public class ColorKeyframe {

        public int alpha = 0;
        public int red   = 0;
        public int green = 0;
        public int blue  = 0;

        /**
         * A keyframe can only be built by copying another one; the param's copy constructor uses
         * this to give the new param its own keyframe objects.
         */
        public ColorKeyframe(ColorKeyframe src) {
            alpha = src.alpha;
            red   = src.red;
            green = src.green;
            blue  = src.blue;
        }
    }

    /**
     * Holds ColorKeyframe values keyed by progress; setAmount casts every sampled value to
     * ColorKeyframe, so no other type may be stored here.
     */
    public KeyframeList keyframes = new KeyframeList();

    /**
     * Current channel values, expected in 0..255 because the binder divides them by 255.
     */
    public int alpha = 0;
    public int red   = 0;
    public int green = 0;
    public int blue  = 0;

    //---------------------------------------------------------------------------------------------

    public ColorParam(int alpha,
                      int red,
                      int green,
                      int blue,
                      int index) {
        super(index);

        this.alpha = alpha;
        this.red   = red;
        this.green = green;
        this.blue  = blue;

        keyframes.clear();

        log(describe());
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public Param    copy() { return new ColorParam(this); }
    @Override
    public ParamType getType() {
        return ParamType.COLORPICKER;
    }

    @Override
    public String describe() {
        return String.format(
                Locale.US,
                "[GLFXParamColorPicker(%d) %s, value (%d, %d, %d, %d), adjustable %b]",
                index, uniformName, getAlpha(), getRed(), getGreen(), getBlue(), adjustable);
    }

    @Override
    public void setAmount(float amount) {

        // A NONE formula freezes the colour at its current channels, whatever keyframes exist.
        if (getFormula().equals(Interpolation.NONE.toString())) {
            log("setProgress(%s, %.4f): Interpolation.NONE", uniformName, amount);
            return;
        }

        // With no keyframes there is nothing to sample, so the channels are left unchanged.
        if (0 == keyframes.size()) {
            log("setProgress(%s, %.4f): empty mKeyFrameList", uniformName, amount);
            return;
        }

        KeyframeList.KeyframeSample sample = keyframes.sample(amount);
        float mRatio = sample.fraction;
        ColorKeyframe startValue = (ColorKeyframe)sample.startValue, endValue = (ColorKeyframe)sample.endValue;

        // When only one bound is present, its channels are copied unchanged.
        if (null == startValue) {
            alpha = endValue.alpha;
            red   = endValue.red;
            green = endValue.green;
            blue  = endValue.blue;
        } else if (null == endValue) {
            alpha = startValue.alpha;
            red   = startValue.red;
            green = startValue.green;
            blue  = startValue.blue;
        } else {
            // Each channel moves by the truncated fraction of its difference. Red from 100 to 200
            // at fraction 0.25 gives 125. From 200 to 100 at 0.333 it gives 200 + (int)(-33.3) =
            // 167, because the cast rounds toward zero.
            alpha = startValue.alpha + (int) (mRatio * (endValue.alpha - startValue.alpha));
            red   = startValue.red   + (int) (mRatio * (endValue.red   - startValue.red  ));
            green = startValue.green + (int) (mRatio * (endValue.green - startValue.green));
            blue  = startValue.blue  + (int) (mRatio * (endValue.blue  - startValue.blue ));
        }
    }

    //---------------------------------------------------------------------------------------------
    //NOTE: getters and setters

    public int getAlpha() {
        return alpha;
    }

    public int getBlue() {
        return blue;
    }

    public int getGreen() {
        return green;
    }

    public int getRed() {
        return red;
    }

    //---------------------------------------------------------------------------------------------

    private static void log(String message, Object... args) {
    }

    //----------------------------------------------------------------------------------------------

    public ColorParam(ColorParam src) {
        super(src);

        alpha = src.alpha;
        red = src.red;
        green = src.green;
        blue = src.blue;

        keyframes.clear();

        // Each keyframe value is cloned before it is added, so later edits to this copy's
        // keyframes don't change the source's.
        for (int i = 0; i < src.keyframes.size(); i++) {
            float progress = src.keyframes.progressAt(i);
            ColorKeyframe value = (ColorKeyframe)src.keyframes.valueAt(i);
            value = new ColorKeyframe(value);
            keyframes.add(progress, value);
        }

        log(describe());
    }
//----------------------------------------------------------------------------------------------

    @Override
    public TextureBase createTexture() {
        return new TextureBase(getName()) {
            /*
            * @param alpha 0..255
            * @param red   0..255
            * @param green 0..255
            * @param blue  0..255
            */
            public float alpha = getAlpha() / 255.0f;
            public float red   = getRed() / 255.0f;
            public float green = getGreen() / 255.0f;
            public float blue  = getBlue() / 255.0f;

            @Override
            public void delete() {

            }

            @Override
            public void create(boolean isPaused) {

            }

            @Override
            public void bind(int program) {
                int handle;

                // The location is looked up on every bind, so the same binder works with whichever
                // program is passed.
                handle = GLES20.glGetUniformLocation(program, uniformName);
                // glUniform4f receives the channels in RGBA order, while the param stores and
                // describes them as ARGB.
                GLES20.glUniform4f(handle, red, green, blue, alpha);
            }

            @Override
            public void onDetach() {
                // Re-reads the param's current channels so the next bind sends the values set
                // since the last snapshot.
                alpha = getAlpha() / 255.0f;
                red = getRed() / 255.0f;
                green = getGreen() / 255.0f;
                blue = getBlue() / 255.0f;

            }

        };
    }

}
