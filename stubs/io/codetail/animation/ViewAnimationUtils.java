// Stand-in for io.codetail.animation.ViewAnimationUtils (CircularReveal library, not served by any
// registry): hands on to the framework's android.view.ViewAnimationUtils.
package io.codetail.animation;

import android.animation.Animator;
import android.view.View;

public class ViewAnimationUtils {

    public static Animator createCircularReveal(View view, int centerX, int centerY,
            float startRadius, float endRadius) {
        // Needs API level 21 or later, unlike the library's pre-Lollipop backport.
        return android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY,
                startRadius, endRadius);
    }
}
