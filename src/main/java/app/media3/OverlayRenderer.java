/*
 * Positions the quads of a title layer for one frame. An optional background box comes first;
 * then, unless the layer has a text bitmap, shadow glyphs if enabled and the glyphs themselves,
 * each over up to two paths. Every quad gets a 4x4 matrix from computeTransform and an alpha on
 * the textColor parameter with the same index as its slot. The slot order is background, shadows
 * on path 0, shadows on path 1, glyphs on path 0, glyphs on path 1.
 */
package app.media3;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.Matrix;

import app.media.timeline.MediaTitle;
import app.media4.TextBitmaps;
import cesar.params.ColorParameter;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.QuadRenderer;

public class OverlayRenderer implements FrameCallback {
    public final MediaTitle layer;
    public final boolean drawShadow;

    public OverlayRenderer(MediaTitle layer, boolean drawShadow) {this.layer = layer;
        this.drawShadow = drawShadow;}

    /**
     * Matrices post-multiply, so vertices take these steps in reverse: scale to element size,
     * scale by bounds[2] and bounds[3] about (-boundsWidth, boundsHeight), rotate by bounds[4],
     * move to the element centre, rotate by angle about the layer point, shift by translate, and
     * divide x by the aspect ratio. Indices 0, 1, 6 and 7 of bounds are read as left, top and
     * reference width and height.
     */
    public static float[] computeTransform(int targetWidth, int targetHeight,
                                            float[] bounds, int textWidth, int textHeight,
                                            float translateX, float translateY, float angle) {
        float[] transform = new float[16];
        Matrix.setIdentityM(transform, 0);

        // Target pixels per reference unit: a target width of 1920 against bounds[6] of 960 gives
        // scaleX 2.
        float scaleX = targetWidth / bounds[6];
        float scaleY = targetHeight / bounds[7];
        float viewLeft = bounds[0];
        float viewTop = bounds[1];

        // Half extents in height-normalized units: a 200 px element at scaleX 1 on a 1080 px tall
        // target gives about 0.185.
        float boundsWidth = textWidth * 1f / targetHeight * scaleX;
        float boundsHeight = textHeight * 1f / targetHeight * scaleY;
        float rotateAngle = -bounds[4];
        // The outermost step divides x by width/height, so the inner steps work where height spans
        // 2 and width spans 2*width/height; for 1920x1080 x is multiplied by 0.5625.
        Matrix.scaleM(transform, 0, targetHeight / (float) targetWidth, 1, 1);
        Matrix.translateM(transform, 0, translateX, translateY, 0);
        Matrix.rotateM(transform, 0, angle, 0, 0, 1);
        // Starts at the left edge, -width/height, and the top edge, 1, then adds the scaled centre
        // of the element. It subtracts the translate already applied, so the element lands at its
        // own centre, rotated about the layer point.
        Matrix.translateM(transform, 0,
                (float) (-1 * targetWidth / (float) targetHeight + (viewLeft + textWidth / 2f) * scaleX * 2 / (float) targetHeight - translateX),
                (float) (1 - (viewTop + textHeight / 2f) * scaleY * 2 / (float) targetHeight - translateY),
                0);
        Matrix.rotateM(transform, 0, rotateAngle, 0, 0, 1);
        Matrix.translateM(transform, 0, -boundsWidth, +boundsHeight, 0);
        Matrix.scaleM(transform, 0, bounds[2], bounds[3], 1);
        Matrix.translateM(transform, 0, boundsWidth, -boundsHeight, 0);
        Matrix.scaleM(
                transform, 0,
                (float) boundsWidth,
                (float) boundsHeight,
                1.0f);
        return transform;
    }

