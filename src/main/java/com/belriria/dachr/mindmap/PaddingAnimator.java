/*
 * Animates a layout's padding from its current values toward either zero or the full system window
 * insets, over 300 ms with an accelerate-decelerate curve. The insets come from a listener
 * installed in the constructor, and applyPadding reads them on every frame. So at least one insets
 * dispatch must happen before an animation runs. Each dispatch also notifies the Listener, if one
 * is set.
 */
package com.belriria.dachr.mindmap;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class PaddingAnimator {
    public interface Listener {
        void onAnimationFinished();
    }

    private InsetFrameLayout layout;
    private Interpolator interpolator;
    private WindowInsetsCompat insets;
    private Listener listener;
    private ValueAnimator animator;

    public PaddingAnimator(InsetFrameLayout layout){
        this.layout = layout;
        this.interpolator = new AccelerateDecelerateInterpolator();

        ViewCompat.setOnApplyWindowInsetsListener(layout, (v, windowInsets) -> {
            // Keeps the layout's own insets handling before the values are stored for the
            // animations.
            ViewCompat.onApplyWindowInsets(layout, windowInsets);
            insets = windowInsets;

            if(listener != null)
                listener.onAnimationFinished();
            return windowInsets;
        });
    }

    // state scales the insets: 0 animates the padding to zero, 1 to the full insets
    private void animatePadding(int state, int startDelay){
        // An earlier animation, still delayed or running, stops here so the two do not fight.
        if(animator != null)
            animator.cancel();
        // Starting from the current padding lets an interrupted animation carry on smoothly from
        // wherever the previous one stopped.
        Rect initialPadding = new Rect(layout.getPaddingLeft(),
                                    layout.getPaddingTop(),
                                    layout.getPaddingRight(),
                                    layout.getPaddingBottom());

        animator = new ValueAnimator();
        animator.setFloatValues(0, 1);
        animator.setDuration(300);
        animator.setStartDelay(startDelay);
        animator.setInterpolator(interpolator);

        animator.addUpdateListener(animation -> applyPadding(initialPadding, state, animation));
        animator.start();
    }

    private void applyPadding(Rect initialPadding, int state, ValueAnimator animation){
        float animatedValue = (Float) animation.getAnimatedValue();
        // Each side moves linearly from its start toward inset times state. For example, a start
        // of 0, an inset of 48, state 1 and an animated value of 0.5 give 24, while state 0 heads
        // toward 0.
        layout.setPadding((int)(initialPadding.left + (((insets.getSystemWindowInsetLeft() * state) - initialPadding.left) * animatedValue)),
                          (int)(initialPadding.top + (((insets.getSystemWindowInsetTop() * state) - initialPadding.top) * animatedValue)),
                          (int)(initialPadding.right + (((insets.getSystemWindowInsetRight() * state) - initialPadding.right) * animatedValue)),
                          (int)(initialPadding.bottom + (((insets.getSystemWindowInsetBottom() * state) - initialPadding.bottom) * animatedValue)));
    }

    public boolean isAnimating(){
        // isStarted is already true during the start delay, so a pending show also counts as
        // animating.
        return animator != null && animator.isStarted();
    }

    public void show(){
        // Drops the padding to zero after a 150 ms delay.
        animatePadding(0, 150);
    }

    public void hide(){
        // Pads out to the full insets at once.
        animatePadding(1, 0);
    }
}
