package com.ralsalia.kidsmode.ui;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.os.Build;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * Scroller supporting timed scrolls and spline-based flings that are pinned
 * to the given bounds.
 */
public class FlingScroller {

    private int mode;

    private int startX;
    private int startY;
    private int finalX;
    private int finalY;

    private int minX;
    private int maxX;
    private int minY;
    private int maxY;

    private int currX;
    private int currY;
    private long startTime;
    private int duration;
    private float durationReciprocal;
    private float deltaX;
    private float deltaY;
    private boolean finished;
    private final float pixelsPerInch;

    /** The deceleration applied to flings, derived from
     * {@link ViewConfiguration#getScrollFriction}.
     */
    private float flingDeceleration;

    private static final int SCROLL_MODE = 0;

    private float scrollFriction = ViewConfiguration.getScrollFriction();

    private boolean flywheel;

    /**
     * Exponent of the fling decay curve. splineFlingDistance and splineFlingDuration both divide
     * by (decelerationExponent - 1).
     */
    private static float decelerationExponent = (float)
            (Math.log(0.78)/Math.log(0.9));

    private TimeInterpolator interpolator;

    private int distance;
    private float currVelocity;

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public FlingScroller(Context context) {
        this(context, null);
    }

    /**
     * Create a Scroller with the specified interpolator. If the interpolator is
     * null, the default (viscous) interpolator will be used.
     */
    public FlingScroller(Context context, Interpolator interpolator) {
        // Flywheel defaults on for apps targeting Honeycomb or later.
        this(context, interpolator,
                context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.HONEYCOMB);
    }

    /**
     * Creates a Scroller with the specified interpolator and flywheel mode. If
     * the interpolator is null, the default (viscous) interpolator will be used.
     * Specify whether or not to support progressive "flywheel" behavior in
     * flinging.
     */
    public FlingScroller(Context context, Interpolator interpolator, boolean flywheel) {
        this.interpolator = interpolator;
        // Pixels per inch from density; a density of 2.0 gives 320.
        pixelsPerInch = context.getResources().getDisplayMetrics().density * 160.0f;
        finished = true;
        flingDeceleration = toPhysicalUnits(ViewConfiguration.getScrollFriction());
        this.flywheel = flywheel;
        // Must be set before any fling, because splineFlingLog divides by it.
        physicalDeceleration = toPhysicalUnits(0.84f);
    }

    private float toPhysicalUnits(float d) {
        return pixelsPerInch * 386.0878f * d;
    }

    /**
     * Returns whether the scroller has finished scrolling.
     *
     * @return True if the scroller has finished scrolling, false otherwise.
     */
    public final boolean isFinished() {
        return finished;
    }

    /**
     * Force the finished field to a particular value.
     *
     * @param finished The new finished value.
     */
    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Returns the current X offset in the scroll.
     *
     * @return The new X offset as an absolute distance from the origin.
     */
    public final int getCurrX() {
        return currX;
    }

    /**
     * Returns the current Y offset in the scroll.
     *
     * @return The new Y offset as an absolute distance from the origin.
     */
    public final int getCurrY() {
        return currY;
    }

    /**
     * Returns the current velocity.
     *
     * @return The original velocity less the deceleration. Result may be
     * negative.
     */
    public float getCurrentVelocity() {
        // In fling mode this returns the velocity last computed by update().
        return mode != SCROLL_MODE ? currVelocity :
                velocity - (flingDeceleration * timePassed() / 2000.0f);
    }

    /**
     * Returns where the scroll will end on the X axis.
     *
     * @return The final X offset as an absolute distance from the origin.
     */
    public final int getFinalX() {
        return finalX;
    }

    public boolean update() {
        if (finished) {
            return false;
        }

        int timePassed = (int)(AnimationUtils.currentAnimationTimeMillis() - startTime);
        // At or past duration the scroll snaps to the final point. A duration of 0 finishes on the
        // first call, before the infinite durationReciprocal is used.
        if (timePassed >= duration) {
            currX = finalX;
            currY = finalY;
            finished = true;
            return true;
        }

        switch (mode) {
            case SCROLL_MODE: {
                // Fraction of the scroll done; 100 ms of 250 ms gives 0.4 before interpolation.
                float x = timePassed * durationReciprocal;
                if (interpolator == null)
                    x = viscousFluid(x);
                else
                    x = interpolator.getInterpolation(x);
                currX = startX + Math.round(x * deltaX);
                currY = startY + Math.round(x * deltaY);
                break;
            }
            default: {
                final float t = (float) timePassed / duration;
                // Table lookup: t = 0.257 gives index 25, interpolated linearly between
                // splinePositions[25] and [26]. Index 100 falls back to the full distance.
                final int index = (int) (100 * t);
                float distanceCoef = 1.f;
                float velocityCoef = 0.f;
                if (index < 100) {
                    final float t_inf = (float) index / 100;
                    final float t_sup = (float) (index + 1) / 100;
                    final float d_inf = splinePositions[index];
                    final float d_sup = splinePositions[index + 1];
                    velocityCoef = (d_sup - d_inf) / (t_sup - t_inf);
                    distanceCoef = d_inf + (t - t_inf) * velocityCoef;
                }
                // distance is the signed fling distance, so this turns the curve slope into
                // pixels per second.
                currVelocity = velocityCoef * distance / duration * 1000;
                currX = startX + Math.round(distanceCoef * (finalX - startX));
                // Pin to minX <= currX <= maxX
                currX = Math.min(currX, maxX);
                currX = Math.max(currX, minX);
                currY = startY + Math.round(distanceCoef * (finalY - startY));
                // Pin to minY <= currY <= maxY
                currY = Math.min(currY, maxY);
                currY = Math.max(currY, minY);
                // finalX and finalY were pinned in fling(), so pinned positions still reach them
                // and the fling ends.
                if (currX == finalX && currY == finalY) {
                    finished = true;
                }

                break;
            }
        }
        return true;
    }

