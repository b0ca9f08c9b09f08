/*
 * Plays a full-size circular reveal or hide on one layout while tweening its background colour.
 * reveal grows a circle from a clamped centre to the farthest corner and fades the background from
 * the given colour to white. hide shrinks the same circle to nothing, fades white back to the
 * stored colour and leaves the layout invisible. Both read the layout's current size, so they need
 * onCreateView to have run and the layout to be measured, which is why postHide queues hide on the
 * layout. The stored colour survives recreation through the saved-state bundle, and an optional
 * listener receives true after a reveal and false after a hide.
 */
package com.belriria.dachr.mindmap;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import io.codetail.animation.ViewAnimationUtils;

public class CircularBubbleRevealerFragment extends Fragment {
    /**
     * Last colour passed to reveal or to hide; hide falls back to it when given -1 and animates
     * back to it.
     */
    int color;
    /**
     * Clamped circle centre, written by clampCenter and read by the animation built right after.
     */
    int centerX, centerY;
    private LinearLayout revealLayout;
    private AccelerateInterpolator accelerateInterpolator;
    private DecelerateInterpolator decelerateInterpolator;
    private AnimationFinishedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.circular_bubble_reveal_layout, container, false);
        revealLayout = root.findViewById(R.id.edit_menu_reveal_layout);
        accelerateInterpolator = new AccelerateInterpolator();
        decelerateInterpolator = new DecelerateInterpolator();
        return root;
    }

    void reveal(int centerX, int centerY, int color, long startDelay, Context context) {
        // Size is read at call time; an unmeasured layout reports 0 by 0, which clamps the centre
        // to the origin and gives a radius of 0.
        Point size = new Point(revealLayout.getWidth(), revealLayout.getHeight());
        clampCenter(centerX, centerY, size);

        this.color = color;

        // Radius runs from 0 to the distance to the farthest corner, so the circle ends up
        // covering the whole layout wherever the centre is.
        Animator revealAnimator = ViewAnimationUtils.createCircularReveal(revealLayout, this.centerX, this.centerY, 0, calculateRadius(size, this.centerX, this.centerY));
        revealAnimator.setInterpolator(accelerateInterpolator);
        revealAnimator.setDuration(450);
        // The layout becomes visible at once, before any start delay has run.
        revealLayout.setVisibility(View.VISIBLE);
        revealAnimator.setStartDelay(startDelay);
        revealAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) listener.onAnimationFinished(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        revealAnimator.start();

        // Runs with the same delay and 450 ms as the circle, moving the background from the given
        // colour to white as the circle grows.
        ValueAnimator hideColorAnimator = new ValueAnimator();
        hideColorAnimator.setIntValues(color, Color.WHITE);
        hideColorAnimator.setEvaluator(new ArgbEvaluator());
        hideColorAnimator.addUpdateListener(this::onColorUpdate);
        hideColorAnimator.setDuration(450);
        hideColorAnimator.setStartDelay(startDelay);
        hideColorAnimator.start();
    }

    public void setOnAnimationFinishedListener(AnimationFinishedListener listener) {
        this.listener = listener;
    }

    public void postHide(int centerX, int centerY, int color, long startDelay, Context context) {
        // Posting defers hide until the layout's message queue reaches it, after work already
        // queued such as a pending layout pass, so the size it reads is current.
        revealLayout.post(() -> CircularBubbleRevealerFragment.this.hide(centerX, centerY, color, startDelay, context));
    }

    void hide(int centerX, int centerY, int color, long startDelay, Context context) {
        Point size = new Point(revealLayout.getWidth(), revealLayout.getHeight());
        clampCenter(centerX, centerY, size);

        // -1 keeps the colour stored by the last reveal or by restored state; opaque white is also
        // -1 as an int, so passing it keeps the stored colour too.
        if (color != -1) {
            this.color = color;
        }

        Animator hideAnimator = ViewAnimationUtils.createCircularReveal(revealLayout, this.centerX, this.centerY, calculateRadius(size, this.centerX, this.centerY), 0);
        hideAnimator.setInterpolator(decelerateInterpolator);
        hideAnimator.setDuration(450);
        hideAnimator.setStartDelay(startDelay);
        hideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden before notifying, so a listener already sees the layout invisible.
                CircularBubbleRevealerFragment.this.revealLayout.setVisibility(View.INVISIBLE);
                if (listener != null) listener.onAnimationFinished(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        hideAnimator.start();

        ValueAnimator revealColorAnimator = new ValueAnimator();
        // Reverse of the reveal tween: white back to the stored colour while the circle shrinks.
        revealColorAnimator.setIntValues(Color.WHITE, this.color);
        revealColorAnimator.setEvaluator(new ArgbEvaluator());
        revealColorAnimator.addUpdateListener(this::onColorUpdate);
        revealColorAnimator.setDuration(450);
        revealColorAnimator.setStartDelay(startDelay);
        revealColorAnimator.start();
    }

    private void onColorUpdate(ValueAnimator valueAnimator) {
        this.revealLayout.setBackgroundColor((int) valueAnimator.getAnimatedValue());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Stored as a decimal string and parsed back; it is read before super.onCreate so the
            // colour is in place before the rest of creation.
            String color = savedInstanceState.getString("savedColor");
            if (color != null) this.color = Integer.parseInt(color);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("savedColor", String.valueOf(color));

        super.onSaveInstanceState(outState);
    }

    /**
     * Distance from (x, y) to the farthest corner. Example: size 400 by 800 at (100, 200) gives
     * max(300, 100) = 300 and max(600, 200) = 600, so sqrt(90000 + 360000) ≈ 670.8, truncated to
     * 670.
     */
    private int calculateRadius(Point size, int x, int y) {
        int outerRimX = Math.max(size.x - x, x);
        int outerRimY = Math.max(size.y - y, y);

        return (int) Math.sqrt(Math.pow(outerRimX, 2) + Math.pow(outerRimY, 2));
    }

    private void clampCenter(int x, int y, Point size) {
        // Keeps the centre within the layout bounds, inclusive: with width 400, x = -20 becomes 0
        // and x = 500 becomes 400.
        centerX = Math.min(Math.max(x, 0), size.x);
        centerY = Math.min(Math.max(y, 0), size.y);
    }

    interface AnimationFinishedListener {
        /**
         * True when a reveal ended, false when a hide ended.
         */
        void onAnimationFinished(boolean revealFinished);
    }
}
