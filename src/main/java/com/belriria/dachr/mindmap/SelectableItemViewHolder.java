/*
 * Base row holder for list items that can be checked: it finds the shared ripple image, overflow
 * button and checkbox, then lets the subclass find its own views through bindViews during
 * construction. Selection mode swaps the checkbox in for the overflow button, and the selected
 * state is mirrored to the checkbox and the row view.
 */
package com.belriria.dachr.mindmap;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

public abstract class SelectableItemViewHolder extends SectionAdapter.RippleViewHolder implements SelectableAdapter.SelectableViewHolder {

    private boolean selected = false;
    private boolean selectionMode = false;
    private View overflowButton;
    private ImageView rippleContainer;
    private Drawable rippleDrawable;
    private CheckBox selectorBox;
    /**
     * Only stored and returned here, for callers to hold whatever item this row currently shows.
     */
    private MindMapInfo info;
    private View itemView;

    public SelectableItemViewHolder(View v) {
        super(v);
        this.itemView = v;
        this.rippleContainer = v.findViewById(R.id.ripple_container);
        this.rippleDrawable = rippleContainer.getDrawable();
        this.overflowButton = v.findViewById(R.id.overflow_button);
        this.selectorBox = v.findViewById(R.id.item_selector);
        // Runs before the subclass constructor body and its field initializers, so subclasses must
        // assign their view fields here without initializers.
        bindViews(v);
    }

    public View getOverflowButton() {
        return overflowButton;
    }

    public MindMapInfo getInfo() {
        return info;
    }

    public void setOverflowClickListener(View.OnClickListener listener) {
        overflowButton.setOnClickListener(listener);
    }

    protected abstract void bindViews(View view);

    public void setInfo(MindMapInfo info) {
        this.info = info;
    }

    @Override
    public void setSelected(boolean value) {
        selected = value;
        selectorBox.setChecked(value);
        // Setting the row view's selected state lets its state-based drawables show the selection.
        itemView.setSelected(value);
    }

    @Override
    public void setSelectionMode(boolean isEnabled) {
        selectionMode = isEnabled;
        if (selectionMode) {
            selectorBox.setVisibility(View.VISIBLE);
            // INVISIBLE instead of GONE keeps both views' space reserved, so the row layout does
            // not shift when the mode changes.
            overflowButton.setVisibility(View.INVISIBLE);
        } else {
            selectorBox.setVisibility(View.INVISIBLE);
            overflowButton.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public void setRippleVisible(boolean visible) {
        if (!visible) {
            // The second argument false hides or shows the drawable without restarting any
            // animation it runs.
            rippleContainer.getDrawable().setVisible(false, false);
        } else {
            rippleContainer.getDrawable().setVisible(true, false);
        }
    }

    @Override
    public boolean isSelected() {
        // Returns the stored flag, not the checkbox state.
        return this.selected;
    }
}
