/*
 * Copies keyframes and flags from a timeline clip model onto a rendering effect's parameters, and
 * title clip settings onto a MediaTitle. applyPiPClip is the entry point for picture-in-picture
 * clips: it adds a source aspect ratio parameter, hands the clip's effect list to applyPiPEffects,
 * then adds a horizontal flip flag. applyPiPEffects fills four keyframe lists on the effect,
 * reusing a list already registered under the same uniform name or creating and registering one.
 * applyTitleClip only calls setters on the given MediaTitle, so later calls can override earlier
 * ones.
 */
package app.layer;

import cesar.params.BooleanParameter;
import cesar.params.FloatParam;
import cesar.params.Keyframe;
import cesar.params.KeyframeListParam;
import cesar.params.Param;

import app.media.timeline.BlendingCut;
import app.media.timeline.MediaTitle;

import com.renvivel.ycvbeauty.movie.gson.PiPEffect;
import com.renvivel.ycvbeauty.movie.gson.TimelinePiPClip;
import com.renvivel.ycvbeauty.movie.gson.TimelineTitleClip;
import com.renvivel.ycvbeauty.movie.gson.TimelineUnit;

import java.util.List;

/**
 * Copies timeline clip settings onto effect parameters and titles.
 */
public abstract class EffectMapper {

    /**
     * Returns without touching the effect when the list is null or empty, so no keyframe lists are
     * created then. Each of the four passes walks the whole list and keeps only entries whose
     * matching validity check passes, so one entry can feed some lists and not others. Keyframes
     * are appended to any list already on the effect, so calling this twice with the same input
     * adds each keyframe twice.
     */
    public static void applyPiPEffects(TimelinePiPClip clip, cesar.params.Effect effect, List<PiPEffect> effectList) {
        if (effectList == null || effectList.isEmpty()) return;

        // Position keyframes
        KeyframeListParam posParam = (KeyframeListParam) effect.getParameter("positionList");
        // Look up by uniform name first so keyframes join a list already on the effect instead of
        // a second parameter with the same name.
        if (posParam == null) {
            posParam = new KeyframeListParam();
            posParam.setUniformName("positionList");
            effect.addParameter(posParam);
        }
        // Each position keyframe carries progress, x and y as floats.
        for (PiPEffect pe : effectList) {
            if (pe.isValidPosition()) {
                posParam.addKeyframe(new Keyframe(
                        pe.getKeyFrameProgress().floatValue(),
                        pe.getPositionX().floatValue(),
                        pe.getPositionY().floatValue()));
            }
        }

        // Scale keyframes
        KeyframeListParam scaleParam = (KeyframeListParam) effect.getParameter("scaleList");
        if (scaleParam == null) {
            scaleParam = new KeyframeListParam();
            scaleParam.setUniformName("scaleList");
            effect.addParameter(scaleParam);
        }
        // Scale keyframes pair progress with width and height.
        for (PiPEffect pe : effectList) {
            if (pe.isValidScale()) {
                scaleParam.addKeyframe(new Keyframe(
                        pe.getKeyFrameProgress().floatValue(),
                        pe.getScaleWidth().floatValue(),
                        pe.getScaleHeight().floatValue()));
            }
        }

        // Opacity keyframes
        KeyframeListParam opacityParam = (KeyframeListParam) effect.getParameter("opacityList");
        if (opacityParam == null) {
            opacityParam = new KeyframeListParam();
            opacityParam.setUniformName("opacityList");
            effect.addParameter(opacityParam);
        }
        // The clip-level opacity scales each keyframe, so 0.5 on an entry and 0.8 on the clip give
        // 0.4.
        for (PiPEffect pe : effectList) {
            if (pe.isValidOpacity()) {
                opacityParam.addKeyframe(new Keyframe(
                        pe.getKeyFrameProgress().floatValue(),
                        pe.getOpacity().floatValue() * clip.getOpacity()));
            }
        }

        // Rotate keyframes
        KeyframeListParam rotateParam = (KeyframeListParam) effect.getParameter("rotateList");
        if (rotateParam == null) {
            rotateParam = new KeyframeListParam();
            rotateParam.setUniformName("rotateList");
            effect.addParameter(rotateParam);
        }
        // The rotation is truncated to an integer before its sign is flipped, so 30.7 becomes -30.
        for (PiPEffect pe : effectList) {
            if (pe.isValidRotate()) {
                rotateParam.addKeyframe(new Keyframe(
                        pe.getKeyFrameProgress().floatValue(),
                        -pe.getRotate().intValue()));
            }
        }
    }

