/*
 * Renders text into ARGB bitmaps: a stroked border, a filled face, or a multi-line layout. Each is
 * coloured by a MediaTitle.GradientColors mode: a solid colour, a linear gradient shader, or a
 * four-corner interpolated image masked onto the glyphs with SRC_IN. createCombinedBitmap stacks a
 * border bitmap it builds over a caller-supplied face bitmap, each at its own opacity.
 * createShadowBitmap shifts a text mask by getShadowOffsets, tints it and can soften it with
 * fastBlur, a two-pass stack blur. Text is drawn shifted by minus the bounds rect's left and top,
 * which brings the glyphs into the bitmap.
 */
package app.media4;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import app.media.timeline.MediaTitle;

import java.io.File;
import java.io.FileOutputStream;

public abstract class TextBitmaps {
    public static final String LOG_TAG = "a";

    /**
     * Pairs a shadow bitmap with the position where it goes relative to the text bitmap's origin;
     * createShadowBitmap only stores zero or negative offsets here.
     */
    public static class ShadowBitmap {
        public final int offsetX;
        public final int offsetY;
        public final Bitmap bitmap;

        public ShadowBitmap(int x, int y, Bitmap bmp) {
            offsetX = x;
            offsetY = y;
            bitmap = bmp;
        }
    }

    public static void debugLog(String msg, Object...args) {
    }

    //creates bitmap with the text border
    public static Bitmap createBorderBitmap(String text, Typeface typeface, int textStyle, int fontSize,
        int fontFlags, Paint.Align align, Rect textBounds, int baselineY,
        MediaTitle.GradientColors gradientColors) {
        // A non-positive font size yields null rather than a bitmap, and createCombinedBitmap then
        // skips the border layer.
        if (fontSize <= 0) {
            return null;
        }

        debugLog("createBorderBitmap, colorNum %d, opacity %d"
            , gradientColors != null ? gradientColors.alpha : 0
            , gradientColors != null ? gradientColors.index : -1);

        final Paint paint = TextLayoutUtil.createPaint(typeface, textStyle, fontSize, fontFlags);
        paint.setTextAlign(align);

        // The bitmap takes the size of the text bounds, clamped to at least 1x1 because
        // Bitmap.createBitmap rejects zero dimensions.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, textBounds.width()),
            Math.max(1, textBounds.height()), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        // The border is the glyph outline stroked with width fontSize, centred on the outline, so
        // it reaches fontSize/2 beyond each edge; for example, size 40 gives a 20 px rim. Round
        // joins keep sharp corners from turning into spikes.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeMiter(fontSize);
        paint.setStrokeWidth(fontSize);

        if (gradientColors != null) {
            if (gradientColors.alpha == 1) {  //solid color
                paint.setColor(gradientColors.color1);
            } else if (gradientColors.alpha == 2) {  //gradient colors
                // The gradient covers one bitmap width and height, starting where the text origin
                // is drawn (-left, -top). Its direction code is read from gradientColors.opacity.
                final Shader shader = createGradientShader(-textBounds.left, -textBounds.top
                    , -textBounds.left + textBounds.width()
                    , -textBounds.top + textBounds.height(), gradientColors.color1
                    , gradientColors.color2, gradientColors.opacity);
                paint.setShader(shader);
            }
            else if (gradientColors.alpha == 4) { //image
                paint.setColor(Color.WHITE);
            }

            // Subtracting the bounds' left and top moves the bounds to the bitmap origin, and
            // baselineY places the baseline; for example, top -30 with baselineY 0 puts the
            // baseline at y 30.
            canvas.drawText(text, -textBounds.left, -textBounds.top + baselineY, paint);
            // Clears the gradient so the paint no longer carries it once the stroke is drawn.
            paint.setShader(null);

            // In image mode the text was drawn in opaque white as a mask. Drawing the gradient
            // bitmap with SRC_IN keeps its colour only where glyph pixels exist, scaled by their
            // alpha.
            if (gradientColors.alpha == 4) {
                // These four values become the corner colours for interpolateColor, in the order
                // top-left, top-right, bottom-left, bottom-right.
                int[] gradColors = { gradientColors.color1, gradientColors.color2,
                    gradientColors.colorNum, gradientColors.gradType };
                final Bitmap gradBitmap = createGradientBitmap(Math.max(1, textBounds.width()),
                    Math.max(1, textBounds.height()), gradColors);

                final Paint imagePaint = new Paint();
                imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                canvas.drawBitmap(gradBitmap, 0, 0, imagePaint);
            }
        } else {
            // With no colour spec, the border is drawn in opaque white.
            paint.setColor(Color.WHITE);
            canvas.drawText(text, -textBounds.left, -textBounds.top + baselineY, paint);
        }

        return bitmap;
    }

