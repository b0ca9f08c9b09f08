/*
 * Checkable ConstraintLayout that keeps its own checked flag and mirrors it as the selected state
 * of its child with id selectable_background, but only while that child is visible.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.widget.Checkable;

public class ConstraintLayoutToggleable extends ConstraintLayout implements Checkable {
    private boolean checked = false;
    private ConstraintLayoutToggleable selectableBackground;

    public ConstraintLayoutToggleable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // setChecked reads this child, so it relies on inflation having finished and the layout
        // containing that id.
        selectableBackground = findViewById(R.id.selectable_background);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;

        // While the child is not visible, the flag still changes but the child's selected state is
        // left as it was.
        if (selectableBackground.getVisibility() == VISIBLE) {
            selectableBackground.setSelected(checked);
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
