// Stand-in for the shrunk MaterialMenuDrawable (material-menu library, not served by any
// registry): appcompat's DrawerArrowDrawable draws the burger (progress 0) and the arrow
// (progress 1); X and CHECK show as the arrow.
package com.a.a;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

public class a extends DrawerArrowDrawable {

    public enum d { THIN }

    public enum b { BURGER, ARROW, X, CHECK }

    public a(Context context, int color, d stroke) {
        super(context);
        setColor(color);
    }

    private static float progressOf(b state) {
        return state == b.BURGER ? 0f : 1f;
    }

    public void a(b state) {
        setProgress(progressOf(state));
    }

    public void b(b state) {
        ObjectAnimator.ofFloat(this, "progress", progressOf(state)).start();
    }
}
