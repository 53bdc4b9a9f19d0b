/*
 * Draws an overscroll glow as the lower cap of a large circle, squashed vertically by how far the
 * content was pulled, and fades it out through a small state machine. onPull and
 * onPullWithPosition set new start and target values for alpha and pull, and onRelease starts a
 * fade to zero. Each draw first calls update, which interpolates toward those targets and advances
 * the state once the current animation ends. Until setSize runs, bounds has zero height, so every
 * pull yields a pull distance of 0.
 */
package com.ralsalia.kidsmode.common;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Glow drawn at an edge while the content is overscrolled.
 */
public class EdgeGlowEffect {

    private final static float SIN_30_DEG = (float) Math.sin(Math.PI / 6);
    private final static float COS_30_DEG = (float) Math.cos(Math.PI / 6);
    /**
     * Current phase; isFinished reports only IDLE, and draw keeps returning true while any other
     * phase is active.
     */
    private int state = 0;
    private final static int IDLE = 0;
    private final static int PULL = 1;
    private final static int RELEASE_PENDING = 2;
    private final static int RELEASE = 3;

    private final static int PULL_DECAY = 4;
    /**
     * Durations are in milliseconds and are compared against differences of
     * AnimationUtils.currentAnimationTimeMillis.
     */
    private final static int PULL_DECAY_TIME = 2000;
    private final static int RELEASE_DURATION = 600;
    private final Rect bounds = new Rect();
    private float radius;
    private float scaleY;
    private float position;
    private float pullDistance;
    /**
     * Each start/target pair is interpolated in update from animStartTime over animDuration; every
     * phase change resets the pairs together.
     */
    private float startAlpha;
    private float startPull;
    private long animStartTime;
    private float animDuration;;
    private final Interpolator interpolator;
    /**
     * Running sum of pull deltas since the last onRelease; the pull distance is derived from this
     * total, not from a single delta.
     */
    private float overscroll;
    private float targetAlpha;
    private float targetPull;
    private float currentAlpha;
    private float targetPosition;
    private final Paint paint = new Paint();

    public EdgeGlowEffect() {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        targetPosition = position = 0.5f;
        interpolator = new DecelerateInterpolator();
    }

    public void setSize(int width, int height) {
        // With a 30 degree half-angle the circle's radius equals the width, and y is the height of
        // its visible cap: width 1000 gives r 1000 and y about 134.
        final float r = width * 0.5f / SIN_30_DEG;
        final float y = r - COS_30_DEG * r;
        final float h = 0.75f * height / SIN_30_DEG;
        final float or = h - COS_30_DEG * h;

        radius = r;
        // The cap height scales with the view height: a height of 600 gives h 900 and or about
        // 121, so scaleY is about 0.9, capped at 1.
        scaleY = y > 0 ? Math.min(or / y, 1.f) : 1.f;

        // Left and top are kept; the bottom never exceeds the cap height, so with the example
        // above bounds is 1000 by 134.
        bounds.set(bounds.left, bounds.top, width, (int) Math.min(height, y));
    }

    public boolean isFinished() {
        return state == IDLE;
    }

    public void onPull(float overscroll) {
        onPullWithPosition(overscroll, 0.5f);
    }

