/*
 * Holds a choice among a fixed array of option strings, stored as an index and sent to a shader as
 * an int uniform. setIndex clamps an index into the options array, and setAmount steps the index
 * from keyframes without blending. createTexture returns a binder that snapshots the index and
 * refreshes it only in onDetach.
 */
package cesar.params;

import android.opengl.GLES20;

import java.util.Arrays;
import java.util.Locale;

public class SelectionParam extends Param {

    /**
     * Position of the selected option in options; this is separate from the inherited index, which
     * the constructor sets from code.
     */
    public int   index2              = 0;
    public KeyframeList keyframes = new KeyframeList();

    /**
     * The main constructor keeps the caller's array itself, while the copy constructor makes a
     * separate array.
     */
    public final String[] options;

    //---------------------------------------------------------------------------------------------

    public SelectionParam(int index, String[] options, int code) {
        // In this constructor, index is the selected option and code goes to the superclass.
        super(code);

        this.options = options;

        // Goes through setIndex so that an out-of-range starting index is clamped.
        setIndex(index);

        keyframes.clear();

        log(describe());
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public Param copy() { return new SelectionParam(this); }
    @Override
    public ParamType getType() {
        return ParamType.SELECTION;
    }

    @Override
    public String describe() {
        // The length check avoids indexing an empty options array.
        return String.format(
                Locale.US,
                "[GLFXParamSelection(%d) %s, value %d(%s), adjustable %b]",
                index, uniformName, index2, options.length > 0 ? options[index2] : "", adjustable);
    }

    @Override
    public void setAmount(float amount) {

        if (getFormula().equals(Interpolation.NONE.toString())) {
            return;
        }

        KeyframeList.KeyframeSample sample = keyframes.sample(amount);
        Integer startValue = (Integer)sample.startValue, endValue = (Integer)sample.endValue;

        // Selections don't blend: the start keyframe's index is held until the next keyframe
        // becomes the start. Keyframe values bypass setIndex, so they must already be valid
        // indices.
        if (null == startValue) {
            index2 = endValue;
        } else if (null == endValue) {
            index2 = startValue;
        } else {
            index2 = startValue;
        }
    }

    //---------------------------------------------------------------------------------------------
    //NOTE: getters and setters

    public String[] getOptions() {
        return options;
    }

    public int getIndex() {
        return index2;
    }

    public String getSelected() {
        // Needs at least one option; with an empty array this throws
        // ArrayIndexOutOfBoundsException.
        return options[index2];
    }

    /**
     * For example, with three options 5 becomes 2 and -1 becomes 0; with no options every index
     * becomes 0.
     */
    public void   setIndex(int index) {
        // clamp to the last valid option
        if (index >= options.length) {
            index2 = Math.max(options.length - 1, 0);
        } else if (index < 0) {
            this.index2 = 0;
        } else {
            this.index2 = index;
        }
    }

    //---------------------------------------------------------------------------------------------

    private static void log(String message, Object... args) {
    }

    //----------------------------------------------------------------------------------------------

    public SelectionParam(SelectionParam src) {
        super(src);

        // Arrays.copyOf gives the copy its own array, so replacing an entry in one array doesn't
        // affect the other.
        this.options = Arrays.copyOf(src.options, src.options.length);

        this.index2 = src.index2;

        keyframes.clear();
        for (int i = 0; i < src.keyframes.size(); i++) {
            float   progress = src.keyframes.progressAt(i);
            Integer value = (Integer)src.keyframes.valueAt(i);
            this.keyframes.add(progress, value);
        }

        log(describe());
    }
//----------------------------------------------------------------------------------------------

    @Override
    public TextureBase createTexture() {
        return new TextureBase(getName()) {
            // Snapshot of the selected index taken when the binder is created.
            public int index = getIndex();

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
                GLES20.glUniform1i(handle, index);
            }

            @Override
            public void onDetach() {
                // Refreshes the snapshot so a later bind sends the current selection.
                index = getIndex();
            }
        };
    }

}
