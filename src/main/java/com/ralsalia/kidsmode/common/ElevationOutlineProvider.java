/*
 * Builds a ValueAnimator that runs from 0 to 1, or from 1 to 0 when reversed, and makes a view
 * clip to a rounded-rect outline while it runs. On each frame the progress goes to applyProgress,
 * where subclasses update outlineRect and radius; invalidateOutline then makes the view call
 * getOutline, which reads those two fields. On start the view switches to this provider. On an
 * uncancelled end it returns to the background outline, and shouldElevate decides whether
 * translationZ is also changed.
 */
package com.ralsalia.kidsmode.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.ralsalia.kidsmode.KidsModeUtils;

public abstract class ElevationOutlineProvider extends ViewOutlineProvider {
    /**
     * Shared state between the two halves: subclasses write these fields in applyProgress, and
     * getOutline reads them on every outline request.
     */
    protected Rect outlineRect = new Rect();
    protected float radius;

    public ValueAnimator createElevationAnimator(final View view) {
        return createElevationAnimator(view, false);
    }

    public ValueAnimator createElevationAnimator(final View view, final boolean reverse) {
        ValueAnimator elevationAnim;
        if (reverse) {
            elevationAnim = ValueAnimator.ofFloat(1f, 0f);
        } else {
            elevationAnim = ValueAnimator.ofFloat(0f, 1f);
        }
        // The elevation is read when the animator is created, not when it starts. A translationZ
        // of -elevation makes the total z 0, so an elevated view sits flat while it animates.
        final float elevation = view.getElevation();

        elevationAnim.addListener(new AnimatorListenerAdapter() {
            // Set by onAnimationCancel. Animator also calls onAnimationEnd after a cancel, and
            // this flag makes that call leave the clip, provider and translationZ as they were.
            boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animation) {

                view.setOutlineProvider(ElevationOutlineProvider.this);
                view.setClipToOutline(true);
                if (shouldElevate()) {
                    view.setTranslationZ(-elevation);
                }
            };

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
                    view.setClipToOutline(false);
                    if (shouldElevate()) {
                        view.setTranslationZ(0);
                    }
                }
            }
        });

        elevationAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (Float) animation.getAnimatedValue();
                applyProgress(progress);

                // invalidateOutline makes the view call getOutline again with the rect
                // applyProgress just set. The full redraw is skipped when
                // KidsModeUtils.skipInvalidate is true.
                view.invalidateOutline();
                if (!KidsModeUtils.skipInvalidate)
                    view.invalidate();
            }
        });

        return elevationAnim;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        outline.setRoundRect(outlineRect, radius);
    }

    abstract void applyProgress(float progress);

    abstract boolean shouldElevate();
}
