/*
 * Provides two view animations that report their start and end to an AnimationListener. fadeInView
 * makes the view visible at alpha 0 and has ViewCompat's property animator raise the alpha to 1
 * over the given duration. reveal runs a circular reveal from a point near the right edge that
 * grows until it covers the view. The listener's boolean results matter only in the fade, where
 * they decide whether the drawing cache is switched on at start and off at end.
 */
package com.miguelcatalan.materialsearchview.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

/**
 * Contains all the common animations calls. 
 */
public class AnimationUtil {

    /**
     * Public, static and non-final, so an assignment anywhere changes the value every later reader
     * sees.
     */
    public static int ANIMATION_DURATION = 400;


    /**
     * Alpha is set to 0 after the view is made visible, so it starts fully transparent instead of
     * flashing in. There is no start() call because the property animator begins on its own once
     * configured. With a null callback no listener is attached and the fade still runs.
     */
    public static void fadeInView(final View view, int duration, final AnimationListener callback) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0);

        ViewPropertyAnimatorListener listener = null;

        if (callback != null) {
            listener = new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationCancel(View view) {
                }

                @Override
                public void onAnimationEnd(View view) {
                    // Returning false from onAnimationEnd turns the drawing cache off; returning
                    // false from onAnimationStart turns it on.
                    if (!callback.onAnimationEnd(view))
                        view.setDrawingCacheEnabled(false);
                }

                @Override
                public void onAnimationStart(View view) {
                    if (!callback.onAnimationStart(view))
                        view.setDrawingCacheEnabled(true);
                }
            };

        }
        ViewPropertyAnimatorCompat viewPropertyAnimatorCompat =
                ViewCompat.animate(view);
        viewPropertyAnimatorCompat.alpha(1.0F);
        viewPropertyAnimatorCompat.setDuration(duration);
        viewPropertyAnimatorCompat.setListener(listener);
    }

    /**
     * Needs API 21 for createCircularReveal, so callers must check the version. callback is called
     * directly in every event and must not be null. Example: a 1080x168 px view at density 3 has
     * 24dp = 72 px, so the centre is (1008, 84) and the radius grows from 0 to 1080. The view is
     * made visible after the animator is created but before start().
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void reveal(final View view, final AnimationListener callback) {
        Animator animator = ViewAnimationUtils.createCircularReveal(view, view.getWidth() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, view.getResources().getDisplayMetrics()), view.getHeight() / 2, 0, Math.max(view.getWidth(), view.getHeight()));
        view.setVisibility(View.VISIBLE);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onAnimationEnd(view);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                callback.onAnimationCancel(view);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                callback.onAnimationStart(view);
            }
        });
        animator.start();
    }

    /**
     * onAnimationCancel is called only by reveal, and reveal ignores every return value.
     */
    public interface AnimationListener {
        boolean onAnimationCancel(View view);
        boolean onAnimationEnd(View view);

        boolean onAnimationStart(View view);
    }
}
