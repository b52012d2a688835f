/*
 * Stores a title's text, style and placement, lays the text out into per-character glyphs at a
 * given bitmap size, and maps each glyph onto an entry path and an exit path. Setters and
 * setEffect only record attributes, and some of them also drop the cached bitmaps. layout then
 * fixes the pixel font size, origin and centre, builds the glyph bitmaps through ensurePrepared
 * and prepareBitmaps, creates two TitlePath objects and an optional background bitmap.
 * getGlyphBitmap, getShadowInfo and getPointOnPath read textLayout and paths, so layout must run
 * before them. Setters, getters and layout synchronize on the instance, and the prepared flag with
 * clearBitmaps decides when glyph bitmaps are rebuilt.
 */
package app.media.timeline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.media4.TextBitmaps;
import app.media4.TextLayoutUtil;
import app.media4.text.Glyph;
import app.media4.text.PathPoint;
import util.Objects2;

import cesar.params.Effect;
import cesar.params.FloatParam;
import cesar.params.IntParam;
import cesar.params.SelectionParam;

import com.torletro.cesar.title.TitleManager;
import com.torletro.cesar.title.TitlePath;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

// MediaTitle holds the multi-line text data and renders it glyph by glyph along title paths.
public class MediaTitle extends MediaAsset {

  /**
   * Font size scales are fractions of the reference width. At 1920 wide the minimum gives
   * round(0.00625*1920)=12 px and the maximum 1920 px; layout uses both as fitting limits, and
   * setFontAndSize caps at the maximum.
   */
  public static final float MIN_FONTSIZE_SCALE = 0.00625f;
  public static final float MAX_FONTSIZE_SCALE = 1.0f;

  /**
   * Default reference frame, restored by applyFontEffect. layout overwrites referenceWidth and
   * referenceHeight with the bitmap size it is given.
   */
  private static final int REFERENCE_WIDTH = 1920;
  private static final int REFERENCE_HEIGHT = 1080;

  /**
   * Background codes as received by setBackgroundAttrs. None (-1) means no shape, although a
   * wrapped-text bitmap still makes hasBackground true.
   */
  public enum BackgroundMode {
    None(-1),
    Line(0),
    Card(1);

    BackgroundMode(int code) {
      this.code = code;
    }

    public int code;

    public static BackgroundMode[] getModes() {
      return new BackgroundMode[]{None, Line, Card};
    }

    /**
     * Linear search over the constants; a code that matches none, such as 5, falls back to None
     * instead of throwing.
     */
    public static BackgroundMode fromCode(int code) {
      for (BackgroundMode mode : BackgroundMode.values()) {
        if (mode.code == code) {
          return mode;
        }
      }
      return None;
    }
  };

  /**
   * Two-colour fill passed to TextBitmaps. The five-argument constructor sets colorNum and
   * gradType to -1 and stores its third and fourth arguments in alpha and opacity.
   * applyFaceEffect, applyBorderEffect, setFontColorsAndStyle and setBorderAttrs call that form
   * with colorNum and gradType in those positions and the face or border alpha as index, and
   * prepareBitmaps copies alpha and opacity through unchanged.
   */
  public static class GradientColors {
    public final int color1;
    public final int color2;
    public final int colorNum;
    public final int gradType;
    public final int alpha;
    public final int opacity;
    public final int index;

    public GradientColors(int color1, int color2, int alpha, int opacity, int index) {
      this(color1, color2, -1, -1, alpha, opacity, index);
    }

    public GradientColors(int color1, int color2, int colorNum, int gradType,
        int alpha, int opacity, int index) {
      this.color1 = color1;
      this.color2 = color2;
      this.colorNum = colorNum;
      this.gradType = gradType;
      this.alpha = alpha;
      this.opacity = opacity;
      this.index = index;
    }
  }

  public final boolean fixedSize = false;
  /**
   * True once ensurePrepared has built glyphBitmaps for the current textLayout; clearBitmaps
   * resets it so the next ensurePrepared rebuilds.
   */
  public boolean prepared = false;

  public Typeface typeface;
  public int styleFlags;
  public int fontSize;
  public int borderWidth;
  /**
   * Built by layout; getGlyphCount, getGlyphText, getBoundingRect and getPointOnPath dereference
   * it, so they cannot run before the first layout.
   */
  public TextLayoutUtil.TextLayoutResult textLayout;
  /**
   * Top-left pixel of the text block in the reference frame, derived in layout from position and
   * alignment.
   */
  public int originX, originY;
  public int bitmapWidth, bitmapHeight;
  public Glyph[] glyphs;
  /**
   * getPathNumber result for the start path (index 0) and the end path (index 1); getPointOnPath
   * clamps its index argument to these.
   */
  public final int[] pathLengths = new int[2];
  public TitlePath[] paths;
  public Bitmap textBitmap = null, backgroundBitmap = null;
  public ShadowStyle shadow;
  public Effect effect;
  public int referenceWidth = REFERENCE_WIDTH, referenceHeight = REFERENCE_HEIGHT;
  /**
   * Keyed by glyph text, so repeated characters share one Bitmap. shadowBitmaps holds
   * TextBitmaps.ShadowBitmap values under the same keys, but only when a shadow is set.
   */
  public Map glyphBitmaps;
  public Map shadowBitmaps;

