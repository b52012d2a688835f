/*
 * Holds the serializable description of a text title on the movie timeline: its text, font, face,
 * border, shadow, background, placement and an attached Effect. Gson reads and writes the
 * annotated fields under their JSON names. The constructor fills the fields from an Effect by
 * loading it into a MediaTitle and copying that title's values across. Separate getters read
 * values straight out of the stored Effect through EffectParams. clone() gives the copy its own
 * Effect and Coordinate, so editing a cloned title's effect or position leaves the original
 * untouched.
 */
package com.renvivel.ycvbeauty.movie.gson;

import layer.EffectParams;

import android.graphics.Typeface;
import android.view.Gravity;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import cesar.params.Effect;

import com.google.gson.annotations.SerializedName;

import app.media.timeline.MediaTitle;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class TimelineTitleClip extends TimelineClip {
    // font style
    private static final int BOLD = 1; // 0x01
    private static final int ITALIC = 1 << 1; // 0x02
    /**
     * GRAVITY_* values are the mTextAlignment codes that getTextViewGravity maps to Android
     * Gravity; HALIGN_* and VALIGN_* are the defaults used when the Effect lacks an alignment.
     */
    public static final int GRAVITY_LEFT = 0;
    public static final int GRAVITY_RIGHT = 1;
    public static final int GRAVITY_CENTER = 2;
    public static final int HALIGN_LEFT = 0;
    public static final int HALIGN_RIGHT = 1;
    public static final int HALIGN_CENTER = 2;
    public static final int VALIGN_TOP = 0;
    public static final int VALIGN_BOTTOM = 1;
    public static final int VALIGN_CENTER = 2;

    @SerializedName("text") private String mText;
    @SerializedName("fontName") private String mFontName;
    @SerializedName("normFontSize") private float mFontSize;
    @SerializedName("fontPath") private String mFontPath;
    /**
     * Bitmask of BOLD and ITALIC, which isBold() and isItalic() test bit by bit; 0 means plain.
     */
    @SerializedName("fontStyle") private int mFontStyle = 0;
    @SerializedName("fontColor") private int mFontColor;
    @SerializedName("textAlignment") private int mTextAlignment = 0;
    @SerializedName("underline") private boolean underline;
    @SerializedName("borderWidth") private float mBorderWidth = 0f;
    @SerializedName("borderColor") private int mBorderColor;
    /**
     * Shadow defaults are opaque black at distance 12, but the Effect constructor overrides the
     * distance to 3 and turns the shadow off.
     */
    @SerializedName("shadowColor") private int mShadowColor = 0xff000000;
    @SerializedName("shadowDistance") private int mShadowDistance = 12;
    @SerializedName("shadowBlurRadius") private float shadowBlurRadius = 0f;
    @SerializedName("opacity") private float mOpacity = 1f;
    @SerializedName("faceOpacity") private float mFaceOpacity = 1f;
    @SerializedName("borderOpacity") private float mBorderOpacity = 1f;
    @SerializedName("shadowOpacity") private float mShadowOpacity = 1f;
    @SerializedName("borderEnabled") private boolean mBorderEnabled = true;
    @SerializedName("faceEnabled") private boolean mFaceEnabled = true;
    @SerializedName("shadowEnabled") private boolean mShadowEnabled = true;
    @SerializedName("shadowFilled") private boolean mShadowFilled;
    private float indent;
    private String mProfileId;
    /**
     * backgroundMode starts at -1, and setBackgroundAttr is the only method that changes it;
     * backgroundColor and backgroundRadius start at zero.
     */
    private int backgroundMode = -1, backgroundColor;
    private float backgroundRadius;
    @SerializedName("coordinates") private Coordinate mCoordinates;
    @SerializedName("glfx") private Effect mGlfx;
    @SerializedName("isIntro") private boolean isIntro;
    @SerializedName("isOutro") private boolean isOutro;
    @SerializedName("isCredits") private boolean isCredits;
    /**
     * transient, so Gson skips it; after deserialization it stays null until setTypeface is
     * called.
     */
    private transient Typeface mTypeface;

    /**
     * With a null param only the type is set, and every other field keeps its declared default.
     */
    public TimelineTitleClip(Effect param) {
        this.setType(2);

        MediaTitle m = new MediaTitle();
        if (param != null) {
            // The MediaTitle must receive the Effect before any of its getters below are read,
            // because they supply every copied value.
            m.setEffect(param);

            this.setEffect(param);
            this.setText(m.getTitle());
            this.setTextAlignment(m.getTextAlignment());
            this.setTypeface(m.getFont());
            this.setFontSize(m.getFontSizeScale());
            // Width and height are stored as 0; only position, the two alignments and rotation
            // come from the title.
            this.setCoordinates(m.getPositionX(), m.getPositionY(), 0f, 0f, m.getHorizontalAlign(), m.getVerticalAlign(), m.getRotateAngle());
            this.setFontColor(m.getFaceColors().color1);
            this.setBorderColor(m.getBorderColors().color1);
            float borderWidth = m.getBorderWidth();
            // A border width of zero or less is replaced by 0.06 with the border disabled, so
            // turning the border on later gives it a visible width. For example, a source width of
            // 0 yields 0.06 and disabled, while 0.1 is kept with the title's own enabled flag.
            if (borderWidth > 0) {
                this.setBorderWidth(borderWidth);
                this.setBorderEnabled(m.isBorderEnabled());
            } else {
                this.setBorderWidth(0.06f);
                this.setBorderEnabled(false);
            }

            this.setFaceOpacity(m.getFaceOpacity());
            this.setBorderOpacity(m.getBorderOpacity());
            this.setFaceEnabled(m.isFaceEnabled());

            // Shadow settings are not taken from the title; every clip built from an Effect starts
            // with the shadow off, unfilled, at distance 3.
            this.setShadowEnabled(false);
            this.setShadowFilled(false);
            this.setShadowDistance(3);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone() copies fields shallowly, so the Effect and Coordinate are replaced with
        // copies, while the Typeface and strings stay shared.
        TimelineTitleClip that = (TimelineTitleClip) super.clone();
        if (mGlfx != null) that.mGlfx = mGlfx.copy();
        if (mCoordinates != null) that.mCoordinates = (Coordinate) mCoordinates.clone();
        else that.mCoordinates = null;
        return that;
    }

     public int getBackgroundColor() { return backgroundColor; }

     public int getBackgroundMode() { return backgroundMode; }

     public float getBackgroundRadius() { return backgroundRadius; }

    public int getBorderColor() { return mBorderColor; }

    public boolean getBorderEnabled() { return mBorderEnabled; }

    public float getBorderOpacity() { return mBorderOpacity; }

    public float getBorderWidth() { return mBorderWidth; }

    public Coordinate getCoordinates() {return mCoordinates; }

    public Effect getEffect() { return mGlfx; }

    public boolean getFaceEnabled() { return mFaceEnabled; }

    public float getFaceOpacity() { return mFaceOpacity; }

    public int getFontColor() { return mFontColor; }

    public String getFontName() { return mFontName; }

    public String getFontPath() { return mFontPath; }

    public float getFontSize() { return mFontSize; }

    @TypefaceStyle public int getFontStyle() { return mFontStyle; }

    /**
     * The getGlfx* methods read the stored Effect by parameter name instead of the copied fields,
     * so they follow any later change made to that Effect.
     */
    public int getGlfxBorderWidth() {
        return EffectParams.getInt(mGlfx, "borderWidth");
    }

    public int getGlfxFontSize() {
        return EffectParams.getInt(mGlfx, "fontSize");
    }

    public int getGlfxHorizontalAlign() {
        // When the Effect has no horizontalAlign entry, HALIGN_LEFT (0) is returned;
        // getGlfxVerticalAlign falls back to VALIGN_TOP in the same way.
        return EffectParams.getIntOrDefault(mGlfx, "horizontalAlign", HALIGN_LEFT);
    }

    public float getGlfxPositionX() {
        return EffectParams.getFloat(mGlfx, "positionX");
    }

    public float getGlfxPositionY() {
        return EffectParams.getFloat(mGlfx, "positionY");
    }

    public int getGlfxVerticalAlign() {

        return EffectParams.getIntOrDefault(mGlfx, "verticalAlign", VALIGN_TOP);
    }

    public float getIndent() { return indent; }

    /**
     * @return the glfx border width relative to the glfx font size, or 0 if the font size is not larger
     */
    public float getNormGlfxBorderWidth() {
        // For example, fontSize 40 and width 4 give 0.1; fontSize 4 and width 4 give 0, as does a
        // fontSize of 0, which also prevents division by zero.
        int fontSize = getGlfxFontSize();
        int w = getGlfxBorderWidth();
        return fontSize > 0 && fontSize > w ? w * 1f / fontSize : 0;
    }

    public float getOpacity() { return mOpacity; }

    public String getProfileId() { return mProfileId; }

    public float getShadowBlurRadius() { return shadowBlurRadius; }

    public int getShadowColor() { return mShadowColor; }

    public int getShadowDistance() { return mShadowDistance; }

    public boolean getShadowEnabled() { return mShadowEnabled; }

    public boolean getShadowFilled() { return mShadowFilled; }

    public float getShadowOpacity() { return mShadowOpacity; }

    /**
     * Converts the stored alignment code to an Android Gravity through the static overload below.
     */
    public int getTextViewGravity() {
        return getTextViewGravity(mTextAlignment);
    }

    public String getText() { return mText; }

    @TypefaceStyle public int getTextAlignment() { return mTextAlignment; }

    public Typeface getTypeface() {
        return mTypeface;
    }

    public boolean getUnderLine() { return underline; }

    public final boolean isBold() {
        // Tests only the BOLD bit, so a style of 3 reports both bold and italic.
        return (mFontStyle & BOLD) != 0;
    }

    public boolean isCredits() { return isCredits; }

    public boolean isDefault() {
        // A title counts as default only when none of the intro, outro or credits flags is set.
        return !isIntro && !isOutro && !isCredits;
    }

    public boolean isIntro() { return isIntro; }

    public final boolean isItalic() {
        return (mFontStyle & ITALIC) != 0;
    }

    public boolean isOutro() { return isOutro; }

    /**
     * Sets all three background values at once; they have no individual setters.
     */
    public void setBackgroundAttr(int backgroundMode, int backgroundColor, float backgroundRadius) {
        this.backgroundMode = backgroundMode;
        this.backgroundColor = backgroundColor;
        this.backgroundRadius = backgroundRadius;
    }

    public synchronized TimelineTitleClip setBorderColor(int border_color) {
        this.mBorderColor = border_color;
        return this;
    }

    public void setBorderEnabled(boolean enabled) { this.mBorderEnabled = enabled; }

    public void setBorderOpacity(float border_opacity) { this.mBorderOpacity = border_opacity; }

    public synchronized TimelineTitleClip setBorderWidth(float border_width) {
        this.mBorderWidth = border_width;
        return this;
    }

    public TimelineTitleClip setCoordinates(float x, float y, float width, float height, int horizontalAlign, int verticalAlign, int rotateAngle) {
        // Always replaces the Coordinate with a new object, so a Coordinate obtained earlier from
        // getCoordinates keeps the old values.
        this.mCoordinates = new Coordinate(x, y, width, height, horizontalAlign, verticalAlign, rotateAngle);
        return this;
    }

    public void setEffect(Effect param) { this.mGlfx = param; }

    public void setFaceEnabled(boolean enabled) { this.mFaceEnabled = enabled; }

    public void setFaceOpacity(float face_opacity) { this.mFaceOpacity = face_opacity; }

    public synchronized TimelineTitleClip setFontColor(int color) {
        this.mFontColor = color;
        return this;
    }

    public synchronized TimelineTitleClip setFontName(String font_name) {
        this.mFontName = font_name;
        return this;
    }

    public synchronized TimelineTitleClip setFontPath(String font_filename) {
        this.mFontPath = font_filename;
        return this;
    }

    public synchronized TimelineTitleClip setFontSize(float font_size) {
        this.mFontSize = font_size;
        return this;
    }

    public synchronized TimelineTitleClip setFontStyle(@TypefaceStyle int font_style) {
        this.mFontStyle = font_style;
        return this;
    }

    public void setIndent(float indent) {
        this.indent
            = indent;
    }

    public synchronized TimelineTitleClip setIsCredits(boolean isCredits) {
        this.isCredits = isCredits;
        return this;
    }

    public synchronized TimelineTitleClip setIsIntro(boolean isIntro) {
        this.isIntro = isIntro;
        return this;
    }

    synchronized public TimelineTitleClip setIsOutro(boolean isOutro) {
        this.isOutro = isOutro;
        return this;
    }

    public void setOpacity(float opacity) { this.mOpacity = opacity; }

    public void setProfileId(String profileId) {
        this.mProfileId = profileId;
    }

    public void setShadowBlurRadius(float radius) { this.shadowBlurRadius = radius; }

    public synchronized TimelineTitleClip setShadowColor(int color) {
        this.mShadowColor = color;
        return this;
    }

    public synchronized TimelineTitleClip setShadowDistance(int distance) {
        this.mShadowDistance = distance;
        return this;
    }

    public void setShadowEnabled(boolean enabled) { this.mShadowEnabled = enabled; }

    public void setShadowFilled(boolean filled) { this.mShadowFilled = filled; }

    public void setShadowOpacity(float shadow_opacity) { this.mShadowOpacity = shadow_opacity; }

    synchronized public TimelineTitleClip setText(String text) {
        this.mText = text;
        return this;
    }

    @Override
    @NonNull public String toString() {
        // The characters for alignment codes 0, 1 and 2 are left, right and centre, so a centred
        // "Hi" at size 0.5 prints as ( Hi , 0.5, | ).
        char[] alignment = {'<', '>', '|'};
        String att = "( " + mText + " , " + mFontSize + ", " + alignment[mTextAlignment] + " )";
        return att;
    }

    synchronized public TimelineTitleClip setTextAlignment(@TypefaceStyle int alignment) {
        this.mTextAlignment = alignment;
        return this;
    }

    public synchronized TimelineTitleClip setTypeface(Typeface font) {
        this.mTypeface = font;
        return this;
    }

    public void setUnderline(boolean underline) { this.underline = underline; }

    public static int getTextViewGravity(int textAlignment) {
        // Code 2 becomes CENTER and 1 becomes RIGHT; 0 and any unlisted value fall through to
        // LEFT, so 7 also gives Gravity.LEFT.
        switch (textAlignment) {
            case GRAVITY_CENTER:
                return Gravity.CENTER;

            case GRAVITY_RIGHT:
                return Gravity.RIGHT;

            case GRAVITY_LEFT:
            default:
                return Gravity.LEFT;
        }
    }

    /**
     * SOURCE retention means this annotation is only checked by lint at compile time and has no
     * effect at runtime.
     */
    @IntDef({GRAVITY_LEFT, GRAVITY_RIGHT, GRAVITY_CENTER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TextGravity {
    }

    public static class Coordinate implements Cloneable {
        @SerializedName("x") public final float x;
        @SerializedName("y") public final float y;
        @SerializedName("width") public final float width;
        @SerializedName("height") public final float height;
        /**
         * Position, size and rotation are fixed once constructed, but the two alignment fields can
         * be reassigned in place.
         */
        @SerializedName("rotateAngle") public final int rotateAngle;
        @SerializedName("horizontalAlign") public int horizontalAlign;
        @SerializedName("verticalAlign") public int verticalAlign;

        public Coordinate(float x, float y, float width, float height, int horizontalAlign, int verticalAlign, int rotateAngle) {
            this.x = x;
            this.y = y;
            this.rotateAngle = rotateAngle;
            this.width = width;
            this.height = height;
            this.horizontalAlign  =horizontalAlign;
            this.verticalAlign = verticalAlign;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // The shallow Object.clone is a full copy here because every field is a primitive.
            return super.clone();
        }

        @Override
        @NonNull public String toString() {
            return "(" + x + ", " + y + ") + (" + width + ", " + height + ") ang = " + rotateAngle + ", H " + horizontalAlign + ", V " + verticalAlign;
        }
    }

    /**
     * Style values from which mFontStyle is built; setFontStyle accepts them, including
     * combinations of the two.
     */
    @IntDef(value = {BOLD, ITALIC})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TypefaceStyle {}
}
