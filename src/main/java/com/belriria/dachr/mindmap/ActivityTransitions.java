/*
 * Applies a pending window animation to an activity. Each helper pairs an enter animation for the
 * incoming screen with an exit animation for the outgoing one, and it takes effect when called
 * right after startActivity or finish.
 */
package com.belriria.dachr.mindmap;

import android.app.Activity;

public class ActivityTransitions {

    public static void slideInFromRight(Activity activity) {
        activity.overridePendingTransition(R.transition.slide_enter_right, R.transition.slide_leave_left_slow);
    }

    public static void slideInFromLeft(Activity activity) {
        activity.overridePendingTransition(R.transition.slide_enter_left, R.transition.slide_leave_right_slow);
    }
    public static void slideInFromLeftSlow(Activity activity) {
        activity.overridePendingTransition(R.transition.slide_enter_left_slow, R.transition.slide_leave_right);
    }

    public static void fadeIn(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