  public String title = "";  // Important data
  public String fontName = "";
  public Typeface font;  // Important data
  /**
   * Font size as a fraction of reference width; layout turns it into round(scale*referenceWidth)
   * pixels, at least 1.
   */
  public float fontSizeScale = MIN_FONTSIZE_SCALE;  // Important data
  public GradientColors faceColors;  // Important data
  public GradientColors borderColors;  // Important data
  /**
   * Border width as a fraction of font size. For example, 0.1 with a 108 px font gives
   * round(10.8)=11 px in layout.
   */
  public float borderRatio = 0f;  // Important data
  public float positionX, positionY;  // Important data
  /**
   * Fit box as fractions of the reference size; when both resolve to positive pixel counts, layout
   * fits the font to the box instead of using fontSizeScale.
   */
  public float boxWidth, boxHeight;
  public float indent;  // Important data
  public int horizontalAlign = 0;  // Important data
  public int verticalAlign = 0;  // Important data
  public int textAlignment = 0;  // Important data
  public int rotateAngle = 0;  // Important data
  public int fontStyle = 0;  // 0 - Normal, 1 - bold, 2 - italic, 3 - bold italic
  public BackgroundMode backgroundMode = BackgroundMode.None;  // Important data
  public int backgroundColor;  // Important data
  public float backgroundRadius;  // Important data

  public int faceAlpha = 255;  // Important data
  public int borderAlpha = 255;  // Important data
  public int shadowAlpha = 255;  // Important data
  public boolean faceEnabled = true;  // Important data
  public boolean borderEnabled = true;  // Important data
  public boolean shadowEnabled = false;  // Important data
  public boolean shadowFilled = false;
  public boolean wrapText;

  // No-op debug log hook.
  public static void log(String msg, Object... args) {
  }

  /**
   * Works on the Typeface constants NORMAL 0, BOLD 1, ITALIC 2 and BOLD_ITALIC 3. Input 3 passes
   * the bold test and then the both-bits test, giving BOLD_ITALIC. Input 2 fails the first two
   * tests and gets ITALIC OR'd onto NORMAL. Input 1 gives BOLD. Higher bits are ignored, so 5
   * gives BOLD.
   */
  public static int toStyleFlags(int font_style) {
    int styleFlags = Typeface.NORMAL;
    if ((font_style & Typeface.BOLD) == Typeface.BOLD) {
      styleFlags = Typeface.BOLD;
    }
    if ((font_style & Typeface.BOLD_ITALIC) == Typeface.BOLD_ITALIC) {
      styleFlags = Typeface.BOLD_ITALIC;
    } else if ((font_style & Typeface.ITALIC) == Typeface.ITALIC) {
      styleFlags |= Typeface.ITALIC;
    }
    return styleFlags;
  }

  /**
   * Maps 1 to RIGHT and 2 to CENTER; every other value, 0 included, maps to LEFT.
   */
  public static Paint.Align toPaintAlign(int textAlignment) {
    Paint.Align align = Paint.Align.LEFT;
    switch (textAlignment) {
      case 1:
        align = Paint.Align.RIGHT;
        break;
      case 2:
        align = Paint.Align.CENTER;
        break;
    }
    return align;
  }

  /**
   * Clamps to 0, 1 or 2, which layout reads as the position marking the left edge, the right edge
   * or the centre of the text.
   */
  public static int toHorizontalAlign(int horizontalAlign) {
    switch (horizontalAlign) {
      case 1:
        return 1;
      case 2:
        return 2;
      default:
        return 0;
    }
  }

  /**
   * Clamps to 0, 1 or 2, which layout reads as the position marking the top edge, the bottom edge
   * or the centre of the text.
   */
  public static int toVerticalAlign(int verticalAlign) {
    switch (verticalAlign) {
      case 1:
        return 1;
      case 2:
        return 2;
      default:
        return 0;
    }
  }

  /**
   * Converts an effect's integer size into a width fraction. For example, 100 gives 100*0.72/1280
   * = 0.05625, which layout turns into round(0.05625*1920)=108 px. Inputs below about 1.39,
   * including 0 and negatives, are lifted to the floor 0.00078125.
   */
  public static float toFontSize(int scaledFontSize) {
    return Math.max(scaledFontSize * 0.72f / 1280f, 0.00078125f);
  }

  /**
   * Reads the instance field fontName; both callers have just set it to the argument's value.
   * SANS_SERIF and SERIF map to the built-in families, any other non-empty name goes to
   * Typeface.create, and a null or empty name yields Typeface.DEFAULT.
   */
  public final Typeface loadTypeface(String fontName) {
    Typeface font;
    if (this.fontName != null && !this.fontName.isEmpty()) {
      if ("SANS_SERIF".equals(this.fontName)) {
        font = Typeface.SANS_SERIF;
      } else if ("SERIF".equals(this.fontName)) {
        font = Typeface.SERIF;
      } else {
        font = Typeface.create(this.fontName, Typeface.NORMAL);
      }
    } else {
      font = Typeface.DEFAULT;
    }
    return font;
  }

  // Configuration

  public static class ShadowStyle {

    public final int color;
    public final int distance;
    public final int dirType;
    public final int blurRadius;
    public final boolean filled;

    public ShadowStyle(int color, int distance, int dirType, int blurRadius, boolean filled) {
      this.color = color;
      this.distance = distance;
      this.dirType = dirType;
      this.blurRadius = blurRadius;
      this.filled = filled;
    }
  }

  /**
   * The percentages split the progress range used by getPointOnPath. The first startPercentage of
   * progress drives the start path and the last endPercentage drives the end path.
   */
  public static class PathSpec {

    public final String startPathName;
    public final float startPercentage;
    public final String endPathName;
    public final float endPercentage;

    public PathSpec(String startPathName, float startPercentage,
        String endPathName, float endPercentage) {
      this.startPathName = startPathName;
      this.startPercentage = startPercentage;
      this.endPathName = endPathName;
      this.endPercentage = endPercentage;
    }
  }

  public PathSpec pathSpec;
  public float opacity = 1.0f;
  public float centerX, centerY;