    //creates bitmap with the filled text face
    public static Bitmap createFaceBitmap(String text, Typeface typeface, int textStyle, int fontFlags,
        Paint.Align align, Rect textBounds, int baselineY, MediaTitle.GradientColors gradientColors) {

        debugLog("createFaceBitmap, colorNum %d", gradientColors != null ? gradientColors.alpha : 0);

        // Builds the face the same way as the border but fills the glyphs with no stroke, so the
        // face stays inside the outline that the border bitmap surrounds.
        final Paint paint = TextLayoutUtil.createPaint(typeface, textStyle, 1, fontFlags);
        paint.setTextAlign(align);

        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, textBounds.width()),
            Math.max(1, textBounds.height()), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        paint.setStyle(Paint.Style.FILL);

        if (gradientColors != null)
        {
            if (gradientColors.alpha == 1) {  //solid color
                paint.setColor(gradientColors.color1);
            } else if (gradientColors.alpha == 2) {  //gradient colors
                final Shader shader = createGradientShader(-textBounds.left, -textBounds.top
                    , -textBounds.left + textBounds.width()
                    , -textBounds.top + textBounds.height(), gradientColors.color1
                    , gradientColors.color2, gradientColors.opacity);
                paint.setShader(shader);
            }
            else if (gradientColors.alpha == 4) { //image
                paint.setColor(Color.WHITE);
            }

            canvas.drawText(text, -textBounds.left, -textBounds.top + baselineY, paint);

            // The same SRC_IN masking as the border: the interpolated image replaces the white
            // glyph colour and keeps the glyph alpha.
            if (gradientColors.alpha == 4) {
                int[] gradColors = { gradientColors.color1, gradientColors.color2,
                    gradientColors.colorNum, gradientColors.gradType };
                final Bitmap gradBitmap = createGradientBitmap(Math.max(1, textBounds.width()),
                    Math.max(1, textBounds.height()), gradColors);

                final Paint textPaint = new Paint();
                textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                canvas.drawBitmap(gradBitmap, 0, 0, textPaint);
            }
        } else {
            paint.setColor(Color.WHITE);
            canvas.drawText(text, -textBounds.left, -textBounds.top + baselineY, paint);
        }

