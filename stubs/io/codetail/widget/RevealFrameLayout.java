// Stand-in for io.codetail.widget.RevealFrameLayout (CircularReveal library, not served by any
// registry): the framework reveal needs no special parent, so a plain FrameLayout.
package io.codetail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws children unclipped, unlike the library's reveal layout.
 */
public class RevealFrameLayout extends FrameLayout {

    public RevealFrameLayout(Context context) {
        super(context);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
