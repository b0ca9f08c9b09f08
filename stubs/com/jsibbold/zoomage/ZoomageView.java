// Stand-in for com.jsibbold.zoomage.ZoomageView (the served 1.3.1 needs androidx): a plain
// ImageView, without pinch zoom; callers use only ImageView methods.
package com.jsibbold.zoomage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ZoomageView extends ImageView {

    public ZoomageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
