/*
 * Builds tables that turn an enum constant's ordinal into a small case number, so switch
 * statements elsewhere can branch on an int. Each table is sized to its enum's full values()
 * length and filled once in the static initializer. Constants that are not listed keep Java's
 * default 0, which matches no case label. Three tables split EffectType into makeup, adjustment
 * and face-art groups, and one is keyed by ColorType.
 */
package com.renvivel.ycvbeauty.effect;

import app.makeup.feature.EffectType;

import com.renvivel.ycvbeauty.effect.color.ColorType;

/** Ordinal-to-case tables used by switch statements over effect enums. */
public final class EnumSwitchMaps {
  /**
   * Created in its declaration, which runs before the static block in textual order, so the block
   * can fill it directly; the other three tables are blank finals that the block must assign.
   */
  public static final int[] MAKEUP_EFFECT_TYPE = new int[EffectType.values().length];
  public static final int[] ADJUST_EFFECT_TYPE;
  public static final int[] COLOR_TYPE;
  public static final int[] FACE_ART_EFFECT_TYPE;

  static {
    // Numbering starts at 1 so that 0 stays the "not in this group" value; for example BRIGHTNESS
    // maps to 0 here and to 1 in ADJUST_EFFECT_TYPE.
    MAKEUP_EFFECT_TYPE[EffectType.LIP_STICK.ordinal()] = 1;
    MAKEUP_EFFECT_TYPE[EffectType.SKIN_TONER.ordinal()] = 2;
    MAKEUP_EFFECT_TYPE[EffectType.HAIR_DYE.ordinal()] = 3;
    MAKEUP_EFFECT_TYPE[EffectType.EYE_LINES.ordinal()] = 4;
    MAKEUP_EFFECT_TYPE[EffectType.EYE_LASHES.ordinal()] = 5;
    MAKEUP_EFFECT_TYPE[EffectType.BLUSH.ordinal()] = 6;
    MAKEUP_EFFECT_TYPE[EffectType.FACE_ART.ordinal()] = 7;
    MAKEUP_EFFECT_TYPE[EffectType.FACE_ART_LAYER_2.ordinal()] = 8;
    MAKEUP_EFFECT_TYPE[EffectType.EYE_SHADOW.ordinal()] = 9;
    MAKEUP_EFFECT_TYPE[EffectType.FACE_CONTOUR.ordinal()] = 10;
    MAKEUP_EFFECT_TYPE[EffectType.EYE_WEAR.ordinal()] = 11;
    MAKEUP_EFFECT_TYPE[EffectType.HAIR_BAND.ordinal()] = 12;
    MAKEUP_EFFECT_TYPE[EffectType.BACKGROUND.ordinal()] = 13;
    MAKEUP_EFFECT_TYPE[EffectType.ANIMATION.ordinal()] = 14;
    MAKEUP_EFFECT_TYPE[EffectType.EYE_BROW.ordinal()] = 15;
    MAKEUP_EFFECT_TYPE[EffectType.EYE_CONTACT.ordinal()] = 16;
    MAKEUP_EFFECT_TYPE[EffectType.SKIN_SMOOTHER.ordinal()] = 17;
    MAKEUP_EFFECT_TYPE[EffectType.TEETH_WHITENER.ordinal()] = 18;
    MAKEUP_EFFECT_TYPE[EffectType.COLOR_EFFECT.ordinal()] = 19;
    ADJUST_EFFECT_TYPE = new int[EffectType.values().length];
    ADJUST_EFFECT_TYPE[EffectType.BRIGHTNESS.ordinal()] = 1;
    ADJUST_EFFECT_TYPE[EffectType.CONTRAST.ordinal()] = 2;
    ADJUST_EFFECT_TYPE[EffectType.EXPOSURE.ordinal()] = 3;
    ADJUST_EFFECT_TYPE[EffectType.SATURATION.ordinal()] = 4;
    ADJUST_EFFECT_TYPE[EffectType.SHARPEN.ordinal()] = 5;
    ADJUST_EFFECT_TYPE[EffectType.HIGHLIGHTS.ordinal()] = 6;
    ADJUST_EFFECT_TYPE[EffectType.SHADOWS.ordinal()] = 7;
    ADJUST_EFFECT_TYPE[EffectType.LIGHT.ordinal()] = 8;
    ADJUST_EFFECT_TYPE[EffectType.DARK.ordinal()] = 9;
    ADJUST_EFFECT_TYPE[EffectType.TEMPERATURE.ordinal()] = 10;
    ADJUST_EFFECT_TYPE[EffectType.TINT.ordinal()] = 11;
    COLOR_TYPE = new int[ColorType.values().length];
    COLOR_TYPE[ColorType.PERFECT_TWO_COLOR_PIGMENT.ordinal()] = 1;
    COLOR_TYPE[ColorType.MULTI_COLOR.ordinal()] = 2;
    FACE_ART_EFFECT_TYPE = new int[EffectType.values().length];
    // FACE_ART and FACE_ART_LAYER_2 are 7 and 8 in the makeup table, but this table numbers them 1
    // and 2.
    FACE_ART_EFFECT_TYPE[EffectType.FACE_ART.ordinal()] = 1;
    FACE_ART_EFFECT_TYPE[EffectType.FACE_ART_LAYER_2.ordinal()] = 2;
  }
}
