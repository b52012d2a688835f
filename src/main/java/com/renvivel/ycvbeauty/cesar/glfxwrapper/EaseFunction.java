/*
 * Maps an animation progress value, nominally 0 to 1, to an eased output through one abstract
 * method, getEasedValue, which each nested subclass implements as a closed-form curve. The in-out
 * variants double the progress, evaluate one of two halves and halve the result, while the
 * polynomial out variants shift progress by -1 first. Elastic and back curves take a shape factor
 * in their constructors. The combined, reversed and multiplied classes wrap other instances and
 * call their getEasedValue. No subclass clamps its input.
 */
package com.renvivel.ycvbeauty.cesar.glfxwrapper;

/**
 * Easing function definitions.
 */
public abstract class EaseFunction {
    /**
     * Receives progress without range checks, so values outside 0 to 1 go straight into each
     * formula.
     */
    public abstract float getEasedValue(float fProgress);
    
    private static final float FLOAT_EQUAL_BOUND = 0.00001f;
    
    /**
     * Treats two floats as equal when their difference lies strictly inside plus or minus 0.00001,
     * so 1.000005 equals 1; only the elastic curves use it, to snap their end points.
     */
    private static boolean isEqual(float f1, float f2) {
        float fSubtract = f2 - f1;
        return (
            fSubtract < FLOAT_EQUAL_BOUND && fSubtract > -FLOAT_EQUAL_BOUND
        );
    }
    
    // Linear
    public static class Linear extends EaseFunction {
        public float getEasedValue(float fProgress) {
            return fProgress;
        }
    }
    
    // Quadratic
    public static class QuadraticEaseIn extends EaseFunction {
        public float getEasedValue(float fProgress) {
            return (fProgress * fProgress);
        }
    }
    
    public static class QuadraticEaseInOut extends EaseFunction {
        public float getEasedValue(float fProgress) {
            // Doubling maps the first half onto 0 to 1 for the in curve and the second half onto 1
            // to 2 for the mirrored out curve; 0.25 gives 0.5 * 0.5, halved to 0.125.
            fProgress *= 2.0f;
            float fReturnValue;
            if (fProgress < 1.0f) {
                fReturnValue = fProgress * fProgress;
            } else {
                // For 0.75 progress is 1.5, and -(0.25) + 2 = 1.75, halved to 0.875; at exactly
                // 0.5 both halves meet at 0.5.
                fReturnValue = -((fProgress - 2.0f) * (fProgress - 2.0f)) + 2.0f;
            }
            return fReturnValue * 0.5f;
        }
    }
    
    // Cubic
    public static class CubicEaseIn extends EaseFunction {
        public float getEasedValue(float fProgress) {
            return (fProgress * fProgress * fProgress);
        }
    }

    public static class CubicEaseOut extends EaseFunction {
        public float getEasedValue(float fProgress) {
            // Shifting to -1..0 makes the cube rise fast and then flatten: 0.5 becomes -0.125 + 1
            // = 0.875.
            fProgress -= 1.0f;
            return (fProgress * fProgress * fProgress + 1.0f);
        }
    }

    public static class CubicEaseInOut extends EaseFunction {
        public float getEasedValue(float fProgress) {
            fProgress *= 2.0f;
            float fReturnValue;
            if (fProgress < 1.0f) {
                fReturnValue = fProgress * fProgress * fProgress;
            } else {
                // The second half shifts to -1..0 and adds 2 so it starts where the first half
                // ends: 0.75 gives 1.5, then -0.5, then 1.875, halved to 0.9375.
                fProgress -= 2.0f;
                fReturnValue = fProgress * fProgress * fProgress + 2.0f;
            }
            return fReturnValue * 0.5f;
        }
    }

    // Quartic
    
    public static class QuarticEaseIn extends EaseFunction {
        public float getEasedValue(float fProgress) {
            return (fProgress * fProgress * fProgress * fProgress);
        }
    }
    
    public static class QuarticEaseOut extends EaseFunction {
        public float getEasedValue(float fProgress) {
            // A shifted fourth power is never negative, so it is subtracted from 1 instead of
            // added: 0.5 gives -(0.0625 - 1) = 0.9375.
            fProgress -= 1.0f;
            return -(fProgress * fProgress * fProgress * fProgress - 1.0f);
        }
    }
    
    public static class QuarticEaseInOut extends EaseFunction {
        public float getEasedValue(float fProgress) {
            fProgress *= 2.0f;
            float fReturnValue;
            if (fProgress < 1.0f) {
                fReturnValue = fProgress * fProgress * fProgress * fProgress;
            } else {
                fProgress -= 2.0f;
                fReturnValue = -(fProgress * fProgress * fProgress * fProgress - 2.0f);
            }
            return 0.5f * fReturnValue;
        }
    }
    
