/*
 * Runs once per animation frame, setting the view's layout params width and height on a straight
 * line between start and target, then requesting a new layout. The constructor takes each target
 * before its start value. willChangeBounds returning true tells the animation framework that the
 * view's bounds change while it runs.
 */
package com.belriria.dachr.mindmap;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * A simple animation that changes the width and height of a view over time
 */
public class ResizeAnimation extends Animation {
    private final int targetHeight;
    private final int targetWidth;
    private final int startHeight;
    private final int startWidth;
    private final View view;

    public ResizeAnimation(View v, int targetWidth, int startWidth, int targetHeight, int startHeight) {
        view = v;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.startWidth = startWidth;
        this.startHeight = startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear in the interpolated time: a start of 100, a target of 300 and a time of 0.25 give
        // 150.
        int newWidth = (int)(startWidth + (targetWidth - startWidth) * interpolatedTime);
        int newHeight = (int)(startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        view.getLayoutParams().width = newWidth;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