    /**
     * Start scrolling by providing a starting point and the distance to travel.
     *
     * @param startX Starting horizontal scroll offset in pixels. Positive
     *        numbers will scroll the content to the left.
     * @param startY Starting vertical scroll offset in pixels. Positive numbers
     *        will scroll the content up.
     * @param dx Horizontal distance to travel. Positive numbers will scroll the
     *        content to the left.
     * @param dy Vertical distance to travel. Positive numbers will scroll the
     *        content up.
     * @param duration Duration of the scroll in milliseconds.
     */
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        mode = SCROLL_MODE;
        finished = false;
        this.duration = duration;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        finalX = startX + dx;
        finalY = startY + dy;
        deltaX = dx;
        deltaY = dy;
        // Precomputed so update() multiplies instead of dividing on each frame.
        durationReciprocal = 1.0f / this.duration;
    }

    /**
     * Distance in pixels for a fling speed. It grows as the speed raised to decelerationExponent /
     * (decelerationExponent - 1).
     */
    private double splineFlingDistance(float velocity) {
        double splineDeceleration = splineFlingLog(velocity);

        return scrollFriction * physicalDeceleration * Math.exp(decelerationExponent / (decelerationExponent - 1.0)
                * splineDeceleration);
    }

    private float physicalDeceleration;
    private double splineFlingLog(float velocity) {
        return Math.log(Math.abs(velocity) * INFLEXION / (scrollFriction * physicalDeceleration));
    }

    /**
     * Start scrolling based on a fling gesture. The distance travelled will
     * depend on the initial velocity of the fling.
     *
     * @param startX Starting point of the scroll (X)
     * @param startY Starting point of the scroll (Y)
     * @param velocityX Initial velocity of the fling (X) measured in pixels per
     *        second.
     * @param velocityY Initial velocity of the fling (Y) measured in pixels per
     *        second
     * @param minX Minimum X value. The scroller will not scroll past this
     *        point.
     * @param maxX Maximum X value. The scroller will not scroll past this
     *        point.
     * @param minY Minimum Y value. The scroller will not scroll past this
     *        point.
     * @param maxY Maximum Y value. The scroller will not scroll past this
     *        point.
     */
    public void fling(int startX, int startY, int velocityX,
                      int velocityY, int minX, int maxX, int minY, int maxY) {
        // Continue a scroll or fling in progress
        if (flywheel && !finished) {
            // Flywheel: a new fling during a running one adds the old velocity, split along the
            // old direction, when the signs agree on both axes.
            float oldVel = getCurrentVelocity();

            float dx = (float) (finalX - this.startX);
            float dy = (float) (finalY - this.startY);
            float hyp = (float) Math.hypot(dx, dy);

            // If the old fling had no length, hyp is 0 and these become NaN. The sign checks then
            // fail and no velocity is added.
            float ndx = dx / hyp;
            float ndy = dy / hyp;

            float oldVelocityX = ndx * oldVel;
            float oldVelocityY = ndy * oldVel;
            // signum(0) is 0, so an axis with no new velocity only matches an old component of
            // exactly 0.
            if (Math.signum(velocityX) == Math.signum(oldVelocityX) &&
                    Math.signum(velocityY) == Math.signum(oldVelocityY)) {
                velocityX += oldVelocityX;
                velocityY += oldVelocityY;
            }
        }

        mode = FLING_MODE;
        finished = false;

        float velocity = (float) Math.hypot(velocityX, velocityY);

        this.velocity = velocity;
        // A speed of 0 makes the log negative infinity, so duration and distance both come out 0
        // and the next update() finishes.
        duration = (int) (splineFlingDuration(velocity));
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;

        // With no speed, coefficients of 1 keep the division from producing NaN.
        float coeffX = velocity == 0 ? 1.0f : velocityX / velocity;
        float coeffY = velocity == 0 ? 1.0f : velocityY / velocity;

        double totalDistance = splineFlingDistance(velocity);
        // Signed distance, read by update() to compute currVelocity.
        distance = (int) (Math.signum(velocity) * totalDistance);

        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;

        // Finals are pinned to the bounds here, so update() ends at a reachable point.
        finalX = startX + (int) Math.round(totalDistance * coeffX);

        finalX = Math.min(finalX, this.maxX); //Pin to minX <= finalX <= maxX
        finalX = Math.max(finalX, this.minX);

        finalY = startY + (int) Math.round(totalDistance * coeffY);

        finalY = Math.min(finalY, this.maxY); //Pin to minY <= finalY <= maxY
        finalY = Math.max(finalY, this.minY);
    }

    private static final int FLING_MODE = 1;

    // Initial velocity of the current fling.
    private float velocity;

    /**
     * Duration in milliseconds, from the same log term as the distance.
     */
    private int splineFlingDuration(float velocity) {
        final double l = splineFlingLog(velocity);
        final double decelMinusOne = decelerationExponent - 1.0;
        return (int) (1000.0 * Math.exp(l / decelMinusOne));
    }

    static float viscousFluid(float x)
    {
        // The input is scaled by SPLINE_SCALE, so x from 0 to 1 maps onto 0 to 8 before the
        // two-part curve.
        x *= SPLINE_SCALE;
        float y;
        if (x < 1.0f) {
            y = x - (1.0f - (float)Math.exp(-x));
        } else {
            float start = 0.36787945f;
            y = 1.0f - (float)Math.exp(1.0f - x);
            y = start + y * 0.63212055f;
        }
        // splineNormalizer makes viscousFluid(1) return 1.
        return y * splineNormalizer;
    }

    private static final float INFLEXION = 0.35f;
    private static final float SPLINE_SCALE = 8.0f;
    /**
     * Must be 1 when the static block calls viscousFluid(1). Its initializer comes before the
     * block, so the normalizer is built from the raw value.
     */
    private static float splineNormalizer = 1.0f;
    private static final float[] splinePositions;
    private static final float[] splineVelocities;
    static {
        // 101 entries, so update() can read index + 1 for any index up to 99.
        splinePositions = new float[101];
        splineVelocities = new float[101];
        float x_min = 0.0f;
        float y_min = 0.0f;
        for (int i = 0; i < 100; i++) {
            float alpha = (float) i / 100;

            float x_max = 1.0f;
            float x, tx, coef, oneMinusX, x3;
            // Bisection to within 1e-5 for the curve parameter whose position equals alpha.
            while (true) {
                x = x_min + (x_max - x_min) / 2.0f;
                oneMinusX = 1.0f - x;
                coef = 3.0f * x * oneMinusX;

                x3 = x*x*x;

                tx = coef * ((oneMinusX * 0.175f) + (x * 0.35000002f)) + x3;

                if (Math.abs(tx - alpha) < 1E-5) break;
                if (tx > alpha) x_max = x;
                else x_min = x;
            }
            splinePositions[i] = coef * ((oneMinusX * 0.5f) + x) + x3;

            float y_max = 1.0f;
            float y, dy, oneMinY, y3;
            while (true) {
                y = y_min + (y_max - y_min) / 2.0f;
                oneMinY = 1.0f - y;
                coef = 3.0f * y * oneMinY;
                y3 = y*y*y;

                dy = coef * ((oneMinY * 0.5f) + y) + y3;

                if (Math.abs(dy -alpha) < 1E-5) break;
                if (dy > alpha) y_max = y;
                else y_min = y;
            }

            splineVelocities[i] = coef * ((oneMinY * 0.175f) + (y * 0.35000002f)) + y3;
        }
        // Both curves end at exactly 1 in the last entry.
        splineVelocities[100] = splinePositions[100] = 1.0f;
        splineNormalizer = 1.0f / viscousFluid(1.0f);
    }
    /**
     * Stops the animation. Contrary to {@link #setFinished(boolean)},
     * aborting the animating cause the scroller to move to the final x and y
     * position
     *
     * @see #setFinished(boolean)
     */
    public void abortAnimation() {
        currX = finalX;
        currY = finalY;
        finished = true;
    }

    /**
     * Returns the time elapsed since the beginning of the scrolling.
     *
     * @return The elapsed time in milliseconds.
     */
    public int timePassed() {
        return (int)(AnimationUtils.currentAnimationTimeMillis() - startTime);
    }

    /**
     * Sets the final X position and continues the scroll towards it.
     */
    public void setFinalX(int newX) {
        // deltaX drives only scroll mode; flings read finalX directly. Clearing finished lets
        // update() continue.
        finalX = newX;
        deltaX = finalX - startX;
        finished = false;
    }
}