  /**
   * Drops every cached bitmap and the prepared flag so the next ensurePrepared rebuilds. Paths
   * stay in place; only layout and release free them.
   */
  public final void clearBitmaps() {
    glyphBitmaps = null;
    shadowBitmaps = null;
    textBitmap = null;
    backgroundBitmap = null;
    prepared = false;
  }

  /**
   * Each apply method reads optional parameters by name and leaves a field unchanged when its
   * parameter is absent. The casts throw ClassCastException if a name carries a different
   * parameter type.
   */
  public final void applyTitleEffect(Effect effect) {
    SelectionParam param = (SelectionParam)effect.getParameter("title");
    if (param != null) {
      title = param.getSelected();
    }
    IntParam iParam = (IntParam)effect.getParameter("textAlignment");
    if (iParam != null) {
      textAlignment = iParam.getValue();
    }
  }

  public final void applyPositionEffect(Effect effect) {
    FloatParam param = (FloatParam) effect.getParameter("positionX");
    FloatParam param2 = (FloatParam) effect.getParameter("positionY");
    if (param != null) {
      positionX = param.getValue();
    }
    if (param2 != null) {
      positionY = param2.getValue();
    }
    IntParam iParam = (IntParam) effect.getParameter("rotateAngle");
    if (iParam != null) {
      rotateAngle = iParam.getValue();
    }
    // Resets the fit box so layout sizes the text from fontSizeScale; no box parameter is read
    // here.
    boxWidth = 0f;
    boxHeight = 0f;
    IntParam hAlign = (IntParam)effect.getParameter("horizontalAlign");
    IntParam vAlign = (IntParam)effect.getParameter("verticalAlign");
    if (hAlign != null) {
      horizontalAlign = MediaTitle.toHorizontalAlign(hAlign.getValue());
    }
    if (vAlign != null) {
      verticalAlign = MediaTitle.toVerticalAlign(vAlign.getValue());
    }
  }

  public final void applyFontEffect(Effect effect) {
    IntParam param = (IntParam) effect.getParameter("fontSize");
    if (param != null) {
      fontSizeScale = toFontSize(param.getValue());
      log("updateFontAttrs, font size %f", fontSizeScale);
    }

    // Without a font parameter the typeface resets to Typeface.DEFAULT while fontName keeps its
    // old value.
    SelectionParam param2 = (SelectionParam) effect.getParameter("font");
    if (param2 != null) {
      fontName = param2.getSelected();
      font = loadTypeface(fontName);
    } else {
      font = Typeface.DEFAULT;
    }
    // Restores the 1920x1080 reference; the next layout replaces it with the real bitmap size.
    referenceWidth = REFERENCE_WIDTH;
    referenceHeight = REFERENCE_HEIGHT;
  }

  public final void applyFaceEffect(Effect effect) {
    SelectionParam param2 = (SelectionParam) effect.getParameter("faceColor1");
    SelectionParam param3 = (SelectionParam)effect.getParameter("faceColor2");
    IntParam param5 = (IntParam)effect.getParameter("faceColorNum");
    IntParam param6 = (IntParam)effect.getParameter("faceGradType");

    // Face colours change only when all four parameters are present; Color.parseColor throws
    // IllegalArgumentException on a string it cannot parse.
    if (param2 != null && param3 != null && param5 != null && param6 != null) {
      faceColors = new GradientColors(Color.parseColor(param2.getSelected()),
          Color.parseColor(param3.getSelected()), param5.getValue(), param6.getValue(), faceAlpha);
    }
  }

  public final void applyBorderEffect(Effect effect) {
    IntParam fontSize = (IntParam)effect.getParameter("fontSize");
    IntParam borderWidth = (IntParam)effect.getParameter("borderWidth");
    IntParam param = null;
    SelectionParam param2, param3;
    if (borderWidth != null) {
      // The ratio is kept only when the font size is positive and larger than the border; for
      // example, border 10 on size 100 gives 0.1. A border equal to or above the size gives 0.
      if (fontSize != null && fontSize.getValue() > 0 &&
          fontSize.getValue() > borderWidth.getValue()) {
        borderRatio = borderWidth.getValue() / (float)fontSize.getValue();
      } else {
        borderRatio = 0;
      }
    }
    param2 = (SelectionParam)effect.getParameter("borderColor1");
    param3 = (SelectionParam)effect.getParameter("borderColor2");
    IntParam param4 = (IntParam)effect.getParameter("borderColorNum");
    param = (IntParam)effect.getParameter("borderGradType");

    if (param2 != null && param3 != null && param4 != null && param != null) {
      borderColors = new GradientColors(Color.parseColor(param2.getSelected()),
          Color.parseColor(param3.getSelected()), param4.getValue(),
          param.getValue(), borderAlpha);
    }
  }

  /**
   * Applies title, position, font, face and border in that order; the border step reads fontSize
   * itself rather than using the font step's result. A null effect is stored but changes nothing
   * else. layout later reads path parameters from whatever effect is stored.
   */
  public synchronized void setEffect(Effect effect) {
    log("setEffect");
    this.effect = effect;
    if (effect != null) {
      applyTitleEffect(effect);
      applyPositionEffect(effect);
      applyFontEffect(effect);
      applyFaceEffect(effect);
      applyBorderEffect(effect);
    }
  }

  public synchronized Effect getEffect() {
    return effect;
  }

  public synchronized void setFontAndSize(String fontName, float fontSizeScale, int referenceWidth, int referenceHeight) {
    log("setFontAttrs: fontName: %s, fontSize: %f, referenceWidth: %d, referenceHeight: %d",
        fontName, fontSizeScale, referenceWidth, referenceHeight);
    // A changed name clears the cached font so layout reloads it via loadTypeface; the scale is
    // capped at MAX_FONTSIZE_SCALE but has no lower bound here.
    if (!Objects.equals(this.fontName, fontName)) {
      this.font = null;
    }
    this.fontName = fontName;
    this.fontSizeScale = Math.min(fontSizeScale, MAX_FONTSIZE_SCALE);
    this.referenceWidth = referenceWidth;
    this.referenceHeight = referenceHeight;
  }