    public void onPullWithPosition(float overscroll, float position) {
        final long t = AnimationUtils.currentAnimationTimeMillis();
        // The target position is updated even when the pull itself is ignored, so the glow still
        // follows the finger during a decay.
        targetPosition = position;
        // While decaying after a pull, ignore new pulls until the decay ends
        if (state == PULL_DECAY && t - animStartTime < animDuration) {
            return;
        }
        if (state != PULL) {
            pullDistance = Math.max(0f, pullDistance);
        }
        state = PULL;
        animStartTime = t;
        // Start and target are set equal below, so the pull holds steady for 167 ms and then
        // update switches it into the slow decay.
        animDuration = 167f;

        this.overscroll += overscroll;

        // Each pull brightens the glow by 0.8 times its delta, capped at 0.5: from 0.2 alpha a
        // delta of 0.1 gives 0.28.
        float alpha = Math.min(0.5f, currentAlpha + Math.abs(overscroll) * 0.8f);
        currentAlpha = startAlpha = alpha;


        if (this.overscroll == 0f) {
            pullDistance = startPull = 0f;
        } else {
            // A total overscroll of 0.1 with a bounds height of 134 gives 1 - 1/3.66 - 0.3 =
            // 0.427, divided by 0.7 is about 0.61.
            final float base = (float) (Math.max(
                    0, 1.0 - 1.0 / Math.sqrt(Math.abs(this.overscroll) * bounds.height()) - 0.3
            ) / 0.7);
            pullDistance = startPull = base;
        }

        targetAlpha = alpha;
        targetPull = pullDistance;
    }

    public void onRelease() {
        // The accumulator is cleared even when no fade starts, so the next pull begins from zero.
        overscroll = 0f;
        if (state != PULL && state != PULL_DECAY) {
            return;
        }

        state = RELEASE;
        startAlpha = currentAlpha;
        startPull = pullDistance;
        targetAlpha = 0;
        targetPull = 0;
        animStartTime = AnimationUtils.currentAnimationTimeMillis();
        animDuration = RELEASE_DURATION;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public boolean draw(Canvas canvas) {
        update();

        final float cx = bounds.centerX();
        final float translateY = bounds.height() - radius;

        // Scaling around the top edge squashes the cap toward it; pull distance is capped at 1.
        canvas.scale(1.f, Math.min(pullDistance, 1.f) * scaleY, cx, 0);

        final float offset = 0.5f;
        // Position is clamped to 0..1 and shifts the circle by up to a quarter of the width either
        // way: width 1000 and position 1 give +250.
        final float ty = bounds.width() * (Math.max(0, Math.min(position, 1)) - offset) / 2;
        paint.setAlpha((int) (currentAlpha * 255.f));

        canvas.clipRect(bounds);
        canvas.drawCircle(cx + ty, translateY, radius, paint);
        boolean oneLastFrame = false;
        // Once the release fade reaches zero the effect goes idle, but true is still returned so
        // the caller draws one last cleared frame.
        if (state == RELEASE && pullDistance == 0) {
            state = IDLE;
            oneLastFrame = true;
        }


        return state != IDLE || oneLastFrame;
    }

    private void update() {
        final long time = AnimationUtils.currentAnimationTimeMillis();
        // Progress is clamped to 1, so a late frame lands exactly on the targets.
        final float t = Math.min((time - animStartTime) / animDuration, 1.f);

        final float interp = interpolator.getInterpolation(t);

        currentAlpha = startAlpha + (targetAlpha - startAlpha) * interp;
        pullDistance = startPull + (targetPull - startPull) * interp;
        // Position moves halfway to its target on each frame rather than on the timed curve.
        position = (position + targetPosition) * 0.5f;

        // The 0.999 threshold guards against float rounding that keeps t just short of 1.
        if (t >= 0.999f) {
            switch (state) {
                case RELEASE:
                    state = IDLE;
                    break;
                // A finished pull fades out slowly before releasing
                case PULL:
                    state = PULL_DECAY;
                    animStartTime = AnimationUtils.currentAnimationTimeMillis();
                    animDuration = PULL_DECAY_TIME;
                    startAlpha = currentAlpha;
                    startPull = pullDistance;
                    targetAlpha = 0;
                    targetPull = 0;
                    break;
                case RELEASE_PENDING:
                    state = RELEASE;
                    animStartTime = AnimationUtils.currentAnimationTimeMillis();
                    animDuration = RELEASE_DURATION;
                    startAlpha = currentAlpha;
                    startPull = pullDistance;
                    targetAlpha = 0;
                    targetPull = 0;
                    break;
                case PULL_DECAY:
                    state = RELEASE;
                    break;
                default:
                    break;
            }
        }
    }
}
