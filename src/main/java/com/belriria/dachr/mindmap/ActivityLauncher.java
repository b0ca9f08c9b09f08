/*
 * One static flag serves every activity, so a launch from any screen blocks launches from all
 * screens until setActive(..., true) is called.
 */
package com.belriria.dachr.mindmap;

import android.app.Activity;
import android.content.Intent;

/**
 * Guards against a double launch: after one launch, further launches are ignored until the
 * launching activity resumes and sets the guard active again.
 */
public class ActivityLauncher {

    private static boolean active = true;

    public static void setActive(Activity activity, boolean active) {
        ActivityLauncher.active = active;
    }

    public static void launch(Activity activity, Intent intent, int requestCode) {
        // The flag is checked and cleared before starting, so a second call in the same frame
        // finds it false and does nothing.
        if (active) {
            active = false;
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