  public synchronized void setFontColorsAndStyle(int color1, int color2, int colorNum, int gradType,
      Typeface font, int fontStyle) {
    log("setFontAttrs: color1: 0x%X, color2: 0x%X, colorNum: %d, gradType: %d, typeface %s, fontStyle: %d",
        color1, color2, colorNum, gradType, font, fontStyle);
    // Clearing first makes the next ensurePrepared redraw glyphs with the new colours and font.
    clearBitmaps();
    faceColors = new GradientColors(color1, color2, colorNum, gradType, faceAlpha);
    this.font = font;
    this.fontStyle = fontStyle;
  }

  public synchronized void setFaceEnabled(boolean faceEnabled) {
    log("setBorderEnabled: %b", faceEnabled);
    this.faceEnabled = faceEnabled;
  }

  public synchronized void setFaceOpacity(float opacity) {
    log("setFaceOpacity: %f", opacity);
    // Truncating conversion: 0.5 becomes 127, which getFaceOpacity reports back as about 0.498. It
    // reaches glyph bitmaps only when they are next rebuilt.
    this.faceAlpha = (int)(opacity * 255f);
  }

  public synchronized void setIndent(float indent) {
    log("setIndent: indent: %f", indent);
    this.indent = indent;
  }

  public synchronized void setTextAlignment(int textAlignment) {
    // Drops the bitmaps, but the new alignment reaches textLayout only on the next layout call.
    clearBitmaps();
    this.textAlignment = textAlignment;
  }

  public synchronized void setTitle(String title) {
    // getGlyphCount and getGlyphText keep reflecting the old title until layout rebuilds
    // textLayout.
    clearBitmaps();
    this.title = title;
  }

  /**
   * Stores position and box as reference fractions and the alignments as given, without the
   * clamping toHorizontalAlign and toVerticalAlign apply; nothing is recomputed until layout.
   */
  public synchronized void setLayoutAttrs(float positionX, float positionY, float width, float height,
      int horizontalAlign, int verticalAlign, int rotateAngle) {
    this.positionX = positionX;
    this.positionY = positionY;
    this.boxWidth = width;
    this.boxHeight = height;
    this.rotateAngle = rotateAngle;
    this.horizontalAlign = horizontalAlign;
    this.verticalAlign = verticalAlign;
  }

  public synchronized void setShadowAttrs(int color, int distance, int dirType, int blurRadius, boolean fillShadow) {
    log("setShadowAttrs: color 0x%08X, distance: %d, dirType: %d, blurRadius: %d, fillShadow %b",
        color, distance, dirType, blurRadius, fillShadow);
    this.setShadow(new ShadowStyle(color, distance, dirType, blurRadius, fillShadow));
  }

  public synchronized void setShadowEnabled(boolean shadowEnabled) {
    log("setShadowEnabled: %b", shadowEnabled);
    this.shadowEnabled = shadowEnabled;
  }

  public synchronized boolean hasShadow() {
    return shadow != null;
  }

  public synchronized void setShadowOpacity(float opacity) {
    log("setShadowOpacity: %f", opacity);
    // Same truncating conversion as setFaceOpacity; it applies to shadows built on the next
    // prepareBitmaps.
    shadowAlpha = (int)(opacity * 255f);
  }

  public synchronized void setShadowFilled(boolean shadowFilled) {
    log("setShadowFilled: %b", shadowFilled);
    this.shadowFilled = shadowFilled;
  }

  public synchronized void setBackgroundAttrs(int backgroundMode, int backgroundColor, float backgroundRadius) {
    log("setBackgroundAttr: backgroundMode: %d, mBackgroundColor: 0x%08X, mBackgroundRadius: %f",
        backgroundMode, this.backgroundColor, backgroundRadius);
    // Unknown codes become None through fromCode.
    this.backgroundMode = BackgroundMode.fromCode(backgroundMode);
    this.backgroundColor = backgroundColor;
    this.backgroundRadius = backgroundRadius;
  }

  public synchronized boolean hasBackground() {
    // True for a shape mode, or when prepareBitmaps produced a wrapped-text bitmap; layout then
    // builds backgroundBitmap.
    return backgroundMode != BackgroundMode.None || hasTextBitmap();
  }

  public synchronized boolean hasTextBitmap() {
    return textBitmap != null;
  }

  public synchronized void setBorderEnabled(boolean borderEnabled) {
    log("setBorderEnabled: %b", borderEnabled);
    this.borderEnabled = borderEnabled;
  }

  public synchronized void setBorderAttrs(float borderWidth, int color1, int color2, int colorNum, int gradType) {
    log("setBorderAttrs: borderWidth: %f, color1: 0x%X, color2: 0x%X, colorNum: %d, gradType: %d",
        borderWidth, color1, color2, colorNum, gradType);

    clearBitmaps();
    // The value is stored as a ratio of font size, the same unit applyBorderEffect computes and
    // getBorderWidth returns.
    this.borderRatio = borderWidth;
    borderColors = new GradientColors(color1, color2, colorNum, gradType, borderAlpha);
  }

  public synchronized void setBorderOpacity(float opacity) {
    log("setBorderOpacity: %f", opacity);
    // Same truncating conversion as setFaceOpacity.
    borderAlpha = (int)(opacity * 255f);
  }

  public synchronized void setOpacity(float opacity) {
    log("setOpacity: %f", opacity);
    this.opacity = opacity;
  }

