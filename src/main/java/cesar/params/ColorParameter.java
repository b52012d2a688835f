/*
 * A fixed colour effect parameter whose four channels can each be changed after construction;
 * everything else, including how it reaches the shader, comes from ColorParam.
 */
package cesar.params;

/**
 * Fixed color parameter (COLOR); a ColorParam whose channels a saved project can set.
 */
public class ColorParameter extends ColorParam {

    public ColorParameter(int alpha, int red, int green, int blue) {
        // Without an explicit index, the COLOR type code serves as the index.
        this(alpha, red, green, blue, ParamType.COLOR.code);
    }

    public ColorParameter(int alpha, int red, int green, int blue, int index) {
        super(alpha, red, green, blue, index);
    }

    public ColorParameter(ColorParameter src) {
        super(src);
    }

    @Override
    public Param copy() { return new ColorParameter(this); }

    @Override
    public ParamType getType() {
        return ParamType.COLOR;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setRed(int red) {
        this.red = red;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public void setBlue(int blue) {
        this.blue = blue;
    }
}
