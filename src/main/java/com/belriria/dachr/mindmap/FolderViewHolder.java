/*
 * Holds the title text and type icon views of one folder row in the selectable item list; the base
 * constructor calls bindViews, so both views are found before any setter can run.
 */
package com.belriria.dachr.mindmap;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class FolderViewHolder extends SelectableItemViewHolder {
    /**
     * No field initializer here on purpose: bindViews assigns this during the super constructor,
     * and an initializer would run afterwards and wipe that value.
     */
    private TextView titleView;
    private ImageView iconView;

    FolderViewHolder(View v) {
        super(v);
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    @Override
    protected void bindViews(View view) {
        this.titleView = view.findViewById(R.id.folder_title);
        this.iconView = view.findViewById(R.id.item_type_icon);
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }
}