  public synchronized void setWrapText(boolean wrapText) {
    this.wrapText = wrapText;
  }

  // Layout & Rendering

  public synchronized void layout(int bitmapWidth_, int bitmapHeight_) {
    bitmapWidth = bitmapWidth_;
    bitmapHeight = bitmapHeight_;

    // The reference follows the bitmap, so every normalized value below resolves to this bitmap's
    // pixels.
    referenceWidth = bitmapWidth_;
    referenceHeight = bitmapHeight_;

    final int styleFlags = toStyleFlags(fontStyle);
    // Loads the font lazily, for example after setFontAndSize cleared it.
    if (font == null) {
      font = loadTypeface(fontName);
    }
    // At 1920 wide, scale 0.05625 gives 108 px, and the limits become 12 and 1920 px for box
    // fitting.
    final int fontSize = Math.max(Math.round(fontSizeScale * referenceWidth), 1);
    final int minFontSize = Math.max(Math.round(MIN_FONTSIZE_SCALE * referenceWidth), 1);
    final int maxFontSize = Math.max(Math.round(MAX_FONTSIZE_SCALE * referenceWidth), 1);
    final Paint.Align textPaintAlign = toPaintAlign(textAlignment);
    final int boxWidthOnRef = Math.round(boxWidth * referenceWidth);
    final int boxHeightOnRef = Math.round(boxHeight * referenceHeight);

    this.typeface = font;
    this.styleFlags = styleFlags;

    // Both box sides must be positive to fit; otherwise the scale-derived size is used directly.
    if (boxWidthOnRef > 0 && boxHeightOnRef > 0) {
      // Fit text to a text box

      final Rect textBox = new Rect(0, 0, boxWidthOnRef, boxHeightOnRef);
      this.fontSize = TextLayoutUtil.fitTextSize(
          title, typeface, 0f, styleFlags, Integer.MAX_VALUE, -1,
          minFontSize, maxFontSize,
          textBox, null);
    } else {
      this.fontSize = fontSize;
    }
    // Border pixels follow the chosen size, so a fitted size also rescales the border.
    this.borderWidth = Math.round(borderRatio * this.fontSize);

    log("Prepared fontSize %d, borderWidth %d", this.fontSize, this.borderWidth);
    log("Alignment horizontal %d, vertical %d", horizontalAlign, verticalAlign);
    log("TextAlignment %d", textAlignment);

    // Compute the origin (originX, originY) of the text from its position and alignment.

    this.textLayout = TextLayoutUtil.buildTextLayout(title,
        typeface, this.fontSize, borderWidth, styleFlags,
        textPaintAlign, Integer.MAX_VALUE, -1,
        wrapText);
    // Width excludes the border on both sides, while the vertical step keeps the full layout
    // height.
    int textWidth = textLayout.width - borderWidth * 2;
    int topLeftX = Math.round(positionX * referenceWidth);
    // With positionX 0.5, width 1920 and textWidth 400: case 0 gives topLeftX 960 and centerX
    // 0.5+200/1920≈0.604; case 1 gives 560 and ≈0.396; case 2 gives 760 and 0.5. Any other value,
    // possible via setLayoutAttrs, leaves topLeftX at the position and centerX at its previous
    // value.
    switch (horizontalAlign) {
      case 0: {
        centerX = positionX + ((textWidth / 2.0f) / referenceWidth);
        break;
      }
      case 1: {
        centerX = positionX - (textWidth / 2.0f / referenceWidth);
        topLeftX -= Math.round(textWidth);
        break;
      }
      case 2: {
        centerX = positionX;
        topLeftX -= Math.round(textWidth / 2.0f);
        break;
      }
    }
    originX = topLeftX;

    int topLeftY = Math.round(positionY * referenceHeight);
    // Mirrors the horizontal step: 0 places the top edge at positionY, 1 the bottom edge, and 2
    // the centre.
    switch (verticalAlign) {
      case 0: {
        centerY = positionY + ((textLayout.height / 2.0f) / referenceHeight);
        break;
      }
      case 1: {
        centerY = positionY - (textLayout.height / 2.0f / referenceHeight);
        topLeftY -= Math.round(textLayout.height);
        break;
      }
      case 2: {
        centerY = positionY;
        topLeftY -= Math.round(textLayout.height / 2.0f);
        break;
      }
    }
    originY = topLeftY;

    log("Prepared position (%d, %d), center (%f, %f) orig position (%f, %f), refSize %dx%d",
      originX, originY, centerX, centerY, positionX, positionY, referenceWidth, referenceHeight);

    // Must follow buildTextLayout because prepareBitmaps reads textLayout, fontSize and
    // borderWidth. It throws IllegalStateException when face or border colours were never set.
    clearBitmaps();
    ensurePrepared();

    final int glyphCount = getGlyphCount();
    // A title with no characters stops here, with no glyphs, paths or background; prepareBitmaps
    // returned early as well.
    if (glyphCount <= 0) {
      return;
    }

    Paint paint = TextLayoutUtil.createPaint(typeface, this.fontSize, borderWidth, styleFlags);
    paint.setTextAlign(Paint.Align.LEFT);
    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    // Android ascent is negative: ascent -80, descent 20 and leading 0 give lineHeight 100 and
    // baselineOffset 80.
    final int lineHeight = (int)Math.abs(fontMetrics.descent - fontMetrics.ascent);
    final int baselineOffset = (int)Math.abs(fontMetrics.leading - fontMetrics.ascent);
    final RectF textBounds = new RectF(textLayout.bounds);
    textBounds.offset(topLeftX, topLeftY + baselineOffset);
    // Extract the info for layout
    glyphs = new Glyph[glyphCount];
    for (int i = 0; i < glyphCount; i++) {
      TextLayoutUtil.CharInfo charInfo = textLayout.getCharInfo(i);
      String text = getGlyphText(i);
      // Each glyph's bitmap is found by its text. Glyph receives the left edge, the absolute
      // baseline y, the bitmap width, the line height, the left edge again, and the top plus twice
      // the baseline distance.
      Bitmap bitmap = (Bitmap) glyphBitmaps.get(text);
      int width = Objects2.requireNonNull(bitmap).getWidth();
      int height = Objects2.requireNonNull(bitmap).getHeight();
      final Rect bounds = new Rect(charInfo.bounds);
      // Distance from the character's bounds top down to its baseline, taken before the bounds
      // move to the origin.
      final int baseline = charInfo.baseline - bounds.top;
      bounds.offset(topLeftX, topLeftY);
      glyphs[i] = new Glyph(bounds.left, bounds.top + baseline, width, lineHeight,
          bounds.left, bounds.top + baseline + baseline);
    }

    // Rebuilds pathSpec from the effect; without an ending name the end path is null with 0
    // percent. setPathSpec throws if the percentages sum above 1.
    if (effect != null) {
      SelectionParam startingPathName =
        (SelectionParam) effect.getParameter("startingPathName");
      FloatParam startingPathPercentage =
        (FloatParam) effect.getParameter("startingPathPercentage");
      SelectionParam endingPathName =
        (SelectionParam) effect.getParameter("endingPathName");
      FloatParam endingPathPercentage =
        (FloatParam) effect.getParameter("endingPathPercentage");

      if (endingPathName == null) {
        setPathSpec(
          startingPathName.getSelected(), startingPathPercentage.getValue(),
          null, 0f);
      } else {
        setPathSpec(startingPathName.getSelected(), startingPathPercentage.getValue(),
          endingPathName.getSelected(), endingPathPercentage.getValue());
      }
    }

    // Releases the previous paths before replacing them, so repeated layout calls do not keep both
    // sets.
    if (paths != null) {
      for (TitlePath oldPath : paths) {
        if (oldPath != null) {
          oldPath.release();
        }
      }
    }
    paths = new TitlePath[2];
    // Index 0 is the start path and index 1 the end path; a missing spec or name falls back to
    // PATH_NOEFFECT.
    String[] pathNames = {
      pathSpec != null && pathSpec.startPathName != null ? pathSpec.startPathName : "PATH_NOEFFECT",
      pathSpec != null && pathSpec.endPathName != null ? pathSpec.endPathName : "PATH_NOEFFECT"
    };
    TitleManager manager = TitleManager.getInstance();
    for (int i = 0; i < 2; i++) {
      TitlePath path = manager.createPath(pathNames[i]);
      // An unknown name falls back to the PATH_NOEFFECT path, but pathLengths still takes
      // getPathNumber of the requested name.
      if (path == null) {
        path = Objects2.requireNonNull(manager.createPath("PATH_NOEFFECT"));
      }
      pathLengths[i] = manager.getPathNumber(pathNames[i]);

      // Each path covers the reference size plus one font size in height and receives the title
      // rectangle with the rotation negated. Glyphs are registered in order, so path character
      // indices match glyph indices.
      path.initialize(referenceWidth, referenceHeight + this.fontSize);
      path.setTitleRect(textBounds, -rotateAngle);
      path.setCharNum(glyphCount);
      for (int j = 0; j < glyphCount; j++) {
        path.setCharInfo(j, glyphs[j]);
      }
      paths[i] = path;
    }

    if (hasBackground()) {
      Rect bounds = getBoundingRect();
      // Sized to getBoundingRect: the layout width plus the indent on both sides, by the layout
      // height.
      backgroundBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(backgroundBitmap);
      Paint backgroundPaint = new Paint();
      backgroundPaint.setColor(backgroundColor);
      switch (backgroundMode) {
        case Line: {
          // The bounding rect is 2*indentOnRef wider than the layout and the same height, so these
          // offsets are indentOnRef and 0. For example, indent 0.01 at 1920 gives 19.
          final int markerOffsetX = (bounds.width() - textLayout.width) / 2;
          final int markerOffsetY = (bounds.height() - textLayout.height) / 2;
          for (TextLayoutUtil.LineInfo lineInfo : textLayout.lines) {
            Bitmap markerBitmap = Bitmap.createBitmap(lineInfo.bounds.width(), lineInfo.bounds.height(),
              Bitmap.Config.ARGB_8888);
            Canvas markerCanvas = new Canvas(markerBitmap);
            RectF markerRect = new RectF(0, 0, lineInfo.bounds.width(), lineInfo.bounds.height());
            // Line markers use twice backgroundRadius as their corner radius; Card uses it once.
            markerCanvas.drawRoundRect(markerRect, backgroundRadius * 2f, backgroundRadius * 2f, backgroundPaint);
            canvas.drawBitmap(markerBitmap, lineInfo.bounds.left + markerOffsetX, lineInfo.bounds.top + markerOffsetY,
              null);
          }
          break;
        }
        case Card: {
          RectF markerRect = new RectF(0, 0, bounds.width(), bounds.height());
          canvas.drawRoundRect(markerRect, backgroundRadius, backgroundRadius, backgroundPaint);
          break;
        }
      }
      if (textBitmap != null) {
        // The int division runs before widening, so an odd leftover pixel is dropped when centring
        // the text bitmap.
        float left = (backgroundBitmap.getWidth() - textBitmap.getWidth()) / 2;
        float top = (backgroundBitmap.getHeight() - textBitmap.getHeight()) / 2;
        canvas.drawBitmap(textBitmap, left, top, null);
      }
    }
  }