    // Quintic
    
    public static class QuinticEaseIn extends EaseFunction {
        public float getEasedValue(float fProgress) {
            return fProgress * fProgress * fProgress * fProgress * fProgress;
        }
    }
    
    public static class QuinticEaseOut extends EaseFunction {
        public float getEasedValue(float fProgress) {
            // An odd power keeps its sign, so adding 1 works as in the cubic case: 0.5 gives
            // -0.03125 + 1 = 0.96875.
            fProgress -= 1.0f;
            return fProgress * fProgress * fProgress * fProgress * fProgress + 1.0f;
        }
    }
    
    public static class QuinticEaseInOut extends EaseFunction {
        public float getEasedValue(float fProgress) {
            fProgress *= 2.0f;
            float fReturnValue;
            if (fProgress < 1.0f) {
                fReturnValue = fProgress * fProgress * fProgress * fProgress * fProgress;
            } else {
                fProgress -= 2.0f;
                fReturnValue = fProgress * fProgress * fProgress * fProgress * fProgress + 2.0f;
            }
            return 0.5f * fReturnValue;
        }
    }
    

    // Bounce

    public static class BounceEaseOut extends EaseFunction {
        public float getEasedValue(float fProgress) {
            float fReturnValue;
            // Four parabolas share the coefficient 7.5625 and split the range at 4/11, 8/11 and
            // 10/11; the first reaches exactly 1 at 4/11, since 7.5625 * 16/121 = 1.
            if (fProgress < 4 / 11.f) {
                fReturnValue = 7.5625f * fProgress * fProgress;
            } else if (fProgress < 8 / 11.f) {
                // Java evaluates operands left to right, so the compound assignment shifts
                // progress before the second factor is read and both factors are the shifted
                // value; at 6/11 the shift gives 0 and the result is 0.75, this segment's lowest
                // point.
                fReturnValue = 7.5625f * (fProgress -= (6 / 11.f)) * fProgress + 0.75f;
            } else if (fProgress < 10 / 11.0) {
                fReturnValue = 7.5625f * (fProgress -= (9 / 11.f)) * fProgress + 0.9375f;
            } else {
                // At progress 1 the shift leaves 1/22, and 7.5625 / 484 = 0.015625, plus 0.984375,
                // returns exactly 1.
                fReturnValue = 7.5625f * (fProgress -= (21 / 22.f)) * fProgress + 0.984375f;
            }
            return fReturnValue;
        }
    }

    public static class BounceEaseIn extends EaseFunction {
        /**
         * The in curve is this out curve mirrored on both axes, so progress 0 gives 1 - out(1) =
         * 0.
         */
        EaseFunction m_BounceOutFunction = new BounceEaseOut();

        public float getEasedValue(float fProgress) {
            return 1.0f - m_BounceOutFunction.getEasedValue(1.0f - fProgress);
        }
    }

    // Elastic
    public static class ElasticEaseOut extends EaseFunction
    {
        private float m_ElasticFactor;

        public ElasticEaseOut(float fElasticFactor) {
            this.m_ElasticFactor = fElasticFactor;
        }
        
        public float getEasedValue(float fProgress) {
            float fReturnValue;
            
            // Snapping the ends removes the formula's residue; with factor 0.3 the raw value at 1
            // is about 1.0005 rather than 1.
            if (isEqual(fProgress, 0.0f)) {
                fReturnValue = 0.0f;
            } else if (isEqual(fProgress, 1.0f)) {
                fReturnValue = 1.0f;
            } else {
                // The factor is the oscillation period, and the quarter-period shift sets the
                // phase: factor 0.3 and progress 0.1 give a sine argument of pi/6, so 0.5 * 0.5 +
                // 1 = 1.25. A factor of 0 makes the argument infinite and the result NaN.
                fReturnValue = (float)Math.pow(2, -10.0 * fProgress) *
                               (float)Math.sin((fProgress - m_ElasticFactor / 4) 
                                    * (float)(2*Math.PI) / m_ElasticFactor) + 1;
            }
            
            return fReturnValue;
        }
    }

    public static class ElasticEaseIn extends EaseFunction
    {
        private float m_ElasticFactor;

        public ElasticEaseIn(float fElasticFactor) {
            this.m_ElasticFactor = fElasticFactor;
        }
        
