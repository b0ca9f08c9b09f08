/*
 * Pads itself by the system window insets the first time insets are dispatched to it, then passes
 * the same insets on unchanged to the default handling.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class InsetFrameLayout extends FrameLayout {
    public InsetFrameLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Once it is true, later inset changes leave the padding as it was first set.
     */
    private boolean insetsApplied = false;

    public InsetFrameLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets windowInsets) {

        if (!insetsApplied) {
            //apply the system window insets as padding only once
            setPadding(windowInsets.getSystemWindowInsetLeft(),
                    windowInsets.getSystemWindowInsetTop(),
                    windowInsets.getSystemWindowInsetRight(),
                    windowInsets.getSystemWindowInsetBottom());
            insetsApplied = true;
        }

        //pass on the insets
        return super.onApplyWindowInsets(windowInsets);
    }


}