  public synchronized Bitmap getBackgroundBitmap() {
    return backgroundBitmap;
  }

  /**
   * Renders one combined face-and-border bitmap per distinct glyph text, plus a shadow bitmap when
   * a shadow is set. A null or empty layout returns early and leaves both maps null; missing face
   * or border colours throw.
   */
  public final void prepareBitmaps() {
    if (textLayout == null || textLayout.getCharCount() <= 0) {
      return;
    }
    if (faceColors == null) {
      throw new IllegalStateException("Unknown font color");
    }

    log("prepareBitmaps, size %dx%d", bitmapWidth, bitmapHeight);
    // Working copy whose index slot carries faceAlpha, or 0 when the face is disabled.
    final GradientColors faceColors = new GradientColors(this.faceColors.color1,
        this.faceColors.color2, this.faceColors.alpha, this.faceColors.opacity,
        faceEnabled ? faceAlpha : 0);

    final GradientColors borderColors;
    if (this.borderColors != null) {
      borderColors = new GradientColors(this.borderColors.color1,
          this.borderColors.color2, this.borderColors.alpha, this.borderColors.opacity,
          borderAlpha);
    } else {
      throw new IllegalStateException("Unknown border color");
    }

    glyphBitmaps = new HashMap();
    shadowBitmaps = new HashMap();
    // A disabled border renders the combined bitmaps with a 0 px border.
    final int scaledBorderWidth = this.borderEnabled ? this.borderWidth : 0;
    final double scaledHeight = fontSize / 64.0;
    int shadowDistance = 0;
    int shadowBlurRadius = 0;
    log("  Font size %d, border size %d", fontSize, borderWidth);
    if (shadow != null) {
      // Distance 4 at width 1920 gives 4*6=24 px; blur 2 at fontSize 108 gives (int)(2*1.6875)=3
      // px.
      shadowDistance = (int)(shadow.distance * (bitmapWidth / 320.0));
      shadowBlurRadius = (int)(shadow.blurRadius * scaledHeight);
      log("  Shadow distance %d, blur radius %d", shadowDistance, shadowBlurRadius);
    }

    for (int i = 0; i < getGlyphCount(); i++) {
      String str = getGlyphText(i);
      // Renders each distinct string once; later glyphs with the same text reuse the cached
      // bitmap.
      if (!glyphBitmaps.containsKey(str)) {
        TextLayoutUtil.CharInfo charInfo = textLayout.getCharInfo(i);
        Rect bounds = new Rect(charInfo.bounds);
        // Moves the bounds into glyph-local coordinates, with the character's left and top at 0.
        bounds.offset(-charInfo.left, -charInfo.top);
        int baseline = charInfo.baseline - charInfo.top;
        Bitmap textBitmap = TextBitmaps.createFaceBitmap(str, typeface, fontSize,
          styleFlags, Paint.Align.LEFT, bounds, baseline, faceColors);
        Bitmap bitmap = TextBitmaps.createCombinedBitmap(
          str, typeface, fontSize, scaledBorderWidth, styleFlags,
          Paint.Align.LEFT, bounds, baseline, faceColors, borderColors, textBitmap, false
        );
        glyphBitmaps.put(str, bitmap);
        if (shadow != null) {
          TextBitmaps.ShadowBitmap shadowInfo = TextBitmaps.createShadowBitmap(textBitmap,
            bitmap, shadow.color, shadowDistance, shadow.dirType, shadowBlurRadius,
            shadow.filled, shadowAlpha);
          shadowBitmaps.put(str, shadowInfo);
        }
      }
    }

    // Only wrapped text gets the whole-title bitmap, which also makes hasBackground true.
    if (wrapText) {
      Paint.Align textPaintAlign = MediaTitle.toPaintAlign(textAlignment);
      textBitmap = TextBitmaps.createMultiLineBitmap(title, typeface, fontSize, styleFlags,
          textPaintAlign, textLayout.bounds, faceColors, shadow, wrapText);
    }
  }

