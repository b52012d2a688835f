/*
 * Measures and lays out text in pixels with Android StaticLayout. fitTextSize binary-searches a
 * font size by calling measureTextBounds, which wraps the text at a box width and returns a tight
 * box, or null when the text wraps past the line limit. buildTextLayout wraps the text, lays it
 * out again at the tight width for centered or right alignment, and splits each line up to
 * maxLines into per-character boxes held in LineInfo and CharInfo. Both paths get their paint from
 * createPaint, and the static rightPadding widens each line's right edge. TextLayoutResult then
 * returns characters by their running index across lines, using a cached line cursor.
 */
package app.media4;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;

public abstract class TextLayoutUtil {

    /**
     * Mutable static read by both measureTextBounds and buildTextLayout, so changing it affects
     * every later call.
     */
    public static int rightPadding = 1;

    /***
     * Perform binary search to find proper font size for text.
     *
     * @param text        the text to be measured
     * @param heightScale ratio of the border width to the font size
     * @param flags       the typeface style flags
     * @param boxWidth    the width the text is laid out in
     * @param lineLimit   the maximum number of lines, or -1 for no limit
     * @param minSize     the minimum text size in pixel
     * @param maxSize     the maximum text size
     * @param canvasRect  the area the text bounds have to fit into
     * @param target      the size constraint
     * @return the proper text size in pixel
     */
    public static int fitTextSize(
            String text,
            Typeface face,
            float heightScale,
            int flags,
            int boxWidth,
            int lineLimit,
            int minSize,
            int maxSize,
            Rect canvasRect,
            SizeConstraint target) {

        // Sizes from minSize to maxSize - 1 are searched, so maxSize itself is never tried. If
        // minSize >= maxSize the loop does not run and minSize is returned. The unsigned shift
        // keeps the midpoint correct even if lower + upper overflows int.
        int lower = minSize;
        int upper = maxSize - 1;
        int mid = minSize;

        while (lower <= upper) {
            mid = (lower + upper) >>> 1;
            // The stroke width grows with the size being tried, so a larger size also widens the
            // box by its border on every side.
            Rect textRect = measureTextBounds(text, face, mid, Math.round(mid * heightScale), flags, boxWidth, lineLimit);
            int c = 1;
            // null means the text needs more lines than allowed, so it does not fit
            if (textRect != null) {
                // Moving the box to the origin drops the negative left that bearings can produce,
                // so only its size is tested against canvasRect.
                textRect.offsetTo(0, 0);
                if (canvasRect.contains(textRect)) {
                    c = -1;
                }
            }

            // Trace with minSize 10, maxSize 20 and sizes up to 16 fitting: 14 fits (lower 15, mid
            // 10), 17 fails (upper 16, mid 16), 15 fits (lower 16, mid 15), 16 fits (lower 17, mid
            // 16); lower then passes upper and 16 is returned. If no size fits, upper keeps
            // dropping and mid ends at minSize.
            if (c < 0) {
                int fitted = Math.min(lower, maxSize);
                lower = mid + 1;
                mid = fitted;
            } else if (c > 0) {
                upper = mid - 1;
                mid = Math.max(upper, minSize);
            } else {
                return mid;
            }

        }
        return mid;
    }