        return bitmap;
    }

    /**
     * Wraps the text into lines with StaticLayout at the bitmap's width, centres the block
     * vertically, and applies the same three colour modes as the single-line methods. A shadow
     * layer built from shades is attached to the paint, and createTextBmp turns on underlining.
     */
    public static Bitmap createMultiLineBitmap(String text, Typeface typeface, int textStyle
        , int fontFlags, Paint.Align align, Rect shadowBounds, MediaTitle.GradientColors
        gradColors, MediaTitle.ShadowStyle shades, boolean createTextBmp) {

        debugLog("createMultiLineBitmap, colorNum %d"
            , gradColors != null ? gradColors.alpha : 0);

        TextPaint tp = TextLayoutUtil.createPaint(typeface, textStyle, 1, fontFlags);

        tp.setUnderlineText(createTextBmp);
        tp.setTextAlign(align);

        if (shades != null) {
            // The shadow is shifted by distance on both axes (right and down for positive values)
            // and blurred by blurRadius.
            tp.setShadowLayer(shades.blurRadius, shades.distance, shades.distance, shades.color);
        }

        // The size comes from shadowBounds, clamped to 1x1 at minimum; the layout below wraps
        // lines at this same width.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, shadowBounds.width())
            , Math.max(1, shadowBounds.height()), Bitmap.Config.ARGB_8888);
        Canvas local_canvas = new Canvas(bitmap);

        tp.setStyle(Paint.Style.FILL);

        // This alignment only picks the horizontal shift dx below, because the layout itself is
        // built with ALIGN_NORMAL.
        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        switch (align) {
            case LEFT: alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
            case CENTER: alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            case RIGHT: alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
        }

        // Line spacing is a multiplier of 1.0 with no extra pixels, and no extra padding is
        // included in the layout.
        Layout l = new StaticLayout(text, tp, local_canvas.getWidth(),
            Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        // dx moves the drawing anchor to the middle or the right edge of the layout width for
        // CENTER or RIGHT paint alignment, so glyphs anchored at that x come out centred or
        // right-aligned; for example, width 300 with CENTER gives dx 150.
        float dx=0;
        switch (alignment) {
            case ALIGN_NORMAL:  break;
            case ALIGN_CENTER: dx = l.getWidth() / 2.0f ;break;
            case ALIGN_OPPOSITE: dx = l.getWidth();
            default: break;
        }

        // Centres the text block vertically: a bitmap height of 200 and a layout height of 120
        // give dy 40. A layout taller than the bitmap gives a negative dy and is clipped at the
        // top and bottom.
        float dy = (bitmap.getHeight()-l.getHeight()) / 2.0f;
        if (gradColors != null)
        {
            if (gradColors.alpha == 1) {//solid color
                tp.setColor(gradColors.color1);
            } else if (gradColors.alpha == 2) {//gradient colors
                // The gradient is placed in shadowBounds coordinates, and its direction code comes
                // from gradColors.opacity.
                final Shader shader = createGradientShader(-shadowBounds.left, -shadowBounds.top
                    , -shadowBounds.left + shadowBounds.width()
                    , -shadowBounds.top + shadowBounds.height(), gradColors.color1
                    , gradColors.color2, gradColors.opacity);
                tp.setShader(shader);
            }
            else if (gradColors.alpha == 4) { //image
                tp.setColor(Color.WHITE);
            }

            // The translation also moves the gradient shader. The gradient image below is drawn at
            // (-dx, -dy), so it still covers the whole bitmap.
            local_canvas.translate(dx, dy);
            l.draw(local_canvas);

            // SRC_IN here recolours every non-transparent pixel drawn so far, including pixels of
            // the attached shadow layer, and keeps their alpha.
            if (gradColors.alpha == 4) {
                int[] gColors = { gradColors.color1, gradColors.color2, gradColors.colorNum
                    , gradColors.gradType };
                final Bitmap gradBitmap = createGradientBitmap(Math.max(1, shadowBounds.width()),
                    Math.max(1, shadowBounds.height()), gColors);

                final Paint textPaint = new Paint();
                textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                local_canvas.drawBitmap(gradBitmap, -dx, -dy, textPaint);
            }
        } else {
            tp.setColor(Color.WHITE);

            local_canvas.translate(dx, dy);
            l.draw(local_canvas);
        }

        return bitmap;
    }

    /**
     * Create shadow bitmap at specified distance and direction.
     *
     * @param blur  might be = 0, for no-blur
     * @param fillShadow fills space between shadow and its owner text.
     * @param opacity alpha of the shadow color
     */
    public static ShadowBitmap createShadowBitmap(Bitmap inputBitmap, Bitmap textBitmap,
        int shadowColor, int distance, int shadowAngleType, int blur
        , boolean fillShadow, int opacity) {

        // The offsets point from the text toward the shadow; for example, distance 5 with type 7
        // gives (5, 5).
        int[] shadowOffsets = getShadowOffsets(distance, shadowAngleType);
        int shadowXOffset = shadowOffsets[0];
        int shadowYOffset = shadowOffsets[1];

        // The bitmap grows by the size of the offset on each axis plus the blur; for example, a
        // 100x40 text with offsets (-5, 5) and blur 3 gives 108x48.
        int shadowWidth = textBitmap.getWidth() + Math.abs(shadowXOffset) + blur;
        int shadowHeight = textBitmap.getHeight() + Math.abs(shadowYOffset) + blur;

        // Negative offsets become a positive shift, so a shadow drawn to the left or above still
        // starts at or after pixel 0; (-5, 5) gives (5, 0), and the mask then lands at x 0.
        int offsetX = -Math.min(shadowXOffset, 0);
        int offsetY = -Math.min(shadowYOffset, 0);

        debugLog("createShadowBitmap, distance: %d, fillShadow: %b, opacity: %d"
            , distance, fillShadow, opacity);
        debugLog("  size %d x %d, offset (%d, %d)", shadowWidth, shadowHeight, offsetX, offsetY);

        Bitmap shadowBitmap = Bitmap.createBitmap(shadowWidth, shadowHeight
            , Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shadowBitmap);

        final Paint drawPaint = new Paint();
        // Draws the mask repeatedly, from the full offset back toward the text, one pixel per step
        // on each nonzero axis, which fills the gap between text and shadow. Offset (4, -4) draws
        // copies at (4,-4), (3,-3), (2,-2) and (1,-1), but not at (0,0). With distance 0, or an
        // unknown angle type, repeats is 0 and nothing is drawn.
        if (fillShadow) {
            // Draw shadow segments
            final int xSign = Integer.signum(shadowXOffset);
            final int ySign = Integer.signum(shadowYOffset);

            final int repeats = Math.max(Math.abs(shadowXOffset), Math.abs(shadowYOffset));
            int xs = shadowXOffset;
            int ys = shadowYOffset;

            for (int i = 0; i < repeats; ++i) {
                canvas.drawBitmap(inputBitmap, offsetX + xs, offsetY + ys, drawPaint);
                xs += (-1 * xSign);
                ys += (-1 * ySign);
            }
        } else {
            // Draw shadow bitmap at the single offset
            canvas.drawBitmap(inputBitmap, offsetX + shadowXOffset, offsetY + shadowYOffset
                , drawPaint);
        }

        // & binds tighter than |, so the shadow's RGB keeps its low 24 bits and opacity fills the
        // top byte; for example, opacity 128 with colour 0xFF102030 gives 0x80102030. SRC_IN then
        // recolours every drawn pixel and keeps its alpha as coverage. Values outside 0..255 do
        // not fit the alpha byte.
        final int fillColor = (opacity << 24) | shadowColor & 0xffffff;
        canvas.drawColor(fillColor, PorterDuff.Mode.SRC_IN);

        // Perform fastBlur on a shadow bitmap in place.
        if (blur > 0) {
            // With recycle false, fastBlur works on shadowBitmap itself, so its return value is
            // not needed here.
            fastBlur(shadowBitmap, blur, false);
        }

        // The negated shift tells the caller where to draw the shadow relative to the text bitmap;
        // the (-5, 5) example gives (-5, 0).
        final ShadowBitmap result = new ShadowBitmap(-offsetX, -offsetY, shadowBitmap);
        return result;
    }

    /**
     * Combines a border layer and a face layer into one bitmap the size of the bounds, both drawn
     * at (0,0). The index fields of the two GradientColors act as alpha values from 0 to 255, and
     * index 0 leaves that layer out. When outputMultipleVersions is set, it writes PNG snapshots
     * of the border-only state and of the final result.
     */
    public static Bitmap createCombinedBitmap(String text, Typeface typeface, int textStyle
        , int fontSize, int flags, Paint.Align align, Rect bounds, int baseLine
        , MediaTitle.GradientColors faceGradColors, MediaTitle.GradientColors borderGradColors
        , Bitmap faceBitmap, boolean outputMultipleVersions) {

        Bitmap out_bitmap = Bitmap.createBitmap(Math.max(1, bounds.width())
            , Math.max(1, bounds.height()), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(out_bitmap);
        final Paint drawPaint = new Paint();

        Bitmap borderBitmap = null;
        // A border opacity of 0 skips building the border at all.
        if (borderGradColors.index > 0) //opacity
        {
            //create border bitmap with the border gradient colors
            borderBitmap = createBorderBitmap(text, typeface, textStyle, fontSize, flags
                , align, bounds, baseLine, borderGradColors);
        }

        // Null here means either border opacity 0 or a font size that is not positive.
        if (borderBitmap != null) {
            // Draw border bitmap onto output bitmap
            drawPaint.setAlpha(borderGradColors.index);
            canvas.drawBitmap(borderBitmap, 0, 0, drawPaint);

            // Carve face bitmap out of the border bitmap
            if (255 != faceGradColors.index) {
                drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                drawPaint.setAlpha(255);
                canvas.drawBitmap(faceBitmap, 0, 0, drawPaint);
                // Clearing the xfermode returns the paint to normal SRC_OVER blending for the face
                // drawn below.
                drawPaint.setXfermode(null);
            }
        }

        // Saved before the face is drawn, so this snapshot holds only the border.
        if (borderBitmap != null && outputMultipleVersions) {
            saveBitmap(out_bitmap, text + "_Border");
        }

        // Draw face bitmap onto output bitmap
        if (faceGradColors.index > 0) {
            drawPaint.setAlpha(faceGradColors.index);
            canvas.drawBitmap(faceBitmap, 0, 0, drawPaint);
        }

        if (outputMultipleVersions) {
            saveBitmap(out_bitmap, text);
        }

        return out_bitmap;
    }

    /**
     * Builds a two-colour linear gradient along one of eight directions of the rectangle. col1
     * sits at the start point, and CLAMP extends the end colours beyond it. A gradType outside
     * 0..7 returns null, which setShader treats as no shader.
     */
    public static Shader createGradientShader(float left, float top, float right, float bottom,
        int col1, int col2, int gradType) {
        Shader shader = null;
        if (gradType == 0) { //bottom to top
            shader = new LinearGradient(left, bottom, left, top, col1, col2, Shader.TileMode.CLAMP);
        } else if (gradType == 1) { //top to bottom
            shader = new LinearGradient(left, top, left, bottom, col1, col2, Shader.TileMode.CLAMP);
        } else if (gradType == 2) { //right to left
            shader = new LinearGradient(right, top, left, top, col1, col2, Shader.TileMode.CLAMP);
        } else if (gradType == 3) { //left to right
            shader = new LinearGradient(left, top, right, top, col1, col2, Shader.TileMode.CLAMP);
        } else if (gradType == 4) { //bottom right to top left
            shader = new LinearGradient(right, bottom, left, top, col1, col2, Shader.TileMode.CLAMP);
        } else if (gradType == 5) { //bottom left to top right
            shader = new LinearGradient(left, bottom, right, top, col1, col2, Shader.TileMode.CLAMP);
        } else if (gradType == 6) { //top right to bottom left
            shader = new LinearGradient(right, top, left, bottom, col1, col2, Shader.TileMode.CLAMP);
        } else if (gradType == 7) { //top left to bottom right
            shader = new LinearGradient(left, top, right, bottom, col1, col2, Shader.TileMode.CLAMP);
        }

        return shader;
    }

    //check input shadow angle and return desired offsets by x and y
    public static int[] getShadowOffsets(int shadowDistance, int shadowAngleType) {
        // An unknown type leaves (0,0), meaning no shift. Y grows downward, so "top" uses
        // -distance. Diagonals use the full distance on both axes: distance 10 with type 4 gives
        // (-10,-10), about 14.1 px away.
        int[] offsets = {0, 0};

        switch (shadowAngleType) {
            case 0: //center to top
                offsets[0] = 0;
                offsets[1] = -shadowDistance;
                break;
            case 1: //center to bottom
                offsets[0] = 0;
                offsets[1] = shadowDistance;
                break;
            case 2: //center to left
                offsets[0] = -shadowDistance;
                offsets[1] = 0;
                break;
            case 3: //center to right
                offsets[0] = shadowDistance;
                offsets[1] = 0;
                break;
            case 4: //center to top-left diagonal
                offsets[0] = -shadowDistance;
                offsets[1] = -shadowDistance;
                break;
            case 5: //center to top-right diagonal
                offsets[0] = shadowDistance;
                offsets[1] = -shadowDistance;
                break;
            case 6: //center to bottom-left diagonal
                offsets[0] = -shadowDistance;
                offsets[1] = shadowDistance;
                break;
            case 7: //center to bottom-right diagonal
                offsets[0] = shadowDistance;
                offsets[1] = shadowDistance;
                break;
            default:
        }

        return offsets;
    }

    /**
     * Writes bmp_<name>.png into the Download folder of external storage; any failure, for example
     * missing storage permission, is only logged.
     */
    public static void saveBitmap(Bitmap bitmap, String file_name) {
        FileOutputStream out = null;
        try {
            String path = Environment.getExternalStorageDirectory().toString();
            out = new FileOutputStream(new File(path + "/Download", "bmp_" + file_name + ".png"));

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // PNG is a lossless format, the compression factor (100) is ignored

            out.close();

        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    //bilinear interpolation of one color channel
    public static int bilerp(int c00, int c10, int c01, int c11, double wx, double wy) {
        // Weights each corner by the area opposite it. With wx 0.5, wy 0.25 and corners 0, 200,
        // 100, 255, it gives 0 + 75 + 12.5 + 31.875 = 119.375, which the cast truncates to 119.
        return (int) (c00 * (1.0 - wx) * (1.0 - wy)
            + c10 * wx * (1.0 - wy)
            + c01 * (1.0 - wx) * wy
            + c11 * wx * wy);
    }

    //interpolates the opaque RGB color of one pixel between the four corner colors
    public static int interpolateColor(int[] color, int w, int h, int x, int y) {
        //color[0], color[1] - top line,  color[2], color[3] - bottom
        int c00 = color[0];
        int c10 = color[1];
        int c01 = color[2];
        int c11 = color[3];

        // The weights run from 0 at the first pixel to (w-1)/w at the last, so the right and
        // bottom corner colours are approached but not fully reached; for example, w 4 gives wx 0,
        // 0.25, 0.5 and 0.75.
        double wx = (double) x / (double) w;
        double wy = (double) y / (double) h;

        // Each channel is taken out and interpolated on its own. The alpha of the corner colours
        // is ignored, so every result is opaque.
        int red = bilerp(c00 >> 16 & 0xFF, c10 >> 16 & 0xFF, c01 >> 16 & 0xFF,
            c11 >> 16 & 0xFF, wx, wy);
        int green = bilerp(c00 >> 8 & 0xFF, c10 >> 8 & 0xFF, c01 >> 8 & 0xFF,
            c11 >> 8 & 0xFF, wx, wy);
        int blue = bilerp(c00 & 0xFF, c10 & 0xFF, c01 & 0xFF,
            c11 & 0xFF, wx, wy);

        return Color.argb(0xff, red, green, blue);
    }

    //creates gradient bitmap through pixel by pixel scanning using interpolation of RGB values
    public static Bitmap createGradientBitmap(int w, int h, int[] gradColorsArray) {
        // Each pixel depends only on its own coordinates, so the column-by-column scan order does
        // not change the result.
        Bitmap grBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; ++x) {
            for (int y = 0; y < h; ++y) {
                grBmp.setPixel(x, y, interpolateColor(gradColorsArray, w, h, x, y));
            }
        }

        return grBmp;
    }

    /*
     * Stack blur with premultiplied alpha. Blurs a copy when recycle is true,
     * otherwise the given bitmap in place. Returns null for a radius below 1.
     */
    public static Bitmap fastBlur(Bitmap bmp, int radius, boolean recycle) {
        long timeMark = System.nanoTime();

        debugLog("fastBlur");

        // The copy is made before the radius check, so with recycle true and a radius below 1 the
        // copy is dropped and the input stays unchanged.
        if (recycle) {
            bmp = bmp.copy(bmp.getConfig(), true);
        }

        if (radius < 1) {
            return (null);
        }

        final int w = bmp.getWidth();
        final int h = bmp.getHeight();

        // Every pixel is read into one row-major array. The horizontal pass writes premultiplied
        // channels into the four channel arrays, and the vertical pass writes the final colours
        // back into pix.
        final int[] pix = new int[w * h];
        bmp.getPixels(pix, 0, w, 0, 0, w, h);

        final int wm = w - 1;
        final int hm = h - 1;
        final int wh = w * h;
        // div is the window length in taps; radius 3 gives 7.
        final int div = radius + radius + 1;

        final int aIn[] = new int[wh];
        final int rIn[] = new int[wh];
        final int gIn[] = new int[wh];
        final int bIn[] = new int[wh];
        int aSum, rsum, gsum, bsum;
        int p, yp, yi, yw;

        final int vMin[] = new int[Math.max(w, h)];

        // The triangular weights of a window add up to divSum squared; for radius 3, divSum is 4
        // and the weights 1+2+3+4+3+2+1 total 16. dv turns each weighted sum (at most 255*16) into
        // its average with a table lookup instead of a division per channel and pixel.
        final int divSum = (div + 2) >> 1;
        final int divSumSqr = divSum * divSum;
        final int dv[] = new int[256 * divSumSqr];
        for (int i = 0; i < (256 * divSumSqr); ++i) {
            dv[i] = i / divSumSqr;
        }

        // A ring buffer holding the premultiplied channels of the taps in the current window, one
        // slot per tap; stackpointer marks the centre tap.
        final int[][] stack = new int[div][4];
        int stackpointer;
        int stackstart;
        int[] sir;
        int rbs;
        final int r1 = radius + 1;
        int routsum, goutsum, boutsum, aoutsum;
        int rinsum, ginsum, binsum, ainsum;

        yw = yi = 0;

        for (int y = 0; y < h; ++y) {
            routsum = goutsum = boutsum = aoutsum = 0;
            rsum = gsum = bsum = aSum = 0;
            rinsum = ginsum = binsum = ainsum = 0;

            // Fills the window for one row. Taps to the left of the edge repeat the first pixel,
            // which is what Math.max(i, 0) gives. The sums are split into out (centre and left
            // half) and in (right half), so moving the window only adds or removes one layer of
            // weight.
            for (int i = -radius; i <= radius; ++i) {
                p = pix[yi + Math.min(wm, Math.max(i, 0))];
                sir = stack[i + radius];
                sir[0] = (p & 0x00FF0000) >> 0x10;
                sir[1] = (p & 0x0000FF00) >> 0x08;
                sir[2] = p & 0x000000FF;
                sir[3] = (p & 0xFF000000) >>> 0x18;
                // Premultiplies colour by alpha so transparent pixels add no colour; for example,
                // red 200 at alpha 128 becomes 100.
                sir[0] = sir[0] * sir[3] / 255;
                sir[1] = sir[1] * sir[3] / 255;
                sir[2] = sir[2] * sir[3] / 255;
                rbs = r1 - Math.abs(i);
                rsum += sir[0] * rbs;
                gsum += sir[1] * rbs;
                bsum += sir[2] * rbs;
                aSum += sir[3] * rbs;
                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                    ainsum += sir[3];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                    aoutsum += sir[3];
                }
            }
            stackpointer = radius;

            // For each pixel, stores the averaged value and then moves the window one pixel right.
            // It drops the weight of the outgoing left half, overwrites the oldest slot with the
            // pixel radius+1 to the right (clamped to the last column), and moves one tap from the
            // in sums to the out sums.
            for (int x = 0; x < w; ++x) {
                rIn[yi] = dv[rsum];
                gIn[yi] = dv[gsum];
                bIn[yi] = dv[bsum];
                aIn[yi] = dv[aSum];

                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;
                aSum -= aoutsum;

                stackstart = stackpointer - radius + div;
                sir = stack[stackstart % div];

                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];
                aoutsum -= sir[3];

                // vMin depends only on x, so it is filled on the first row and reused for every
                // later row.
                if (y == 0) {
                    vMin[x] = Math.min(x + radius + 1, wm);
                }
                p = pix[yw + vMin[x]];

                sir[0] = (p & 0x00FF0000) >> 0x10;
                sir[1] = (p & 0x0000FF00) >> 0x08;
                sir[2] = p & 0x000000FF;
                sir[3] = (p & 0xFF000000) >>> 0x18;

                sir[0] = sir[0] * sir[3] / 255;
                sir[1] = sir[1] * sir[3] / 255;
                sir[2] = sir[2] * sir[3] / 255;

                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];
                ainsum += sir[3];

                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;
                aSum += ainsum;

                stackpointer = (stackpointer + 1) % div;
                sir = stack[stackpointer % div];

                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];
                aoutsum += sir[3];

                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];
                ainsum -= sir[3];

                ++yi;
            }
            yw += w;
        }
        // Vertical pass: the same sliding window runs down each column over the premultiplied
        // arrays from the horizontal pass. yp begins radius rows above the image and is clamped to
        // row 0 while it is negative.
        for (int x = 0; x < w; ++x) {
            routsum = goutsum = boutsum = aoutsum = 0;
            rsum = gsum = bsum = aSum = 0;
            rinsum = ginsum = binsum = ainsum = 0;
            yp = -radius * w;
            for (int i = -radius; i <= radius; ++i) {
                yi = Math.max(0, yp) + x;

                sir = stack[i + radius];

                sir[0] = rIn[yi];
                sir[1] = gIn[yi];
                sir[2] = bIn[yi];
                sir[3] = aIn[yi];

                rbs = r1 - Math.abs(i);

                rsum += rIn[yi] * rbs;
                gsum += gIn[yi] * rbs;
                bsum += bIn[yi] * rbs;
                aSum += aIn[yi] * rbs;

                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                    ainsum += sir[3];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                    aoutsum += sir[3];
                }

                // yp stops advancing at row hm, so in images shorter than the window the taps
                // below the last row repeat that row instead of indexing past the array.
                if (i < hm) {
                    yp += w;
                }
            }
            yi = x;
            stackpointer = radius;
            for (int y = 0; y < h; ++y) {
                int alpha = dv[aSum];

                // A fully transparent result becomes 0 rather than dividing by zero. Otherwise the
                // colour is divided back by alpha: premultiplied 100 at alpha 128 gives 199.
                if (alpha > 0) {
                    // Undo the alpha premultiplication
                    final int rBlur = dv[rsum] * 255 / alpha;
                    final int gBlur = dv[gsum] * 255 / alpha;
                    final int bBlur = dv[bsum] * 255 / alpha;

                    final int colorInt = (alpha << 24) | (rBlur << 16) | (gBlur << 8) | bBlur;

                    pix[yi] = colorInt;
                } else {
                    pix[yi] = 0;
                }

                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;
                aSum -= aoutsum;

                stackstart = stackpointer - radius + div;
                sir = stack[stackstart % div];

                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];
                aoutsum -= sir[3];

                if (x == 0) {
                    // vMin now holds row offsets (row number times w), so p indexes the pixel r1
                    // rows below, clamped to the last row.
                    vMin[y] = Math.min(y + r1, hm) * w;
                }
                p = x + vMin[y];

                sir[0] = rIn[p];
                sir[1] = gIn[p];
                sir[2] = bIn[p];
                sir[3] = aIn[p];

                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];
                ainsum += sir[3];

                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;
                aSum += ainsum;

                stackpointer = (stackpointer + 1) % div;
                sir = stack[stackpointer];

                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];
                aoutsum += sir[3];

                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];
                ainsum -= sir[3];

                yi += w;
            }
        }

        // setPixels requires bmp to be mutable. Bitmaps made by Bitmap.createBitmap(width, height,
        // config) and copies made with the mutable flag set are mutable.
        bmp.setPixels(pix, 0, w, 0, 0, w, h);

        timeMark = System.nanoTime() - timeMark;
        debugLog("fastBlur, done with time %d ns", timeMark);

        return (bmp);
    }
}