  public Bitmap getGlyphBitmap(int i) {
    synchronized (this) {
      // Out-of-range indices return null. getGlyphCount needs textLayout, so this still requires a
      // prior layout.
      if (i < 0 || i >= getGlyphCount()) {
        return null;
      }
      ensurePrepared();
      return (Bitmap)glyphBitmaps.get(getGlyphText(i));
    }
  }

  public TextBitmaps.ShadowBitmap getShadowInfo(int i) {
    synchronized (this) {
      // Also returns null when no shadow is set, since shadowBitmaps then stays empty.
      if (i < 0 || i >= getGlyphCount()) {
        return null;
      }
      ensurePrepared();
      return (TextBitmaps.ShadowBitmap)shadowBitmaps.get(getGlyphText(i));
    }
  }

  public synchronized int getMaxPathLength() {
    // Larger of the start and end path lengths.
    return Math.max(pathLengths[0], pathLengths[1]);
  }

  public synchronized String getTitle() {
    return title;
  }

  public synchronized Typeface getFont() {
    return font;
  }

  public synchronized float getFontSizeScale() {
    return fontSizeScale;
  }

  public synchronized float getFaceOpacity() {
    return faceAlpha / 255f;
  }

  public synchronized GradientColors getFaceColors() {
    return faceColors;
  }

  public synchronized boolean isBorderEnabled() {
    return borderEnabled;
  }

  public synchronized boolean isFaceEnabled() {
    return faceEnabled;
  }

  public synchronized float getPositionX() {
    return positionX;
  }

  public synchronized float getPositionY() {
    return positionY;
  }

  /** Returns the current rotation angle. */
  public synchronized int getRotateAngle() {
    return rotateAngle;
  }

  public synchronized float getCenterX() {
    return centerX;
  }