    public static Rect measureTextBounds(
            String text,
            Typeface face,
            int fontSize,
            int borderWidth,
            int flags,
            int boxWidth,
            int lineLimit) {
        // Null or empty text gives an empty Rect at the origin, not null; null is reserved for
        // text that wraps past lineLimit.
        Rect result = new Rect();
        if (text != null && !text.isEmpty()) {
            TextPaint paint = createPaint(face, fontSize, borderWidth, flags);
            // Wraps at boxWidth with single spacing and font padding included, so getHeight covers
            // the padded height of all lines.
            StaticLayout textLayout = new StaticLayout(text, paint, boxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

            //Here we are limiting the text in lineLimit lines
            if (lineLimit != -1 && textLayout.getLineCount() > lineLimit) {
                // text size lineCount > max count of lines, decrease it.
                return null;
            }

            // left and right start at 0 and only widen, so for non-empty text the box always spans
            // x = 0; top stays 0.
            result.bottom = textLayout.getHeight();
            result.left = 0;
            result.right = 0;
            for (int i = 0; i < textLayout.getLineCount(); ++i) {
                int startIndex = textLayout.getLineStart(i);
                int stopIndex = textLayout.getLineVisibleEnd(i);
                Rect bounds = new Rect();
                paint.getTextBounds(text, startIndex, stopIndex, bounds);
                // Negative insets grow the ink box by borderWidth on each side, matching the
                // stroke that createPaint sets up for a positive border.
                bounds.inset(-borderWidth, -borderWidth);
                // bounds takes care of left and right side bearings so that characters are drawn correctly, but the
                // bounding width should take, in addition, the line left and right bearings into account as well.
                int left = Math.min(bounds.left, (int) textLayout.getLineLeft(i));
                int right = Math.max(bounds.right, (int) textLayout.getLineRight(i) + rightPadding);
                if (result.right < right) {
                    result.right = right;
                }
                if (result.left > left) {
                    result.left = left;
                }
            }
            // left + width() equals right, so this rounds the right edge up to an even coordinate
            // (37 becomes 38, 38 stays 38); because top is 0, the height also becomes even.
            result.right = (result.left + result.width() + 1) & ~0x1;
            result.bottom = (result.top + result.height() + 1) & ~0x1;
        }
        return result;
    }

    /**
     * The first layout wraps at maxWidth and finds the widest line. For centering or right
     * alignment the text is laid out again at that width, and each character's pen position,
     * advance and ink box are then read from the final layout. The paint has no stroke, so
     * strokeWidth only enlarges the character boxes.
     */
    public static TextLayoutResult buildTextLayout(String text,
                                                   Typeface face,
                                                   int fontSize,
                                                   int strokeWidth,
                                                   int flags,
                                                   Paint.Align align,
                                                   int maxWidth,
                                                   int maxLines,
                                                   boolean underlined
    ) {
        ArrayList<LineInfo> lines = new ArrayList<>();
        TextPaint paint = createPaint(face, fontSize, 0, flags);
        paint.setUnderlineText(underlined);

        StaticLayout textLayout = new StaticLayout(text, paint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        int lineCount = textLayout.getLineCount();
        // A maxLines of -1 means no cap; lines past the cap are still laid out but are neither
        // measured nor returned.
        if (maxLines != -1) {
            lineCount = Math.min(lineCount, maxLines);
        }

        Rect bounds = new Rect(0, 0, 0, textLayout.getHeight());
        // Here we compute the widest line
        for (int i = 0; i < lineCount; ++i) {
            int startIndex = textLayout.getLineStart(i);
            int stopIndex = textLayout.getLineVisibleEnd(i);
            Rect lineRect = new Rect();
            paint.getTextBounds(text, startIndex, stopIndex, lineRect);
            // lineRect takes care of left and right side bearings so that characters are drawn correctly, but the
            // bounding width should take, in addition, the line left and right bearings into account as well.
            int left = Math.min(lineRect.left, (int) textLayout.getLineLeft(i));
            int right = Math.max(lineRect.right, (int) textLayout.getLineRight(i) + rightPadding);
            if (bounds.right < right) {
                bounds.right = right;
            }
            if (bounds.left > left) {
                bounds.left = left;
            }
        }

        // When the measured box has no width or height, a zero-sized result with no lines is
        // returned, keeping the measured box as its bounds.
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return new TextLayoutResult(0, 0, bounds, lines);
        }

        StaticLayout finalTextLayout;
        // ALIGN_CENTER and ALIGN_OPPOSITE position each line within a layout exactly as wide as
        // the widest line; LEFT and any other value reuse the first layout.
        switch (align) {
            case CENTER:
                finalTextLayout = new StaticLayout(text, paint, bounds.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
                break;

            case RIGHT:
                finalTextLayout = new StaticLayout(text, paint, bounds.width(), Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, true);
                break;
            case LEFT:
            default:
                finalTextLayout = textLayout;
                break;
        }

        CharSequence buf = finalTextLayout.getText();
        // The count is taken again from the final layout, which may differ from the first one;
        // both counts are passed to logDebug.
        if (maxLines != -1) {
            lineCount = Math.min(finalTextLayout.getLineCount(), maxLines);
        } else {
            lineCount = finalTextLayout.getLineCount();
        }
        logDebug("line count: normal layout %d, aligned layout %d", textLayout.getLineCount(), finalTextLayout.getLineCount());

        // reset bounds
        bounds.left = 0;
        bounds.right = 0;
        bounds.top = 0;
        bounds.bottom = finalTextLayout.getHeight();

        // Now finalTextLayout should be the final layout of the text with the correct offset
        for (int i = 0; i < lineCount; ++i) {
            int startIndex = finalTextLayout.getLineStart(i);
            // Line edges are rounded to whole pixels and the right edge gets rightPadding; the
            // line box starts from these and grows to hold each character's ink.
            int left = Math.round(finalTextLayout.getLineLeft(i));
            int right = Math.round(finalTextLayout.getLineRight(i) + rightPadding);
            int top = finalTextLayout.getLineTop(i);
            int bottom = finalTextLayout.getLineBottom(i);
            int baseline = finalTextLayout.getLineBaseline(i);
            int endIndex = finalTextLayout.getLineVisibleEnd(i);
            int lineLength = endIndex - startIndex;
            Rect lineBounds = new Rect(left, top, right, bottom);

            LineInfo lineInfo = null;
            if (lineLength > 0) {
                int lineHeight = bottom - top;
                // offset is the pen x of the next character: it starts at the line's left and
                // moves by each rounded advance.
                int offset = left;
                ArrayList<CharInfo> chars = new ArrayList<>();
                // Now build the char list
                for (int j = startIndex; j < endIndex; ) {
                    char highSurrogate = buf.charAt(j);
                    char[] chs;
                    int charLength;

                    // A char from 0xD800 to 0xDBFF inclusive takes the next char along, so the
                    // pair becomes one CharInfo of two chars and j advances by 2.
                    if (highSurrogate >= 0xD800 && highSurrogate <= 0xDBFF) {
                        // handle surrogate pair
                        char lowSurrogate = buf.charAt(j + 1);
                        chs = new char[]{highSurrogate, lowSurrogate};
                        charLength = 2;
                    } else {
                        chs = new char[]{highSurrogate};
                        charLength = 1;
                    }

                    Rect charBounds = new Rect();

                    String t = buf.toString();
                    // getTextBounds measures this character alone, relative to a pen at x 0 on
                    // baseline 0. The box is grown by strokeWidth on each side, then shifted to
                    // the pen x and the line's baseline so it is in layout coordinates.
                    paint.getTextBounds(t, j, j + charLength, charBounds);
                    charBounds.inset(-strokeWidth, -strokeWidth);

                    // We need to do a relative Bounds
                    charBounds.offset(offset, baseline);
                    // Each advance is measured for this character alone and rounded, and offset
                    // adds up these rounded values, so a character's x can differ from where the
                    // layout itself places it.
                    int charAdvance = Math.round(paint.measureText(buf, j, j + charLength));
                    lineBounds.left = Math.min(charBounds.left, lineBounds.left);
                    lineBounds.right = Math.max(charBounds.right, lineBounds.right);

                    CharInfo charInfo = new CharInfo(
                            offset, top,
                            charAdvance,
                            lineHeight,
                            baseline,
                            charBounds,
                            j,
                            chs
                    );
                    chars.add(charInfo);
                    offset += charAdvance;
                    j += charLength;
                }
                // width is offset - left, the total of rounded advances, which can differ from the
                // ink box held in lineBounds.
                lineInfo = new LineInfo(
                        left, top, offset - left, lineHeight,
                        lineBounds,
                        baseline,
                        startIndex, endIndex,
                        chars
                );
            } else {
                // A line with no visible characters, such as a blank line, keeps its rounded
                // layout box and an empty char list, so it adds nothing to the running character
                // index.
                lineInfo = new LineInfo(
                        lineBounds.left, lineBounds.top, lineBounds.width(), lineBounds.height(),
                        lineBounds,
                        baseline, startIndex, endIndex,
                        new ArrayList<>()
                );
            }

            lines.add(lineInfo);
            bounds.left = Math.min(bounds.left, lineBounds.left);
            bounds.right = Math.max(bounds.right, lineBounds.right);
        }

        // The right edge and the bottom are rounded up to even values as in measureTextBounds; the
        // returned height is still the layout's own height, not this rounded bottom.
        bounds.right = (bounds.left + bounds.width() + 1) & ~0x1;
        bounds.bottom = (bounds.top + bounds.height() + 1) & ~0x1;

        return new TextLayoutResult(
                bounds.width(), finalTextLayout.getHeight(),
                bounds, lines
        );
    }

    /**
     * The typeface style is derived from flags. A positive borderWidth switches the paint to a
     * round-joined stroke of that width, so only outlines are drawn; with 0 the paint stays in
     * fill style.
     */
    public static TextPaint createPaint(Typeface face, int fontSize, int borderWidth, int flags) {
        Typeface textFace = Typeface.create(face, flags);
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(fontSize);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(textFace);
        if (borderWidth > 0) {
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeJoin(Paint.Join.ROUND);
            textPaint.setStrokeMiter(borderWidth);
            textPaint.setStrokeWidth(borderWidth);
        }
        // Fake bold is applied in addition to the derived typeface whenever the bold bit is set.
        if ((flags & Typeface.BOLD) == Typeface.BOLD) {
            textPaint.setFakeBoldText(true);
        }
        return textPaint;
    }

    public static void logDebug(String fmt, Object... args) {
        // no-op
    }

    public static abstract class SizeConstraint {
    }

    /**
     * One character or surrogate pair in layout coordinates: left is the pen x, top and height are
     * those of its line, bounds is its ink box grown by the stroke width, and startIndex is its
     * position in the laid-out text.
     */
    public static class CharInfo {
        public final int left, top, advance, height;
        public final Rect bounds;
        public final int baseline;
        public final int startIndex;
        public final char[] chars;

        public CharInfo(int left,
                        int top,
                        int advance,
                        int height,
                        int baseline,
                        Rect bounds,
                        int startIndex,
                        char[] chars) {
            this.left = left;
            this.top = top;
            this.advance = advance;
            this.height = height;
            this.bounds = bounds;
            this.baseline = baseline;
            this.startIndex = startIndex;
            this.chars = chars;
        }

    }

    /**
     * One laid-out line: textStart and textEnd bound its visible characters in the text, bounds is
     * the line box grown to cover all character ink, and chars lists the characters in order.
     */
    public static class LineInfo {
        public final int left, top, width, height;
        public final Rect bounds;
        public final int baseline;
        public final int textStart, textEnd;
        public final ArrayList<CharInfo> chars;

        public LineInfo(int left, int top, int width, int height,
                        Rect bounds,
                        int baseline,
                        int textStart, int textEnd,
                        ArrayList<CharInfo> chars) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.bounds = bounds;
            this.baseline = baseline;
            this.textStart = textStart;
            this.textEnd = textEnd;
            this.chars = chars;
        }
    }

    /**
     * Holds all lines and a cursor (currentLine, lineCharStart, lineCharCount) that getCharInfo
     * moves, so reading characters in order scans each line only once.
     */
    public static class TextLayoutResult {
        public final int width, height;
        public final Rect bounds;
        public final ArrayList<LineInfo> lines;

        public int currentLine = 0;
        public int lineCharStart = 0;
        public int lineCharCount = 0;
        public int charCount = 0;

        public TextLayoutResult(int width, int height, Rect bounds, ArrayList<LineInfo> lines) {
            this.width = width;
            this.height = height;
            this.bounds = bounds;
            this.lines = lines;
            computeCounts();
        }

        public synchronized int getCharCount() {
            return charCount;
        }

        // Looks up a char by its index in the whole text, starting from the line found last time
        public CharInfo getCharInfo(int index) {
            synchronized (this) {
                if (lines == null || lines.size() == 0) {
                    throw new IndexOutOfBoundsException();
                }

                LineInfo lineInfo = lines.get(currentLine);
                if (index >= lineCharStart && index < lineCharStart + lineCharCount) {
                    return lineInfo.chars.get(index - lineCharStart);
                } else if (index < lineCharStart) {
                    int s = lineCharStart;
                    for (int i = currentLine - 1; i >= 0; --i) {
                        LineInfo li = lines.get(i);
                        if (li == null) {
                            continue;
                        }
                        // Going backward, s is lowered by each earlier line's size, so it stays
                        // equal to that line's first index.
                        s -= li.chars.size();
                        int e = s + li.chars.size();
                        if (index >= s && index < e) {
                            lineCharStart = s;
                            lineCharCount = e - s;
                            currentLine = i;
                            return li.chars.get(index - s);
                        }
                    }
                } else if (index >= lineCharStart + lineCharCount) {
                    int s = lineCharStart + lineCharCount;
                    for (int i = currentLine + 1; i < lines.size(); ++i) {
                        LineInfo li = lines.get(i);
                        if (li == null) {
                            continue;
                        }
                        int e = s + li.chars.size();
                        if (index >= s && index < e) {
                            lineCharStart = s;
                            lineCharCount = e - s;
                            currentLine = i;
                            return li.chars.get(index - s);
                        }
                        s = e;
                    }
                }
            }
            // null comes back for an index below 0, or at or past the total char count.
            return null;
        }

        public final void computeCounts() {
            charCount = 0;
            if (lines != null) {
                for (LineInfo li : lines) {
                    if (li.chars == null)
                        continue;
                    charCount += li.chars.size();
                }
            }
            currentLine = 0;
            lineCharStart = 0;
            lineCharCount = 0;
            if (lines == null || lines.size() <= 0)
                return;
            LineInfo li = lines.get(0);
            if (li == null || li.chars == null)
                return;
            lineCharCount = li.chars.size();
        }
    }

}
