package particle;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Class that is used to store and evaluate keyframes. A key frame is a floating point
 * value between 0 and 1 inclusive. Animations are built from a sequence of key frames.
 * This class can be used with different fundamental value types (int, float, long
 * and Color).
 */
public class Keyframes {
    /**
     * List of keyframes that make up the sequence.
     */
    public ArrayList keyframes;

    /**
     * If true, the animation loops.
     */
    public boolean looping;

    /**
     * The evaluator that is used to evaluate a sequence.
     */
    public TypeEvaluator evaluator;

    /**
     * Type of the value being evaluated.
     */
    public enum ValueType {
        Int,
        Float,
        Long,
        Color;
        public static ValueType[] all() { return new ValueType[] {
                Int, Float, Long, Color
        }; }
    }

    /**
     * Creates a new keyframe or key value collection.
     * @param looping    If true, the sequence loops.
     * @param evaluator  The evaluator used to evaluate keyframes.
     */
    public Keyframes(boolean looping, TypeEvaluator evaluator) {
        this.looping = looping;
        this.evaluator = evaluator;
        keyframes = new ArrayList();
    }

    /**
     * Keyframe or key value class.
     */
    public static class Keyframe {
        public float fraction;
        public Object value;

        public Keyframe() {
            fraction = 0;
        }
    }

    /**
     * Interface to evaluate keyframe values.
     */
    public interface TypeEvaluator {
        /**
         * Receives t in 0..1 between two neighbouring keyframe values. The casts in each evaluator
         * require values of the matching boxed type, with Integer for Color.
         */
        Object interpolate(float fraction, Object firstValue, Object lastValue);
    }

    /**
     * The factory for creating keyframe collections supporting the default value types.
     * @param valueType The value type to evaluate.
     * @return  The keyframes or null if the type is not supported.
     */
    public static Keyframes forType(ValueType valueType) {
        // Every collection made here loops. All four value types are handled, so null comes back
        // only for a null valueType.
        Keyframes result = null;
        if (ValueType.Int == valueType) {
            result = new Keyframes(true, new Keyframes.TypeEvaluator() {
                @Override
                public Object interpolate(float fraction, Object firstValue, Object lastValue) {
                    return lerp(fraction, (Integer)firstValue, (Integer)lastValue);
                }

                public Integer lerp(float fraction, Integer v0, Integer v1) {
                    // The product is computed in float and the cast truncates toward zero, so 0 to
                    // 10 at 0.25 gives 2.5, stored as 2.
                    return (int)(v0 + (v1 - v0) * fraction);
                }
            });
        } else if (ValueType.Float == valueType) {
            result = new Keyframes(true, new Keyframes.TypeEvaluator() {
                @Override
                public Object interpolate(float fraction, Object firstValue, Object lastValue) {
                    return lerp(fraction, (Float)firstValue, (Float)lastValue);
                }

                public Float lerp(float fraction, Float v0, Float v1) {
                    return v0 + (v1 - v0) * fraction;
                }
            });
        } else if (ValueType.Long == valueType) {
            result = new Keyframes(true, new Keyframes.TypeEvaluator() {
                @Override
                public Object interpolate(float fraction, Object firstValue, Object lastValue) {
                    return lerp(fraction, (Long)firstValue, (Long)lastValue);
                }

                public Long lerp(float fraction, Long v0, Long v1) {
                    // As with Int, the result is computed in float and truncated back to long.
                    return (long)(v0 + (v1 - v0) * fraction);
                }
            });
        } else if (ValueType.Color == valueType) {
            result = new Keyframes(true, new Keyframes.TypeEvaluator() {
                @Override
                public Object interpolate(float fraction, Object firstValue, Object lastValue) {
                    return lerp(fraction, (Integer)firstValue, (Integer)lastValue);
                }

                public Integer lerp(float fraction, Integer v0, Integer v1) {
                    // Each ARGB channel is interpolated separately and truncated, so alpha 255 to
                    // 0 at 0.5 gives 127.
                    int a0 = Color.alpha(v0);
                    int r0 = Color.red(v0);
                    int g0 = Color.green(v0);
                    int b0 = Color.blue(v0);
                    int a1 = Color.alpha(v1);
                    int r1 = Color.red(v1);
                    int g1 = Color.green(v1);
                    int b1 = Color.blue(v1);
                    return Color.argb((int)(a0 + (a1 - a0) * fraction),
                            (int)(r0 + (r1 - r0) * fraction),
                            (int)(g0 + (g1 - g0) * fraction),
                            (int)(b0 + (b1 - b0) * fraction));
                }
            });
        }
        return result;
    }