    /**
     * The aspect ratio parameter defaults to 1.0 and is only computed for image or video clips
     * that are not stickers. For orientation 90 or 270 the width and height swap before dividing,
     * so a 1920 by 1080 clip rotated by 90 gives 1080 / 1920 = 0.5625.
     */
    public static void applyPiPClip(TimelinePiPClip clip, cesar.params.Effect effect, BlendingCut blendingCut, TimelineUnit unit)
    {
        FloatParam sourceAspectRatioParam = new FloatParam(1.0f, 0.0f, 0.0f);
        if ((clip.isImage() || clip.isVideo()) && !clip.isSticker()) {
            float w = (clip.getOrientation() == 90 || clip.getOrientation() == 270) ?
                    (float)clip.getHeight() : (float)clip.getWidth();
            float h = (clip.getOrientation() == 90 || clip.getOrientation() == 270) ?
                    (float)clip.getWidth() : (float)clip.getHeight();
            sourceAspectRatioParam.setValue(w /h);
        }
        sourceAspectRatioParam.setUniformName("sourceAspectRatio");
        effect.addParameter(sourceAspectRatioParam);

        // Keyframes come from the clip's own effect list, so the clip opacity used there belongs
        // to the same clip.
        applyPiPEffects(clip, effect, clip.getPiPEffectList());

        Param flipHorizontalParam = new BooleanParameter(clip.getFlipHorizontal());
        flipHorizontalParam.setUniformName("flipHorizontal");
        effect.addParameter(flipHorizontalParam);
    }

    /**
     * Text and font go first because the font size is set relative to the canvas size. The border
     * is handled in two steps whose order matters. A nonzero border width sets the border
     * attributes and opacity. Then, if the border is disabled, the width is forced to 0, so a
     * disabled border always ends with zero width whatever width the clip holds.
     */
    public static void applyTitleClip(TimelineTitleClip clip, MediaTitle mediaTitle, int canvasWidth, int canvasHeight) {
        mediaTitle.setTitle(clip.getText());
        mediaTitle.setFontAndSize(clip.getFontName(), clip.getFontSize(), canvasWidth, canvasHeight);

        // Caption style - map to MediaTitle flags
        mediaTitle.setBorderEnabled(clip.getBorderEnabled());
        mediaTitle.setFaceEnabled(clip.getFaceEnabled());
        mediaTitle.setShadowEnabled(clip.getShadowEnabled());
        mediaTitle.setShadowFilled(clip.getShadowFilled());
        mediaTitle.setShadowOpacity(clip.getShadowOpacity());

        // Border attrs
        if (clip.getBorderWidth() != 0.0f) {
            mediaTitle.setBorderAttrs(
                    clip.getBorderWidth(),
                    clip.getBorderColor(),
                    clip.getBorderColor(), 1, 0);
            mediaTitle.setBorderOpacity(clip.getBorderOpacity());
        }
        if (!clip.getBorderEnabled()) {
            mediaTitle.setBorderAttrs(0f, clip.getBorderColor(), clip.getBorderColor(), 1, 0);
        }

        // Shadow attrs
        if (clip.getShadowEnabled()) {
            // Shadow attributes are only sent when the shadow is enabled, so a disabled shadow
            // keeps whatever attributes the MediaTitle already had. The blur radius is rounded to
            // a whole number.
            mediaTitle.setShadowAttrs(
                    clip.getShadowColor(),
                    clip.getShadowDistance(), 7,
                    Math.round(clip.getShadowBlurRadius()),
                    clip.getShadowFilled());
        }

        // Font colors and style
        mediaTitle.setFontColorsAndStyle(
                clip.getFontColor(), clip.getFontColor(), 1, 0,
                clip.getTypeface(), clip.getFontStyle());

        // Text alignment
        mediaTitle.setTextAlignment(clip.getTextAlignment());

        // Opacity
        mediaTitle.setOpacity(clip.getOpacity());
        // A disabled face ends with face opacity 0 instead of the clip's stored value.
        if (clip.getFaceEnabled()) {
            mediaTitle.setFaceOpacity(clip.getFaceOpacity());
        } else {
            mediaTitle.setFaceOpacity(0f);
        }

        // Coordinates
        TimelineTitleClip.Coordinate coord = clip.getCoordinates();
        // Without coordinates the MediaTitle keeps its current layout.
        if (coord != null) {
            mediaTitle.setLayoutAttrs(
                    coord.x, coord.y, coord.width, coord.height,
                    coord.horizontalAlign, coord.verticalAlign,
                    coord.rotateAngle);
        }

        mediaTitle.setBackgroundAttrs(
                clip.getBackgroundMode(), clip.getBackgroundColor(), clip.getBackgroundRadius());

        mediaTitle.setWrapText(clip.getUnderLine());
        mediaTitle.setIndent(clip.getIndent());
    }
}
