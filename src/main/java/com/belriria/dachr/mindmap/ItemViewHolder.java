/*
 * Is a list row holder exposing setters for its title, subtitle and type icon views. The three
 * view fields are filled only by bindViews, so the setters need bindViews to have run before they
 * are called.
 */
package com.belriria.dachr.mindmap;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ItemViewHolder extends SelectableItemViewHolder {
    private ImageView iconView;
    private TextView titleView;
    private TextView subtitleView;

    ItemViewHolder(View itemView) {
        super(itemView);
    }

    public void setIcon(Drawable drawable){
        iconView.setImageDrawable(drawable);
    }

    @Override
    protected void bindViews(View itemView) {
        // Looks up each view by ID inside this row only. A layout missing an ID leaves that field
        // null.
        this.titleView      = itemView.findViewById(R.id.item_title);
        this.subtitleView   = itemView.findViewById(R.id.item_subtitle);
        this.iconView       = itemView.findViewById(R.id.item_type_icon);
    }

    public void setTitle(String title){
        titleView.setText(title);
    }

    public void setSubtitle(String subtitle){
        subtitleView.setText(subtitle);
    }
}