    @Override
    public void onFrame(int width, int height, GLRenderObj renderObj, float time) {
        // The layer centre maps from 0..1 into the aspect-corrected space: centerX 0.75 on
        // 1920x1080 gives 0.5 * 1.778, about 0.889, and centerY 0.25 gives z 0.5 because y grows
        // upward.
        float x = (2 * layer.getCenterX() - 1) * width / height;
        float z = 1 - (2 * layer.getCenterY());
        // The angle is negated, so the GL rotation about z turns the other way from the layer's
        // stored angle.
        float theta = -layer.getRotateAngle();

        int textureIndex = 0;
        if (layer.hasBackground()) {
            Rect bbox = layer.getBoundingRect();
            QuadRenderer shape = renderObj.getShapeModifier().shapeAt(textureIndex);
            float[] bounds = layer.getBoundsArray(time);
            float[] transform = computeTransform(width, height, bounds,
                    bbox.width(), bbox.height(), x, z, theta);
            shape.applyTransform(transform);

            // The background always uses textColor0, which matches its slot because textureIndex
            // is still 0 here.
            ColorParameter colorParam = (ColorParameter) renderObj.getEffect().getParameter("textColor" + 0);
            // With a text bitmap the box alpha bounds[5] is also multiplied by the layer opacity;
            // otherwise bounds[5] is used as is.
            if (layer.hasTextBitmap()) colorParam.setAlpha((int) (bounds[5] * layer.getOpacity()));
            else colorParam.setAlpha((int) bounds[5]);
            ++textureIndex;
        }

        // Layers with a text bitmap stop after the background, so no glyph slots are positioned
        // for them.
        if (layer.hasTextBitmap()) return;

        if (this.drawShadow) {
            for (int i = 0; i < layer.getGlyphCount(); ++i) {
                float[] point_t = layer.getPointOnPath(0, i, time);
                TextBitmaps.ShadowBitmap boundingBox = layer.getShadowInfo(i);
                // Shadow glyphs reuse the path point shifted by that glyph's shadow offset before
                // the matrix is built.
                point_t[0] += (float) boundingBox.offsetX;
                point_t[1] += (float) boundingBox.offsetY;
                QuadRenderer shape = renderObj.getShapeModifier().shapeAt(textureIndex);

                boolean useShadow = true;
                Bitmap bmp = layer.getBitmap(i, useShadow);
                int glyphWidth = bmp.getWidth();
                int glyphHeight = bmp.getHeight();
                float[] transform = computeTransform(width, height, point_t,
                        glyphWidth, glyphHeight, x, z, theta);
                shape.applyTransform(transform);

                ColorParameter colorParam = (ColorParameter) renderObj.getEffect().getParameter("textColor" + textureIndex);
                // Alpha comes from index 5 of the path point, truncated to an int.
                colorParam.setAlpha((int) point_t[5]);
                ++textureIndex;
            }
            // Path 1 is processed only when the layer has more than one path, for shadows here and
            // for glyphs below.
            if (layer.getMaxPathLength() > 1) {
                for (int i = 0; i < layer.getGlyphCount(); ++i) {
                    float[] point_t = layer.getPointOnPath(1, i, time);
                    TextBitmaps.ShadowBitmap boundingBox = layer.getShadowInfo(i);
                    point_t[0] += (float) boundingBox.offsetX;
                    point_t[1] += (float) boundingBox.offsetY;
                    QuadRenderer shape = renderObj.getShapeModifier().shapeAt(textureIndex);

                    boolean useShadow = true;
                    Bitmap bmp = layer.getBitmap(i, useShadow);
                    int glyphWidth = bmp.getWidth();
                    int glyphHeight = bmp.getHeight();
                    float[] transform = computeTransform(width, height, point_t,
                            glyphWidth, glyphHeight, x, z, theta);
                    shape.applyTransform(transform);

                    ColorParameter colorParam = (ColorParameter) renderObj.getEffect().getParameter("textColor" + textureIndex);
                    colorParam.setAlpha((int) point_t[5]);
                    ++textureIndex;
                }
            }
        }

        // The main glyphs use the plain bitmaps and unshifted points, in the slots after every
        // shadow slot.
        for (int i = 0; i < layer.getGlyphCount(); ++i) {

            float[] point_t = layer.getPointOnPath(0, i, time);
            QuadRenderer shape = renderObj.getShapeModifier().shapeAt(textureIndex);

            boolean useShadow = false;
            Bitmap bmp = layer.getBitmap(i, useShadow);
            int glyphWidth = bmp.getWidth();
            int glyphHeight = bmp.getHeight();
            float[] transform = computeTransform(width, height, point_t,
                    glyphWidth, glyphHeight, x, z, theta);
            shape.applyTransform(transform);

            ColorParameter colorParam = (ColorParameter) renderObj.getEffect().getParameter("textColor" + textureIndex);
            colorParam.setAlpha((int) point_t[5]);
            ++textureIndex;
        }
        if (layer.getMaxPathLength() > 1) {
            for (int i = 0; i < layer.getGlyphCount(); ++i) {
                float[] point_t = layer.getPointOnPath(1, i, time);
                QuadRenderer shape = renderObj.getShapeModifier().shapeAt(textureIndex);

                boolean useShadow = false;
                Bitmap bmp = layer.getBitmap(i, useShadow);
                int glyphWidth = bmp.getWidth();
                int glyphHeight = bmp.getHeight();
                float[] transform = computeTransform(width, height, point_t,
                        glyphWidth, glyphHeight, x, z, theta);
                shape.applyTransform(transform);

                ColorParameter colorParam = (ColorParameter) renderObj.getEffect().getParameter("textColor" + textureIndex);
                colorParam.setAlpha((int) point_t[5]);
                ++textureIndex;
            }
        }
    }
}