  public synchronized float getCenterY() {
    return centerY;
  }

  public synchronized int getGlyphCount() {
    return textLayout.getCharCount();
  }

  public synchronized String getGlyphText(int i) {
    TextLayoutUtil.CharInfo charInfo = textLayout.getCharInfo(i);
    return new String(charInfo.chars);
  }

  public synchronized Rect getBoundingRect() {
    // With originX 760, indent 0.01 and width 1920, indentOnRef is 19, so left is 741 and the
    // width is textLayout.width+38.
    int indentOnRef = Math.round(referenceWidth * indent);
    int absoluteOriginX = originX - indentOnRef;
    return new Rect(absoluteOriginX, originY,
        absoluteOriginX + textLayout.width + indentOnRef * 2, originY + textLayout.height);
  }

  public synchronized int getTextAlignment() {
    return textAlignment;
  }

  public synchronized float getOpacity() {
    return opacity;
  }

  /**
   * With start 0.2 and end 0.3: p=0.1 gives path 0 at 0.5; p=0.5 holds path 0 at 1.0; p=0.85 gives
   * path 1 at 1-(0.15/0.3)=0.5; p=1 reaches path 1 at 0. Without a spec, every p uses path 0,
   * index 0, at 1.0.
   */
  public synchronized float[] getPointOnPath(int index, int i, float p) {
    ensurePrepared();

    PathPoint pp;
    if (pathSpec == null) {
      pp = paths[0].getCharPathInfo(0, i, 1.0f);
    } else if (p <= pathSpec.startPercentage && pathSpec.startPercentage > 0f) {
      pp = paths[0].getCharPathInfo(
        Math.min(index, pathLengths[0]), i, p / pathSpec.startPercentage);
    } else if (p <= (1.0f - pathSpec.endPercentage)) {
      pp = paths[0].getCharPathInfo(Math.min(index, pathLengths[0]), i, 1.0f);
    } else {
      pp = paths[1].getCharPathInfo(
        Math.min(index, pathLengths[1]),
        i,
        1.0f - (p + pathSpec.endPercentage - 1f) / pathSpec.endPercentage);
    }
    TextLayoutUtil.CharInfo charInfo = textLayout.getCharInfo(i);
    final float cx = pp.x;
    // Lifts y by the character's baseline distance from its bounds top.
    final float cy = pp.y - (charInfo.baseline - charInfo.bounds.top);
    // Eight floats: x, y, tangent x and y, normal x, normal y times opacity, and the bitmap size.
    return new float[] {
      cx, cy, pp.tangentX, pp.tangentY, pp.normalX, pp.normalY * opacity,
      bitmapWidth, bitmapHeight
    };
  }

  public synchronized float getBorderWidth() {
    return borderRatio;
  }

  public synchronized GradientColors getBorderColors() {
    return borderColors;
  }

  public synchronized float getBorderOpacity() {
    return borderAlpha / 255f;
  }

  public synchronized int getHorizontalAlign() {
    return horizontalAlign;
  }

  public synchronized int getVerticalAlign() {
    return verticalAlign;
  }

  /**
   * Not synchronized itself; its callers are. If prepareBitmaps throws, prepared stays false and
   * the next call retries.
   */
  public final void ensurePrepared() {
    if (!prepared) {
      prepareBitmaps();
      prepared = true;
    }
  }

  public synchronized void setPathSpec(String startPathName, float startPercentage, String endPathName, float endPercentage) {
    // For example, 0.6 plus 0.5 throws IllegalArgumentException.
    if (startPercentage + endPercentage > 1.0f) {
      throw new IllegalArgumentException();
    }
    pathSpec = new PathSpec(startPathName, startPercentage, endPathName, endPercentage);
  }

  public synchronized void setShadow(ShadowStyle shadow) {
    this.shadow = shadow;
  }

  public synchronized float[] getBoundsArray(float scale) {
    Rect bounds = getBoundingRect();
    // Uses path 0 at glyph 0 and full progress, alongside the bounding rect's top-left corner.
    PathPoint pathPoint = paths[0].getCharPathInfo(0, 0, 1.0f);
    return new float[] {
      bounds.left, bounds.top, pathPoint.tangentX, pathPoint.tangentY, pathPoint.normalX,
      pathPoint.normalY, bitmapWidth, bitmapHeight
    };
  }

  @Override
  public void release() {
    // Frees both paths and nulls the array so a later release skips them, then drops the bitmaps.
    if (paths != null) {
      for (TitlePath path: paths) {
        path.release();
      }
      paths = null;
    }

    clearBitmaps();
  }

  @Override
  public String toString() {
    // Path names come from the stored effect's parameters, or PATH_NOEFFECT when the effect or a
    // parameter is absent.
    SelectionParam startingPathName =
        effect != null ? (SelectionParam)effect.getParameter("startingPathName") : null;
    SelectionParam endingPathName =
        effect != null ? (SelectionParam)effect.getParameter("endingPathName") : null;
    String startingPathNameStr = startingPathName != null ? startingPathName.getSelected():
      "PATH_NOEFFECT";
    String endingPathNameStr = endingPathName != null ? endingPathName.getSelected(): "PATH_NOEFFECT";
    return "[MediaTitle " + hashCode() +
        " \"" + getTitle() +
        "\", path " + startingPathNameStr +
        ", " + endingPathNameStr + "]";
  }

  public synchronized Bitmap getBitmap(int atlasIndex, boolean hasShadowPass) {
    // A shadow pass returns the ShadowBitmap's bitmap for that glyph index; otherwise the glyph's
    // face-and-border bitmap.
    return hasShadowPass ? getShadowInfo(atlasIndex).bitmap : getGlyphBitmap(atlasIndex);
  }
}
