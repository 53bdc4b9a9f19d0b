package com.ralsalia.kidsmode.common;

import android.animation.TimeInterpolator;

/**
 * An interpolator following the curve 1 - base^-x + slope * x, normalized
 * so that it reaches 1 at x = 1.
 */
public class DecayInterpolator implements TimeInterpolator {
    // Base and slope, control the different parts of the curve
    int base;
    int slope;

    final float normalizer;

    public DecayInterpolator(int base, int slope) {
        this.base = base;
        this.slope = slope;
        // The curve is 0 at x = 0. Example: base 10, slope 0 gives f(1) = 0.9 and a normalizer ≈
        // 1.111.
        normalizer = 1f / computeCurve(1f, this.base, this.slope);
    }

    static float computeCurve(float x, int base, int slope) {
        return (float) -Math.pow(base, -x) + 1.0f + slope * x;
    }

    // x is normalized between 0 and 1
    @Override
    public float getInterpolation(float x) {
        // Returns exactly 1 at the end, avoiding rounding in the product.
        if (Float.compare(x, 1.f) == 0) {
            return 1;
        } else {
            return computeCurve(x, base, slope) * normalizer;
        }
    }
}
