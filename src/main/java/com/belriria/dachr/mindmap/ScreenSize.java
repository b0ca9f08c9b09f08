/*
 * Reads the current configuration's screen width and height in density-independent pixels into a
 * Point, with x as width and y as height.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;

public class ScreenSize {

    @Deprecated
    public static Point getScreenSizeDp(Context context) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        Point size = new Point();
        size.x = config.screenWidthDp;
        size.y = config.screenHeightDp;
        return size;
    }
}
