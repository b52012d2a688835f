/*
 * Holds an on/off effect parameter and uploads it to a GL program as an int uniform set to 1 or 0.
 */
package cesar.params;

import android.opengl.GLES20;

import java.util.Locale;

/**
 * Boolean parameter, sent to the shader as an int uniform (1 or 0).
 */
public class BooleanParameter extends Param {

    public boolean value;

    public BooleanParameter(boolean value) {
        // Without an explicit index, the BOOLEAN type code is used as the index.
        this(value, ParamType.BOOLEAN.code);
    }

    public BooleanParameter(boolean value, int index) {
        super(index);
        this.value = value;
    }

    public BooleanParameter(BooleanParameter src) {
        super(src);
        this.value = src.value;
    }

    @Override
    public Param copy() { return new BooleanParameter(this); }

    @Override
    public ParamType getType() {
        return ParamType.BOOLEAN;
    }

    @Override
    public String describe() {
        return String.format(Locale.US, "[GLFXParamBoolean(%d) %s, value %b, adjustable %b]",
                index, uniformName, value, adjustable);
    }

    /**
     * A boolean has no keyframes, so progress leaves it as it is.
     */
    @Override
    public void setAmount(float amount) {
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    @Override
    public TextureBase createTexture() {
        return new TextureBase(getName()) {
            // The texture keeps its own copy of the value, taken when it is created. bind uploads
            // that copy, so a later setValue reaches the shader only after onDetach refreshes it.
            public boolean value = getValue();

            @Override
            public void delete() {
            }

            @Override
            public void create(boolean isPaused) {
            }

            @Override
            public void bind(int program) {
                // The uniform location is looked up on every bind, so one texture works with any
                // program declaring uniformName; GL ignores a location of -1.
                GLES20.glUniform1i(GLES20.glGetUniformLocation(program, uniformName), value ? 1 : 0);
            }

            @Override
            public void onDetach() {
                // Takes the parameter's current value so the next bind uploads it.
                value = getValue();
            }
        };
    }
}