    /**
     * Adds a keyframe to the list.
     * @param frac  The keyframe value between 0 and 1 inclusive.
     * @param val   The arbitrary value to evaluate for this keyframe and its value type.
     */
    public void add(float frac, Object val) {
        // This appends without sorting or a range check. Call sort() before evaluate when
        // keyframes are added out of order.
        Keyframe keyframe = new Keyframe();
        keyframe.fraction = frac;
        keyframe.value = val;
        keyframes.add(keyframe);
    }

    /**
     * Removes all keyframes.
     */
    public void clear() {
        keyframes.clear();
    }

    /**
     * Sorts the list of keyframes by fraction in ascending order from 0 to 1.
     */
    public void sort() {
        // Collections.sort is stable, so keyframes with equal fractions keep their insertion
        // order. The scan in evaluate then reaches the earlier one first.
        Collections.sort(keyframes, new Comparator() {
            public int compareKeyframes(Keyframe k1, Keyframe k2) {
                return k1.fraction < k2.fraction ? -1 : (k1.fraction > k2.fraction) ? 1 : 0;
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareKeyframes((Keyframe)lhs, (Keyframe)rhs);
            }
        });
    }

    /**
     * Evaluates the current animation and returns the current evaluated value given
     * a normalized fraction value.
     * @param fraction  A normalized value between 0 and 1.
     * @param defaultVal  The value to return if there are no keyframes.
     * @return  An arbitrary object that must be type cast to the Java equivalent type.
     */
    public Object evaluate(float fraction, Object defaultVal) {
        // With no keyframes defaultVal is returned unchanged. A single keyframe always yields its
        // own value.
        Object result = defaultVal;
        int numKeyframes = keyframes.size();
        if (numKeyframes > 0) {
            if (looping && numKeyframes > 1) {
                // Looping treats the last keyframe's fraction as the period, so the list must
                // already be sorted. With a last fraction of 0.5, an input of 1.2 becomes 0.7 and
                // then 0.2. A single keyframe is never wrapped.
                float period = ((Keyframe) keyframes.get(numKeyframes - 1)).fraction;
                while (fraction > period) {
                    fraction -= period;
                }
            }
            // This linear scan finds the first keyframe at or above fraction. It relies on
            // ascending order from sort(), because add() does not sort.
            int keyframeIndex = 0;
            while (keyframeIndex < numKeyframes) {
                if (((Keyframe)keyframes.get(keyframeIndex)).fraction >= fraction) {
                    break;
                }
                keyframeIndex++;
            }
            // At or before the first keyframe the first value is held, and past the last keyframe
            // the last value is held. Neither end is extrapolated.
            if (0 == keyframeIndex) {
                result = ((Keyframe)keyframes.get(0)).value;
            } else if (keyframeIndex == numKeyframes) {
                result = ((Keyframe)keyframes.get(numKeyframes - 1)).value;
            } else {
                // Find values to perform interpolation between.
                float t = (fraction - ((Keyframe) keyframes.get(keyframeIndex - 1)).fraction) /
                        (((Keyframe) keyframes.get(keyframeIndex)).fraction -
                        ((Keyframe) keyframes.get(keyframeIndex - 1)).fraction);
                Object v0 = ((Keyframe) keyframes.get(keyframeIndex - 1)).value;
                Object v1 = ((Keyframe) keyframes.get(keyframeIndex)).value;
                // t is the position between the two neighbouring keyframes. Keyframes at 0.2 and
                // 0.6 with fraction 0.5 give t = 0.3 / 0.4 = 0.75. The divisor is never zero,
                // because the scan stopped at the first keyframe at or above fraction, so the
                // previous one lies strictly below it.
                result = evaluator.interpolate(t, v0, v1);
            }
        }
        return result;
    }

    /**
     * Returns the number of keyframes in the sequence.
     * @return  The number of keyframes.
     */
    public int size() {
        return keyframes.size();
    }
}
