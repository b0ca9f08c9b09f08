// Stand-in for com.balysv.materialmenu.MaterialMenuDrawable (material-menu library, not served by any
// registry): appcompat's DrawerArrowDrawable draws the burger (progress 0) and the arrow
// (progress 1); X and CHECK show as the arrow.
package com.balysv.materialmenu;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

public class MaterialMenuDrawable extends DrawerArrowDrawable {

    public enum Stroke { THIN }

    public enum IconState { BURGER, ARROW, X, CHECK }

    /**
     * The stroke argument is ignored here; the library's drawable uses it to set line thickness.
     */
    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        super(context);
        setColor(color);
    }

    private static float progressOf(IconState state) {
        return state == IconState.BURGER ? 0f : 1f;
    }

    public void setIconState(IconState state) {
        setProgress(progressOf(state));
    }

    public void animateIconState(IconState state) {
        ObjectAnimator.ofFloat(this, "progress", progressOf(state)).start();
    }
}