        public float getEasedValue(float fProgress) {
            float fReturnValue;
            
            if (isEqual(fProgress, 0.0f)) {
                fReturnValue = 0.0f;
            } else if (isEqual(fProgress, 1.0f)) {
                fReturnValue = 1.0f;
            } else {
                // Shifting by -1 keeps the exponent at or below 0, so the swings grow toward the
                // end; factor 0.3 and progress 0.9 give -1 * 0.5 * 0.5 = -0.25, below the start
                // value.
                fProgress -= 1;
                fReturnValue = -1 * (float)Math.pow(2, 10.0 * fProgress) * 
                                (float)Math.sin((fProgress - m_ElasticFactor / 4) 
                                     * (float)(2*Math.PI) / m_ElasticFactor);
            }
            
            return fReturnValue;
        }
    }

    // Back
    public static class BackEaseIn extends EaseFunction
    {
        private float m_BackFactor;

        public BackEaseIn(float fBackFactor) {
            this.m_BackFactor = fBackFactor;
        }
        
        public float getEasedValue(float fProgress) {
            // The bracket is negative while progress is below factor / (factor + 1), which first
            // pulls the curve below 0: factor 1 and progress 0.25 give 0.0625 * -0.5 = -0.03125. A
            // factor of 0 leaves a plain cube.
            return fProgress * fProgress * ((m_BackFactor+1) * fProgress - m_BackFactor);
        }
    }

    public static class BackEaseOut extends EaseFunction
    {
        private float m_BackFactor;

        public BackEaseOut(float fBackFactor) {
            this.m_BackFactor = fBackFactor;
        }
        
        public float getEasedValue(float fProgress) {
            fProgress -= 1;
            // Overshoots 1 before settling: factor 1 and progress 0.75 give 0.0625 * 0.5 + 1 =
            // 1.03125.
            return (fProgress * fProgress * ((m_BackFactor+1) * fProgress + m_BackFactor) + 1);
        }
    }

    // Combine / Multiply
    public static class CombinedEaseFunction extends EaseFunction
    {
        private EaseFunction m_EaseFunction1;
        private EaseFunction m_EaseFunction2;
        private float m_fSplitPoint;
        private float m_fRange2;

        public CombinedEaseFunction(EaseFunction EaseFunction1, EaseFunction EaseFunction2) {
            this(EaseFunction1, EaseFunction2, 0.5f);
        }

        public CombinedEaseFunction(EaseFunction EaseFunction1, EaseFunction EaseFunction2, float fSplitPoint) {
            this.m_EaseFunction1 = EaseFunction1;
            this.m_EaseFunction2 = EaseFunction2;
            
            // Split points outside 0 to 1 fall back to 0.5, the value the two-argument constructor
            // passes; the ends 0 and 1 themselves are kept.
            if (fSplitPoint < 0.0f || fSplitPoint > 1.0f) {
                fSplitPoint = 0.5f;
            }
            
            this.m_fSplitPoint = fSplitPoint;
            this.m_fRange2 = 1.0f - fSplitPoint;
        }

        public float getEasedValue(float fProgress) {
            // Each inner function sees its own 0-to-1 progress, and its output is scaled into its
            // share of the range: with split 0.3 and two linear curves, 0.15 maps to 0.5 * 0.3 =
            // 0.15 and 0.65 maps to 0.5 * 0.7 + 0.3 = 0.65. Progress equal to the split goes to
            // the second function.
            if (fProgress < m_fSplitPoint)
                return m_EaseFunction1.getEasedValue(fProgress / m_fSplitPoint) * m_fSplitPoint;
            else
                return m_EaseFunction2.getEasedValue((fProgress - m_fSplitPoint) / m_fRange2) * m_fRange2 + m_fSplitPoint;
        }
    }

    public static class ReversedEaseFunction extends EaseFunction
    {
        private EaseFunction m_EaseFunction;

        public ReversedEaseFunction(EaseFunction EaseFunction) {
            this.m_EaseFunction = EaseFunction;
        }

        public float getEasedValue(float fProgress) {
            // Only the input is flipped, not the output, so the wrapped curve plays backwards: a
            // linear curve gives 0.8 for 0.2 and runs from 1 down to 0.
            return m_EaseFunction.getEasedValue(1.0f - fProgress);
        }
    }

    public static class MultipliedEaseFunction extends EaseFunction
    {
        private EaseFunction m_EaseFunction1;
        private EaseFunction m_EaseFunction2;

        public MultipliedEaseFunction(EaseFunction EaseFunction1, EaseFunction EaseFunction2) {
            this.m_EaseFunction1 = EaseFunction1;
            this.m_EaseFunction2 = EaseFunction2;
        }

        public float getEasedValue(float fProgress) {
            // Both curves get the same progress: quadratic-in times linear gives 0.25 * 0.5 =
            // 0.125 at 0.5, a cubic curve.
            return m_EaseFunction1.getEasedValue(fProgress) * m_EaseFunction2.getEasedValue(fProgress);
        }
    }
}
