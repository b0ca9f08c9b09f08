/*
 * Holds the views of one compact folder row, so the adapter can set the row's icon and title and
 * toggle its ripple highlight without looking the views up again.
 */
package com.belriria.dachr.mindmap;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CompactFolderViewHolder extends SectionAdapter.RippleViewHolder {
    ImageView rippleContainer;
    ImageView iconView;
    TextView titleView;

    /**
     * The three views are found once here. The layout must contain folder_title, item_type_icon
     * and ripple_container, or the setters throw NullPointerException.
     */
    public CompactFolderViewHolder(View folderView) {
        super(folderView);
        this.titleView = folderView.findViewById(R.id.folder_title);
        this.iconView = folderView.findViewById(R.id.item_type_icon);
        this.rippleContainer = folderView.findViewById(R.id.ripple_container);
    }

    public void setIcon(Drawable drawable){
        this.iconView.setImageDrawable(drawable);
    }

    public void setTitle(String title){
        this.titleView.setText(title);
    }

    @Override
    public void setRippleVisible(boolean visible) {
        // Changes the drawable's visibility, not the view's. The second argument false means the
        // drawable is not restarted. ripple_container must have a drawable, or getDrawable returns
        // null.
        if(!visible){
            rippleContainer.getDrawable().setVisible(false, false);
        }else{
            rippleContainer.getDrawable().setVisible(true, false);
        }
    }
}
