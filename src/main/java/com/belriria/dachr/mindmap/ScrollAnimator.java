/*
 * Eases a value from 0 toward targetValue over the platform's short animation duration on a
 * decelerate curve, computing it each time update is polled.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class ScrollAnimator {

    private long startTime;
    private int duration;
    private float currentValue;
    private float targetValue;
    private boolean finished = true;
    private Interpolator interpolator = new DecelerateInterpolator();

    public ScrollAnimator(Context context) {
        duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public boolean update() {
        if(finished) {
            return false;
        }
        long currentAnimationTime = SystemClock.elapsedRealtime() - startTime;
        // Past the duration the value snaps to targetValue, and this and later calls return false.
        if(currentAnimationTime >= duration) {
            finished = true;
            currentValue = targetValue;
            return false;
        }
        // The elapsed fraction of the duration is eased and then scaled; halfway through, the
        // default decelerate curve gives 0.75 of targetValue.
        currentValue = interpolator.getInterpolation(currentAnimationTime * 1f / this.duration) * targetValue;
        return true;
    }

    public float getValue() {
        return currentValue;
    }


}
